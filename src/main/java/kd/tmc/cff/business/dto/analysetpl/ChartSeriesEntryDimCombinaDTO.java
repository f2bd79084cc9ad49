/*
 * Plain serializable bean pairing one dimension with one chosen member, each by id and display
 * name; a list of these makes up one value factor.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;

/**
 * 取值因子中一个维度的成员
 */
public class ChartSeriesEntryDimCombinaDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimId;
    private String dimName;
    private Long memberId;
    /**
     * Nothing here keeps the names in step with the ids; whoever sets memberId sets memberName
     * too.
     */
    private String memberName;

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }
}
