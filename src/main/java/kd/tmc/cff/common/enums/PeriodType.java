package kd.tmc.cff.common.enums;

/**
 * 期间类型（期间类型的 orgreportcycle、期间成员的 periodtype）；权重越小期间越细
 */
public enum PeriodType {
    YEAR("Y", 80),
    HALF_YEAR("H", 70),
    QUARTER("Q", 60),
    MONTH("M", 50),
    TEN_DAY("T", 40),
    YEAR_WEEK("YW", 30),
    MONTH_WEEK("MW", 30),
    DAY("D", 10);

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

    public static PeriodType getByNumber(String number) {
        for (PeriodType value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
