/*
 * Period member carrying start and end dates, a granularity, a period type id and an app id. It
 * can search its descendants for periods of a given granularity and type.
 */
package kd.tmc.cff.business.dto.dimesion.member;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.cff.common.enums.PeriodType;

/**
 * 期间成员
 */
public class PeriodMember extends DimMember {

    private static final long serialVersionUID = 1L;

    private Date startDate;
    private Date endDate;
    private PeriodType periodType;
    private Long periodTypeId;
    private String appId;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }

    /** 期间所属的期间类型（上报类型）id */
    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    /** 期间所属应用 */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** 下级期间中指定期间粒度、指定期间类型的成员 */
    public List<PeriodMember> getChildMemberByPeriodTypeAndPeriodId(PeriodType type, Long typeId) {
        // Every descendant is cast before filtering, so all of them must be PeriodMember.
        // Granularity is compared by enum identity, and the type id by Objects.equals, so a null
        // typeId matches a null one. Matches come back in pre-order from any depth, so asking a
        // year for month periods of one type skips the quarters in between.
        return getAllChildMember().stream().map(PeriodMember.class::cast)
                .filter(member -> member.periodType == type && Objects.equals(member.periodTypeId, typeId))
                .collect(Collectors.toList());
    }
}
