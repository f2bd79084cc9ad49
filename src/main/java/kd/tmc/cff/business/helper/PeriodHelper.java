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
import kd.tmc.cff.common.enums.DimensionType;

/**
 * 预测期间：自开始期间起连续的同类期间
 */
public class PeriodHelper {

    /** 自开始期间起的 num 个期间（与开始期间同粒度、同期间类型，按开始日期）；开始期间不存在时为空 */
    public static List<PeriodMember> getPeriodScopeMemberByNum(Dimension periodDim, Long beginPeriodId, int num) {
        PeriodMember begin = periodDim.getDimMemberById(beginPeriodId, PeriodMember.class);
        if (begin == null || begin.getStartDate() == null) {
            return new ArrayList<>(0);
        }
        return periodDim.getAllDimMemberList(PeriodMember.class).stream()
                .filter(member -> member.getPeriodType() == begin.getPeriodType()
                        && Objects.equals(member.getPeriodTypeId(), begin.getPeriodTypeId())
                        && member.getStartDate() != null && !member.getStartDate().before(begin.getStartDate()))
                .sorted(Comparator.comparing(PeriodMember::getStartDate))
                .limit(Math.max(num, 0)).collect(Collectors.toList());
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
