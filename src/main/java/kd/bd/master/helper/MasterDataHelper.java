/*
 * Shared defaulting steps for master records on save, plus reading switches from the app parameter
 * table. Each defaulting method fills one gap in a record: a generated primary key, enable and
 * use-org defaults, a save status, or a master id copied from the primary key. Switch reads go
 * through isSwitchOn, which the other helpers in this package also call.
 */
package kd.bd.master.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bd.master.enums.EnableEnum;
import kd.bd.master.enums.StatusEnum;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 主数据（客户、供应商、物料）公共处理帮助类
 */
public class MasterDataHelper {

    /** 主数据应用的应用参数标识 */
    private static final String MASTER_APP_ID = "15";

    /** 应用参数：只允许使用末级分类，已关联主数据的分类不允许新增下级 */
    private static final String PARAM_GROUP_LAST_NEW = "grouplastnew";

    /**
     * 获取数据主键（文本）。新数据（主键为空或0）先生成新的id并写入 id 字段，
     * 保证校验器、插件和保存看到的是同一个主键。
     *
     * @param data 数据
     * @return 主键
     */
    public static String getDataPk(DynamicObject data) {
        Object pk = data.getPkValue();
        if (pk == null || "0".equals(pk.toString())) {
            // Writing the generated id back means later calls return the same key instead of
            // generating another.
            pk = ORM.create().genLongId(data.getDataEntityType().getName());
            data.set("id", pk);
        }
        return pk.toString();
    }

    /**
     * 主数据公共必录字段为空时设置默认值：使用状态为可用，使用组织为创建组织
     *
     * @param data 数据
     */
    public static void setPublicRequiredFields(DynamicObject data) {
        if (StringUtils.isBlank(data.get("enable"))) {
            data.set("enable", EnableEnum.ENABLE.getCode());
        }
        if (data.getLong("useorg") == 0L) {
            // Example: createorg 100 with no useorg sets useorg to 100, and a blank enable becomes
            // "1".
            data.set("useorg", data.getLong("createorg"));
        }
    }

    /**
     * 没有数据状态的数据设置为暂存状态
     *
     * @param data 数据
     * @param option 操作参数
     */
    public static void setDataStatus(DynamicObject data, OperateOption option) {
        if (StringUtils.isBlank(data.get("status"))) {
            // An existing status, such as C, is left as it is.
            data.set("status", StatusEnum.SAVE.getCode());
        }
    }

    /**
     * 主数据内码为空时取数据主键。flag 为 false 时调用方不再保存数据，由此处直接更新。
     *
     * @param data 数据
     * @param flag 调用方是否会保存数据
     */
    public static void checkMasterId(DynamicObject data, boolean flag) {
        if (data.getLong("masterid") != 0L) {
            return;
        }
        // Takes the current primary key, so for a new record it must already be assigned, for
        // example by getDataPk.
        data.set("masterid", data.getPkValue());
        if (!flag) {
            // With flag false the change is written at once through update; with true it stays in
            // memory for the caller's save.
            SaveServiceHelper.update(data);
        }
    }

    /**
     * 读取应用参数
     *
     * @param appId 应用标识
     * @return 参数标识 -> 参数值，没有参数时为空集合
     */
    public static Map<String, Object> loadAppParameterFromCache(String appId) {
        Map<String, Object> params = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_appparam", "key,value",
                new QFilter[] {new QFilter("appid", "=", appId)})) {
            // Values are read as strings, and a key repeated in the table keeps its last row.
            params.put(row.getString("key"), row.getString("value"));
        }
        return params;
    }

    /**
     * 是否启用末级分类控制
     *
     * @return 是否启用
     */
    public boolean getGroupNew() {
        return isSwitchOn(PARAM_GROUP_LAST_NEW);
    }

    /**
     * 主数据应用的开关参数是否开启（参数值为 true 或 1 时开启，未设置时关闭）
     *
     * @param key 参数标识
     * @return 是否开启
     */
    static boolean isSwitchOn(String key) {
        Object value = loadAppParameterFromCache(MASTER_APP_ID).get(key);
        // Each call runs a fresh parameter query; any value other than the strings true or 1,
        // including a missing key, reads as off.
        return "true".equals(value) || "1".equals(value);
    }
}
