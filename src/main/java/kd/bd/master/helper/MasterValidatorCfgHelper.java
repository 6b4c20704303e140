/*
 * Looks up whether a validator rule is switched on for an entity, rule key and operation, and
 * treats a missing configuration row as enabled.
 */
package kd.bd.master.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 主数据校验规则配置帮助类
 */
public class MasterValidatorCfgHelper {

    /**
     * 校验规则是否启用，没有配置时视为启用
     *
     * @param entity 实体标识
     * @param key 校验规则标识
     * @param opKey 操作标识
     * @return 是否启用
     */
    public static boolean getValidatorResult(String entity, String key, String opKey) {
        DynamicObjectCollection cfgs = QueryServiceHelper.query("bd_validatorcfg", "enable",
                new QFilter[] {new QFilter("entity", "=", entity), new QFilter("key", "=", key),
                    new QFilter("operatekey", "=", opKey)});
        // When several rows match, only the first row's enable flag counts. When no row matches,
        // the result is true.
        return cfgs.isEmpty() || cfgs.get(0).getBoolean("enable");
    }
}
