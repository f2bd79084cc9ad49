package kd.tmc.cff.business.service;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.junit.Test;

import kd.tmc.cff.UserActions;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.formula.ReportCalculateDTO;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.business.service.formula.impl.ReportCalculateServiceImpl;

/** Summary, formula and opening items over two months, as the AI flow recalculates its figures. */
public class ReportCalculateServiceImplTest extends UserActions {

    private static DimensionInfoBean cell(long subject, long period) {
        return new DimensionInfoBean().addDimensionInfo(1011L, 2010L).addDimensionInfo(1015L, 2031L)
                .addDimensionInfo(1013L, subject).addDimensionInfo(1014L, period);
    }

    private static Map<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> calculate(boolean openingFromClosing) {
        ConcurrentMap<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> data = new ConcurrentHashMap<>();
        long[][] figures = {{2015, 2103, 100}, {2016, 2103, 50}, {2018, 2103, 20}, {2015, 2104, 999}, {2016, 2104, 10}};
        for (long[] figure : figures) {
            data.computeIfAbsent(cell(figure[0], figure[1]), key -> new ConcurrentHashMap<>()).put("replaceValue", BigDecimal.valueOf(figure[2]));
        }
        ReportCalculateDTO dto = new ReportCalculateDTO();
        dto.setSystem(BodySystemRepository.loadSystem(101L));
        dto.setModelDTO(PredictionModelRepository.loadModel(501L));
        dto.setPeriodScope(Arrays.asList(2103L, 2104L));
        dto.setDataMap(data);
        dto.setNeedCalcBeginEndPeriod(openingFromClosing);
        return new ReportCalculateServiceImpl().calculateForMultiValue(dto);
    }

    private static BigDecimal value(Map<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> result, long subject, long period) {
        return result.get(cell(subject, period)).get("replaceValue");
    }

    @Test
    public void summaryFormulaAndOpeningItemsFollowTheModel() {
        act("seed examples/analysereport.seed.json");
        Map<DimensionInfoBean, ConcurrentMap<String, BigDecimal>> result = calculate(true);
        assertEquals("the inflow summary", 50, value(result, 2040, 2103).intValue());
        assertEquals("net flow = inflow - outflow", 30, value(result, 2042, 2103).intValue());
        assertEquals("closing = opening + net flow", 130, value(result, 2019, 2103).intValue());
        assertEquals("February opens with January's closing", 130, value(result, 2015, 2104).intValue());
        assertEquals(140, value(result, 2019, 2104).intValue());
        assertEquals("a stated opening is kept unless asked", 999, value(calculate(false), 2015, 2104).intValue());
    }
}
