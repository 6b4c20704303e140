/*
 * Data-status enum mapping SAVE, SUBMIT and AUDIT to the stored codes A, B and C, with a lookup
 * that turns a code into its localized display label.
 */
package kd.bd.master.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据状态
 */
public enum StatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C");

    private final String code;

    StatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 状态描述，用于"%s状态下的单据不允许修改。"
     */
    public static String getDescByCode(String code) {
        if (SAVE.code.equals(code)) {
            return ResManager.loadKDString("暂存", "StatusEnum_0", "bd-master-opplugin");
        }
        if (SUBMIT.code.equals(code)) {
            return ResManager.loadKDString("已提交", "StatusEnum_1", "bd-master-opplugin");
        }
        if (AUDIT.code.equals(code)) {
            return ResManager.loadKDString("已审核", "StatusEnum_2", "bd-master-opplugin");
        }
        // Any code other than A, B or C, including null, comes back unchanged rather than failing.
        return code;
    }
}
