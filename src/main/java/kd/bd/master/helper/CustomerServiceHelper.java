/*
 * Points each empty settlement, delivery or payment customer reference back at the customer
 * itself; e.g. id "1001" fills every zero field with 1001, and a non-numeric id throws
 * NumberFormatException.
 */
package kd.bd.master.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 客户处理帮助类
 */
public class CustomerServiceHelper {

    /** 结算、收货、付款客户字段 */
    private static final String[] SELF_REF_FIELDS = {"invoicecustomerid", "delivercustomerid", "paymentcustomerid"};

    /**
     * 结算客户、收货客户、付款客户为空时指向客户自身
     *
     * @param data 客户
     * @param id 客户主键
     */
    public static void setCustomerRequiredFields(DynamicObject data, String id) {
        for (String field : SELF_REF_FIELDS) {
            if (data.getLong(field) == 0L) {
                data.set(field, Long.valueOf(id));
            }
        }
    }
}
