/*
 * Finds runs of periods in a system's period dimension. sameTypePeriods lists, by start date, the
 * periods of this app that match a given period's type and period type id. The public methods
 * slice that list from a start period by count, or find the period just before it.
 */
package kd.tmc.cff.business.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.common.enums.AppTypeEnum;
import kd.tmc.cff.common.enums.DimensionType;

/**
 * 预测期间：自开始期间起连续的同类期间
 */
public class PeriodHelper {

    /** 自开始期间起的 num 个本应用期间（与开始期间同粒度、同期间类型，按开始日期）；开始期间不存在时为空 */
    public static List<PeriodMember> getPeriodScopeMemberByNum(Dimension periodDim, Long beginPeriodId, int num) {
        PeriodMember begin = periodDim.getDimMemberById(beginPeriodId, PeriodMember.class);
        // Keeping start dates not before the begin period's makes the begin period the first
        // entry, and a negative num is clamped to an empty result. For example, with monthly
        // periods and begin in March, num 3 gives March, April and May, or fewer if the list runs
        // out.
        return sameTypePeriods(periodDim, begin).stream().filter(member -> !member.getStartDate().before(begin.getStartDate()))
                .limit(Math.max(num, 0)).collect(Collectors.toList());
    }

    /** 本应用与期间同粒度、同期间类型的全部期间，按开始日期；期间不存在时为空 */
    public static List<PeriodMember> getPeriodListByPointMember(FundPlanSystem system, Long periodId) {
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // No period dimension gives an empty list. An unknown period id reaches sameTypePeriods as
        // null, which also returns empty.
        return periodDim == null ? new ArrayList<>(0) : sameTypePeriods(periodDim, periodDim.getDimMemberById(periodId, PeriodMember.class));
    }

    /** 开始期间的上一期（同粒度、同期间类型），没有时为 0 */
    public static Long getLastPeriodId(FundPlanSystem system, Long beginPeriodId) {
        // The loop walks the sorted periods, remembering the previous id. A begin period that
        // comes first, or is absent, gives 0.
        Long lastId = 0L;
        for (PeriodMember period : getPeriodListByPointMember(system, beginPeriodId)) {
            if (period.getId().equals(beginPeriodId)) {
                return lastId;
            }
            lastId = period.getId();
        }
        return 0L;
    }

    private static List<PeriodMember> sameTypePeriods(Dimension periodDim, PeriodMember point) {
        // Returning empty here also protects getPeriodScopeMemberByNum, whose filter reads the
        // begin period's start date.
        if (point == null || point.getStartDate() == null) {
            return new ArrayList<>(0);
        }
        // Periods of other apps, other period types or without a start date are left out, so they
        // are never counted in a run.
        return periodDim.getAllDimMemberList(PeriodMember.class).stream()
                .filter(member -> AppTypeEnum.CFF.getCode().equals(member.getAppId()) && member.getPeriodType() == point.getPeriodType()
                        && Objects.equals(member.getPeriodTypeId(), point.getPeriodTypeId()) && member.getStartDate() != null)
                .sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
    }

    /** 体系期间维度下，自开始期间起的 num 个期间的 id */
    public static List<Long> getPeriodScopeByNum(FundPlanSystem system, long beginPeriodId, int num) {
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        if (periodDim == null) {
            return new ArrayList<>(0);
        }
        return getPeriodScopeMemberByNum(periodDim, beginPeriodId, num).stream().map(DimMember::getId).collect(Collectors.toList());
    }
}
