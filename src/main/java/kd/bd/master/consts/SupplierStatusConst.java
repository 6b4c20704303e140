package kd.bd.master.consts;

/**
 * 供应商状态常量
 */
public class SupplierStatusConst {
    /** 预置的正常供应商状态 */
    public static final Long SUPPLIERSTATUS_NORMAL = 1L;
}
