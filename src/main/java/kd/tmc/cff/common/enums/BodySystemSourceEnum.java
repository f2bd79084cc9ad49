/*
 * Single source value for systems, exposed through getValue.
 */
package kd.tmc.cff.common.enums;

/**
 * 体系来源（cff_bodysysmanage.source）
 */
public enum BodySystemSourceEnum {
    FPM_SYNC("fpm_sync");

    private final String value;

    BodySystemSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
