/*
 * Applications a system can belong to, each with a code and a bit value; 1 and 2 add up without
 * clashing, so both apps together give 3.
 */
package kd.tmc.cff.common.enums;

/**
 * 体系所属应用（cff_bodysysmanage.apptype 为编码列表，apptypevalue 为各应用值之和）
 */
public enum AppTypeEnum {
    FPM("fpm", 1),
    CFF("cff", 2);

    private final String code;
    private final Integer value;

    AppTypeEnum(String code, Integer value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public Integer getValue() {
        return value;
    }

    /**
     * Unknown or null codes give null.
     */
    public static AppTypeEnum getByCode(String code) {
        for (AppTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
