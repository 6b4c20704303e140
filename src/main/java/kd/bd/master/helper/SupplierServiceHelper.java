/*
 * Fills empty settlement, receiving and delivering supplier references with the supplier's own id,
 * and fills an empty status with the given default, leaving filled fields untouched.
 */
package kd.bd.master.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 供应商处理帮助类
 */
public class SupplierServiceHelper {

    /** 结算、收款、供货供应商字段 */
    private static final String[] SELF_REF_FIELDS = {"invoicesupplierid", "receivingsupplierid", "deliversupplierid"};

    /**
     * 结算供应商、收款供应商、供货供应商为空时指向供应商自身，供应商状态为空时设置为默认状态
     *
     * @param data 供应商
     * @param id 供应商主键
     * @param status 默认供应商状态
     */
    public static void setSupplierRequiredFields(DynamicObject data, String id, DynamicObject status) {
        for (String field : SELF_REF_FIELDS) {
            // A zero id means the field is unset. The id text must parse as a long, or
            // Long.valueOf throws.
            if (data.getLong(field) == 0L) {
                data.set(field, Long.valueOf(id));
            }
        }
        if (data.getLong("supplier_status") == 0L) {
            data.set("supplier_status", status);
        }
    }
}
