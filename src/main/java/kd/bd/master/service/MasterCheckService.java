package kd.bd.master.service;

/**
 * 客商唯一性校验所需的实体信息
 */
public interface MasterCheckService {

    /**
     * 校验的实体标识
     *
     * @return 实体标识
     */
    String getEntityName();
}
