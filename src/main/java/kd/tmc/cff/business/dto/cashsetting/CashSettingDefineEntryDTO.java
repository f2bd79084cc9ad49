/*
 * One organization's holding limits, kept as plain nullable fields.
 */
package kd.tmc.cff.business.dto.cashsetting;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 现金流量设置的一个预测组织（cff_cashflow_setting.treeentry）：最佳现金持有量上限、下限
 */
public class CashSettingDefineEntryDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 预测组织成员 id */
    private Long orgMember;
    /**
     * BigDecimal keeps amounts exact. Either bound is null until set, and nothing here checks that
     * the floor is at most the ceiling.
     */
    private BigDecimal capitalCeiling;
    private BigDecimal capitalFloor;

    public Long getOrgMember() {
        return orgMember;
    }

    public void setOrgMember(Long orgMember) {
        this.orgMember = orgMember;
    }

    public BigDecimal getCapitalCeiling() {
        return capitalCeiling;
    }

    public void setCapitalCeiling(BigDecimal capitalCeiling) {
        this.capitalCeiling = capitalCeiling;
    }

    public BigDecimal getCapitalFloor() {
        return capitalFloor;
    }

    public void setCapitalFloor(BigDecimal capitalFloor) {
        this.capitalFloor = capitalFloor;
    }
}
