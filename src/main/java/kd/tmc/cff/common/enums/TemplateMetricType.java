/*
 * Holds the preset metric types for actual and forecast amounts, with code lookup and localized
 * names.
 */
package kd.tmc.cff.common.enums;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 预置量度类型（cff_member.metricpresettype）
 */
public enum TemplateMetricType {
    PRACTICAL_AMT("practical_amt", "实际金额"),
    FORECAST_AMT("forecast_amt", "预测金额");

    private final String code;
    private final String name;

    TemplateMetricType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // The resource key comes from ordinal(), so the order of the constants must stay fixed.
        return ResManager.loadKDString(name, "TemplateMetricType_" + ordinal(), "tmc-cff-common");
    }

    /**
     * An unknown or null code returns null.
     */
    public static TemplateMetricType getByCode(String code) {
        for (TemplateMetricType value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /** 资金预测预置的量度类型 */
    public static List<TemplateMetricType> listCffPresetType() {
        // Returns a fixed-size list of every constant, in declaration order.
        return Arrays.asList(values());
    }
}
