/*
 * Holds the analysis-scheme template type code; fixed is the only type defined.
 */
package kd.tmc.cff.common.enums;

/**
 * 分析方案的模板类型（cff_analyse_scheme.templatetype）
 */
public enum TemplateTypeEnum {
    FIXED("fixed");

    private final String value;

    TemplateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
