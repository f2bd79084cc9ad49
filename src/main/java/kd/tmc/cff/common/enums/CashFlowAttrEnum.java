/*
 * Cash flow attributes with a stored number exposed through ITypeEnum and a localized name; the
 * name's resource key ends in the ordinal, so constant order matters.
 */
package kd.tmc.cff.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 现金流属性（cff_member.cashflowattr）
 */
public enum CashFlowAttrEnum implements ITypeEnum {
    OPERATE("1", "经营活动"),
    INVEST("2", "投资活动"),
    FINANCE("3", "筹资活动");

    private final String number;
    private final String name;

    CashFlowAttrEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, "CashFlowAttrEnum_" + ordinal(), "tmc-cff-common");
    }
}
