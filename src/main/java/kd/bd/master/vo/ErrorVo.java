/*
 * Pairs a data entity with the uniqueness error kind found for it. Both are fixed at construction
 * and have no setters.
 */
package kd.bd.master.vo;

import kd.bd.master.enums.UniquenessErrorEnum;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 唯一性校验错误：数据及错误类型
 */
public class ErrorVo {
    private final ExtendedDataEntity extendedDataEntity;
    private final UniquenessErrorEnum uniquenessError;

    public ErrorVo(ExtendedDataEntity extendedDataEntity, UniquenessErrorEnum uniquenessError) {
        this.extendedDataEntity = extendedDataEntity;
        this.uniquenessError = uniquenessError;
    }

    public ExtendedDataEntity getExtendedDataEntity() {
        return extendedDataEntity;
    }

    public UniquenessErrorEnum getUniquenessError() {
        return uniquenessError;
    }
}
