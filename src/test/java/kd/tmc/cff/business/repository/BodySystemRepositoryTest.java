package kd.tmc.cff.business.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.tmc.cff.UserActions;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.PeriodDirection;
import kd.tmc.cff.common.enums.PeriodType;
import kd.tmc.cff.common.utils.CffSerializeUtil;

public class BodySystemRepositoryTest extends UserActions {

    @Test
    public void systemHoldsItsDimensionsMembersDetailFieldsAndPeriodTypes() {
        act("seed examples/systems.seed.json");
        FundPlanSystem system = CffSerializeUtil.deserializeJson(CffSerializeUtil.serializeJson(BodySystemRepository.loadSystem(101L)), FundPlanSystem.class);
        assertEquals(Arrays.asList("ORG", "CURRENCY", "Subjects", "PERIOD", "METRIC", "CUSTOM01", "planamount"),
                system.getDimList().stream().map(Dimension::getNumber).collect(Collectors.toList()));
        assertEquals(Arrays.asList(1016L), system.getOptionDimensionByDimType().stream().map(Dimension::getId).collect(Collectors.toList()));
        Dimension subjects = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        AccountMember opening = subjects.getDimMemberById(2015L, AccountMember.class);
        assertEquals(PeriodDirection.BEGINNING, opening.getPeriodDirection());
        assertTrue(opening.isEnable());
        assertEquals(Long.valueOf(2L), system.getMainDimensionByDimType(DimensionType.CURRENCY).getDimMemberById(2014L).getSourceId());
        assertEquals(PeriodType.MONTH, system.getReportTypeList().get(0).getPeriodType());
        assertEquals(1, DimensionRepository.loadMainDimensionBySystemId(102L, DimensionType.ORG).get(0).getAllDimMemberList().size());
        assertNull(BodySystemRepository.loadSystem(999L));
    }
}
