/*
 * Chooses whether a match rule compares dimension members by number or by name, using the code
 * that getCode returns.
 */
package kd.tmc.cff.common.enums;

/**
 * 匹配规则维度成员属性（按成员的编码或名称匹配，matchprop）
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
