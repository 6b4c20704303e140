/*
 * Clears the business data cache for the given object's entity type together with a named related
 * table.
 */
package kd.bd.master.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 清除引用关联数据实体的缓存
 */
public class MasterClearDataEntityCacheUtil {

    /**
     * 清除数据所属实体及关联表的缓存
     *
     * @param dataEntity 数据
     * @param table 关联表
     */
    public static void clearDataEntityCache(DynamicObject dataEntity, String table) {
        BusinessDataServiceHelper.removeCache(dataEntity.getDataEntityType().getName(), table);
    }
}
