/*
 * Mirrors FlowType for member flow fields: each constant wraps a FlowType, and getValue returns
 * that type's code, e.g. INFLOW gives "in".
 */
package kd.tmc.cff.common.enums;

/**
 * 预测项目的流向（cff_member.flow，即 flowtype），取值与 FlowType 一致
 */
public enum FlowEnum {
    INFLOW(FlowType.IN),
    OUTFLOW(FlowType.OUT),
    BALANCE(FlowType.BALANCE);

    private final FlowType flowType;

    FlowEnum(FlowType flowType) {
        this.flowType = flowType;
    }

    public String getValue() {
        return flowType.getNumber();
    }
}
