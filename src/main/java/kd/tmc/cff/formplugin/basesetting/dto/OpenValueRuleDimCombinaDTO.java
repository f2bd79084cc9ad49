/*
 * Serializable bean naming one dimension and one of its members, each by id and display name.
 */
package kd.tmc.cff.formplugin.basesetting.dto;

import java.io.Serializable;

/*
  维度组合：维度及其成员（维度组合配置界面返回、dimcombina 字段保存的 JSON）
 */
public class OpenValueRuleDimCombinaDTO implements Serializable {
    /**
     * Ids are boxed, so each stays null until set; the accessors store and return values as given,
     * with no checks.
     */
    private Long dimensionId;
    private String dimensionName;
    private Long dimensionMemberId;
    private String dimensionMemberName;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public Long getDimensionMemberId() {
        return dimensionMemberId;
    }

    public void setDimensionMemberId(Long dimensionMemberId) {
        this.dimensionMemberId = dimensionMemberId;
    }

    public String getDimensionMemberName() {
        return dimensionMemberName;
    }

    public void setDimensionMemberName(String dimensionMemberName) {
        this.dimensionMemberName = dimensionMemberName;
    }
}
