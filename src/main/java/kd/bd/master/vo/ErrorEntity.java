/*
 * Pairs one extended data entity with its list of messages. Callers add messages through
 * getErrmsgs, which returns the held list itself.
 */
package kd.bd.master.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

/**
 * 一条数据的校验错误信息
 */
public class ErrorEntity {
    private final ExtendedDataEntity extendedDataEntity;
    private final List<String> errmsgs = new ArrayList<>();

    public ErrorEntity(ExtendedDataEntity extendedDataEntity) {
        this.extendedDataEntity = extendedDataEntity;
    }

    public ExtendedDataEntity getExtendedDataEntity() {
        return extendedDataEntity;
    }

    public List<String> getErrmsgs() {
        return errmsgs;
    }
}
