/*
 * Describes how a match rule relates a dimension to a document field, equals or contains, with the
 * stored code and a localized label.
 */
package kd.tmc.cff.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 匹配规则映射关系（维度与业务单据字段的对应方式，maprelation）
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

    /**
     * The resource key comes from ordinal(), e.g. CONTAINS uses "MatchRuleMapRelationEnum_1", so
     * the order of the constants must stay fixed.
     */
    public String getName() {
        return ResManager.loadKDString(name, "MatchRuleMapRelationEnum_" + ordinal(), "tmc-cff-common");
    }

    /** The relation of the code, null for an unknown one. */
    public static MatchRuleMapRelationEnum getEnumByCode(String code) {
        for (MatchRuleMapRelationEnum relation : values()) {
            if (relation.code.equals(code)) {
                return relation;
            }
        }
        return null;
    }
}
