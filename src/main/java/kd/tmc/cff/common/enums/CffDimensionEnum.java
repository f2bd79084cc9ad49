/*
 * Forecast dimension types, each tied to a DimsionEnums entry for its number, to a localized name
 * and to the member entity shown in tree selection. Lookups go by number, and static helpers split
 * the dimensions into main and optional kinds and give a display order. Declaration order is
 * significant, because ordinals drive both the name's resource key and the multi-report order.
 */
package kd.tmc.cff.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 资金预测维度类型（cff_dimension.basedata、cff_member.dimtype），编码与 DimsionEnums 一致
 */
public enum CffDimensionEnum {
    ORG(DimsionEnums.ORG, "预测组织", "cff_member"),
    CURRENCY(DimsionEnums.CURRENCY, "币别", "cff_member"),
    PERIOD(DimsionEnums.PERIOD, "预测期间", "cff_member"),
    SUBJECT(DimsionEnums.SUBJECT, "预测项目", "cff_member_subject"),
    METRIC(DimsionEnums.METRIC, "度量", "cff_member_metric"),
    SETLTMENT(DimsionEnums.SETLTMENT, "结算方式", "cff_member"),
    COMPANY(DimsionEnums.COMPANY, "往来单位", "cff_member"),
    CUSTOM(DimsionEnums.CUSTOM, "自定义维度", "cff_member");

    private final DimsionEnums dimsion;
    private final String name;
    private final String metadata;

    CffDimensionEnum(DimsionEnums dimsion, String name, String metadata) {
        this.dimsion = dimsion;
        this.name = name;
        this.metadata = metadata;
    }

    public String getNumber() {
        return dimsion.getNumber();
    }

    public String getName() {
        return ResManager.loadKDString(name, "CffDimensionEnum_" + ordinal(), "tmc-cff-common");
    }

    /** 维度成员的实体（树形选择界面展示的实体） */
    public String getMetadata() {
        return metadata;
    }

    /**
     * Linear search; an unknown number gives null.
     */
    public static CffDimensionEnum getDimsionByNumber(String number) {
        for (CffDimensionEnum value : values()) {
            if (value.getNumber().equals(number)) {
                return value;
            }
        }
        return null;
    }

    public static boolean isSubject(CffDimensionEnum dimension) {
        return dimension == SUBJECT;
    }

    /** 主维度：每个体系都有的预置维度 */
    public static boolean isMainDim(CffDimensionEnum dimension) {
        // Main means ORG, CURRENCY, PERIOD, SUBJECT or METRIC; null is neither main nor optional,
        // so an unknown number is not main.
        return dimension != null && !isOptionDim(dimension);
    }

    public static boolean isMainDim(String number) {
        return isMainDim(getDimsionByNumber(number));
    }

    /** 可选维度：往来单位、结算方式、自定义维度 */
    public static boolean isOptionDim(CffDimensionEnum dimension) {
        return dimension == COMPANY || dimension == SETLTMENT || dimension == CUSTOM;
    }

    /** 多维查询报表中维度的展示顺序 */
    public static int multiReportDimOrder(CffDimensionEnum dimension) {
        // The ordinal gives the order, with ORG first, and null sorts after every dimension.
        return dimension == null ? Integer.MAX_VALUE : dimension.ordinal();
    }
}
