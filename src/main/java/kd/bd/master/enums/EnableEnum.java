/*
 * Usage-state enum whose single constant carries the stored code "1".
 */
package kd.bd.master.enums;

/**
 * 使用状态
 */
public enum EnableEnum {
    ENABLE("1");

    private final String code;

    EnableEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
