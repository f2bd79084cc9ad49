/*
 * Calls the forecasting ("small model") service over HTTP: each call posts the DTO as JSON to one
 * path of the service and reads the JSON answer into the answer DTO. The service's address
 * (serviceaddress, serviceport) is read on each call from the preset prediction system parameter
 * record, so a saved change takes effect at once.
 */
package kd.tmc.cff.business.service.trainmodel.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.cff.business.dto.predict.PredictRequestDTO;
import kd.tmc.cff.business.dto.predict.PredictResponseDTO;
import kd.tmc.cff.business.dto.predict.PredictResultRequestDTO;
import kd.tmc.cff.business.dto.predict.PredictResultResponseDTO;
import kd.tmc.cff.business.dto.predict.PredictStatusQueryDTO;
import kd.tmc.cff.business.helper.CffParamConfigHelper;
import kd.tmc.cff.business.service.trainmodel.TrainModelService;

public class TrainModelServiceImpl implements TrainModelService {

    /**
     * Longest wait, in milliseconds, to open the connection to the service.
     */
    private static final int CONNECT_TIMEOUT_MS = 5_000;

    /**
     * Longest wait for data once connected; past it the read fails with an IOException and the
     * call throws.
     */
    private static final int READ_TIMEOUT_MS = 60_000;

    @Override
    public PredictResponseDTO submitPrediction(PredictRequestDTO requestDTO) {
        return post("/predict/submit", requestDTO, PredictResponseDTO.class);
    }

    @Override
    public PredictResponseDTO queryPredictionStatus(PredictStatusQueryDTO queryDTO) {
        return post("/predict/status", queryDTO, PredictResponseDTO.class);
    }

    @Override
    public PredictResultResponseDTO queryPredictResult(PredictResultRequestDTO requestDTO) {
        return post("/predict/result", requestDTO, PredictResultResponseDTO.class);
    }

    /**
     * Shared by all three calls, which differ only in path, request body and answer type.
     */
    private <T> T post(String path, Object body, Class<T> answerType) {
        DynamicObject param = CffParamConfigHelper.loadSystemParam();
        String url = "http://" + param.getString("serviceaddress") + ":" + param.getInt("serviceport") + path;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            // Output must be enabled before getOutputStream can send the JSON body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
            }
            // HttpURLConnection throws an IOException here for an error status, so error answers
            // also end in the exception below.
            try (InputStream in = connection.getInputStream()) {
                // The \A delimiter makes the whole stream a single token; an empty stream has no
                // token and gives "".
                Scanner answer = new Scanner(in, "UTF-8").useDelimiter("\\A");
                String text = answer.hasNext() ? answer.next() : "";
                return StringUtils.isBlank(text) ? null : JSON.parseObject(text, answerType);
            }
        } catch (IOException e) {
            // Every IOException, whether connecting, timing out or an error status, becomes an
            // unchecked IllegalStateException carrying the URL and the cause.
            throw new IllegalStateException("prediction service " + url + " failed: " + e.getMessage(), e);
        } finally {
            // Runs whether the call returned or threw, so the connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
