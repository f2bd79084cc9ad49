/*
 * Classifies dimensions by reusing the codes of DimsionEnums, so both enums agree on stored
 * numbers. DETAIL is added with no code. getByNumber maps a stored code back to a type.
 */
package kd.tmc.cff.common.enums;

/**
 * 维度类型（cff_dimension.basedata），编码与 DimsionEnums 一致
 */
public enum DimensionType {
    ORG(DimsionEnums.ORG),
    CURRENCY(DimsionEnums.CURRENCY),
    PERIOD(DimsionEnums.PERIOD),
    SUBJECTS(DimsionEnums.SUBJECT),
    METRIC(DimsionEnums.METRIC),
    SETTLEMENT_TYPE(DimsionEnums.SETLTMENT),
    COMPANY(DimsionEnums.COMPANY),
    CUSTOM(DimsionEnums.CUSTOM),
    /** 明细字段维度（cff_detailplanfields 的明细字段），非预置维度 */
    DETAIL(null);

    private final DimsionEnums dimsion;

    DimensionType(DimsionEnums dimsion) {
        this.dimsion = dimsion;
    }

    /**
     * DETAIL wraps no DimsionEnums constant, so it returns null here instead of failing.
     */
    public String getNumber() {
        return dimsion == null ? null : dimsion.getNumber();
    }

    public boolean isOrgDim() {
        return this == ORG;
    }

    public boolean isCurrencyDim() {
        return this == CURRENCY;
    }

    public boolean isPeriodDim() {
        return this == PERIOD;
    }

    public boolean isSubjectDim() {
        return this == SUBJECTS;
    }

    public boolean isMetric() {
        return this == METRIC;
    }

    public boolean isSettlementType() {
        return this == SETTLEMENT_TYPE;
    }

    public boolean isCompany() {
        return this == COMPANY;
    }

    public boolean isCustomDim() {
        return this == CUSTOM;
    }

    /**
     * DETAIL is skipped because its number is null, so no code, not even null, resolves to it.
     * SUBJECTS matches only the mixed-case code "Subjects", and an unknown code gives null.
     */
    public static DimensionType getByNumber(String number) {
        for (DimensionType value : values()) {
            if (value.getNumber() != null && value.getNumber().equals(number)) {
                return value;
            }
        }
        return null;
    }
}
