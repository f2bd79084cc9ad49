/*
 * Adds flow type, cash flow attribute and period direction to a dimension member. isPeriodAccount
 * is derived from periodDirection being non-null, and the associated account is a runtime-only
 * link.
 */
package kd.tmc.cff.business.dto.dimesion.member;

import com.alibaba.fastjson.annotation.JSONField;

import kd.tmc.cff.common.enums.CashFlowAttrEnum;
import kd.tmc.cff.common.enums.FlowType;
import kd.tmc.cff.common.enums.PeriodDirection;

/**
 * 预测项目成员
 */
public class AccountMember extends DimMember {

    private static final long serialVersionUID = 1L;

    private FlowType flowType;
    private CashFlowAttrEnum cashFlowAttr;
    private PeriodDirection periodDirection;
    /**
     * Transient and kept out of JSON, so the link is lost after Java serialization or a JSON round
     * trip and must be set again once members are read back.
     */
    private transient AccountMember associateAccount;

    public FlowType getFlowType() {
        return flowType;
    }

    public void setFlowType(FlowType flowType) {
        this.flowType = flowType;
    }

    public CashFlowAttrEnum getCashFlowAttr() {
        return cashFlowAttr;
    }

    public void setCashFlowAttr(CashFlowAttrEnum cashFlowAttr) {
        this.cashFlowAttr = cashFlowAttr;
    }

    /** 期初期末标识，非期初期末项目为 null */
    public PeriodDirection getPeriodDirection() {
        return periodDirection;
    }

    public void setPeriodDirection(PeriodDirection periodDirection) {
        this.periodDirection = periodDirection;
    }

    /** 期初期末项目关联的对方项目（期末对应的期初） */
    @JSONField(serialize = false)
    public AccountMember getAssociateAccount() {
        return associateAccount;
    }

    public void setAssociateAccount(AccountMember associateAccount) {
        this.associateAccount = associateAccount;
    }

    /**
     * Kept out of JSON because it follows from periodDirection.
     */
    @JSONField(serialize = false)
    public boolean isPeriodAccount() {
        return periodDirection != null;
    }
}
