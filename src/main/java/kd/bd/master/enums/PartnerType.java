/*
 * Partner-category enum; its only constant carries the stored category value "4".
 */
package kd.bd.master.enums;

/**
 * 客商类别，PERSON 为自然人
 */
public enum PartnerType {
    PERSON("4");

    private final String value;

    PartnerType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
