package kd.tmc.cff.common.enums;

/**
 * 流向（cff_member.flow、图表系列的 ways），编码与 FlowType 一致
 */
public enum FlowEnum {
    INFLOW("in"),
    OUTFLOW("out"),
    BALANCE("balance");

    private final String value;

    FlowEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
