package kd.tmc.cff.business.service.trainmodel;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.tmc.cff.UserActions;
import kd.tmc.cff.business.dto.predict.PredictDetailDTO;
import kd.tmc.cff.business.dto.predict.PredictRequestDTO;
import kd.tmc.cff.business.dto.predict.PredictResultDataDTO;
import kd.tmc.cff.business.dto.predict.PredictResultRequestDTO;
import kd.tmc.cff.business.dto.predict.PredictStatusQueryDTO;
import kd.tmc.cff.business.dto.predict.TimeSeriesDataDTO;
import kd.tmc.cff.business.service.trainmodel.impl.TrainModelServiceImpl;

public class TrainModelServiceImplTest extends UserActions {

    @After
    public void stopServer() {
        act("server stop");
    }

    @Test
    public void forecastContinuesTheSubmittedSeries() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            act("open cff_predict_systemparam", "set serviceport " + socket.getLocalPort(), "op save");
        }
        act("server start");
        List<String> periods = new ArrayList<>();
        List<BigDecimal> values = new ArrayList<>();
        for (int month = 1; month <= 12; month++) {
            periods.add(String.format("2024%02d01", month));
            values.add(BigDecimal.valueOf(100 + 10 * month));
        }
        TimeSeriesDataDTO series = new TimeSeriesDataDTO();
        series.setPeriod(periods);
        series.setValue(values);
        PredictRequestDTO request = new PredictRequestDTO();
        request.setTask_id("t1");
        request.setModel(Collections.singletonList("smoothing"));
        request.setTime_series_data(series);
        request.setForecast_periods(3);
        request.setForecast_period_type("month");
        TrainModelService service = new TrainModelServiceImpl();
        assertEquals("t1", service.submitPrediction(request).getTask_id());

        PredictStatusQueryDTO status = new PredictStatusQueryDTO();
        status.setTask_id("t1");
        String state;
        while ((state = service.queryPredictionStatus(status).getStatus()).matches("waiting|running")) {
            Thread.sleep(50);
        }
        assertEquals("success", state);
        PredictResultRequestDTO result = new PredictResultRequestDTO();
        result.setTask_id("t1");
        PredictResultDataDTO data = service.queryPredictResult(result).getData();
        assertEquals(Arrays.asList("2025-01-01", "2025-02-01", "2025-03-01"), data.getFpredtime());
        PredictDetailDTO detail = data.getFpreddetail().get(0);
        assertEquals(Arrays.asList(new BigDecimal("230.00"), new BigDecimal("240.00"), new BigDecimal("250.00")), detail.getFpred());
        assertEquals(0, new BigDecimal(detail.getFevaluation().get("mae").toString()).signum());
    }
}
