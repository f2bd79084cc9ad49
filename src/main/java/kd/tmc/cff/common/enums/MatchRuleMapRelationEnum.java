package kd.tmc.cff.common.enums;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * 维度与业务单据字段的映射关系（maprelation）
 */
public enum MatchRuleMapRelationEnum {
    EQUALS("equals", "等于"),
    CONTAINS("contains", "包含");

    private final String code;
    private final String name;

    MatchRuleMapRelationEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, "MatchRuleMapRelationEnum_" + ordinal(), "tmc-cff-common");
    }

    public static MatchRuleMapRelationEnum getEnumByCode(String code) {
        return Arrays.stream(values()).filter(value -> value.code.equals(code)).findFirst().orElse(null);
    }
}
