/*
 * Gives the localized display name of each reporting period type. PeriodType.convertByNumber
 * relies on these constants having the same names as PeriodType's.
 */
package kd.tmc.cff.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 编报类型：期间类型的展示名称
 */
public enum OrgReportTypeEnum {
    YEAR("年度"),
    HALF_YEAR("半年度"),
    QUARTER("季度"),
    MONTH("月度"),
    TEN_DAY("旬"),
    YEAR_WEEK("年周"),
    MONTH_WEEK("月周"),
    DAY("日");

    private final String name;

    OrgReportTypeEnum(String name) {
        this.name = name;
    }

    /**
     * The resource key comes from ordinal(), so the declaration order must stay fixed.
     */
    public String getName() {
        return ResManager.loadKDString(name, "OrgReportTypeEnum_" + ordinal(), "tmc-cff-common");
    }
}
