package kd.tmc.cff.common.enums;

/**
 * 维度成员的匹配属性（matchprop）
 */
public enum MatchRuleMatchPropEnum {
    NUMBER("number"),
    NAME("name");

    private final String code;

    MatchRuleMatchPropEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
