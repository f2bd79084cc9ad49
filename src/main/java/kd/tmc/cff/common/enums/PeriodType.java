/*
 * Maps period-type codes to constants and converts a code to the matching report type. Each
 * constant carries a weight that orders granularity: the smaller the weight, the longer the
 * period.
 */
package kd.tmc.cff.common.enums;

/**
 * 期间类型（期间类型的 orgreportcycle、期间成员的 periodtype）；权重越小期间越长
 */
public enum PeriodType {
    YEAR("Y", 10),
    HALF_YEAR("H", 20),
    QUARTER("Q", 30),
    MONTH("M", 40),
    TEN_DAY("T", 50),
    /**
     * Both week types share weight 60, so weight alone cannot tell them apart.
     */
    YEAR_WEEK("YW", 60),
    MONTH_WEEK("MW", 60),
    DAY("D", 70);

    private final String number;
    private final int weight;

    PeriodType(String number, int weight) {
        this.number = number;
        this.weight = weight;
    }

    public String getNumber() {
        return number;
    }

    public int getWeight() {
        return weight;
    }

    /** 期间类型编码对应的编报类型，未知编码为 null */
    public static OrgReportTypeEnum convertByNumber(String number) {
        PeriodType type = getByNumber(number);
        // Relies on OrgReportTypeEnum declaring a constant with the same name, e.g. "M" gives
        // MONTH in both enums; a null or unknown code returns null.
        return type == null ? null : OrgReportTypeEnum.valueOf(type.name());
    }

    public static PeriodType getByNumber(String number) {
        for (PeriodType value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
