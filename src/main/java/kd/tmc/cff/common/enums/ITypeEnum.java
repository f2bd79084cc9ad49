/*
 * Lets code-keyed enums share one lookup: getByNumber walks the constants of an enum class
 * implementing this interface and returns the match.
 */
package kd.tmc.cff.common.enums;

/**
 * 以编码取值的枚举
 */
public interface ITypeEnum {

    String getNumber();

    /** 编码对应的枚举值，未知或为空时为 null */
    static <T> T getByNumber(String number, Class<T> clazz) {
        for (T value : clazz.getEnumConstants()) {
            if (((ITypeEnum) value).getNumber().equals(number)) {
                return value;
            }
        }
        return null;
    }
}
