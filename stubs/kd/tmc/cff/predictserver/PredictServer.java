/*
 * Stand-in for the forecasting ("small model") service that TrainModelServiceImpl calls: a small
 * working HTTP server on loopback (the JDK's com.sun.net.httpserver). Every call is a POST of a
 * JSON body and answers JSON:
 *   /predict/submit  {task_id, model: [name], time_series_data: {period: [yyyyMMdd], value: [number|null]},
 *                    forecast_periods, forecast_period_type, ...}  -> {task_id, status: "waiting", detail}
 *   /predict/status  {task_id} -> {task_id, status: waiting|running|success|failed|error, detail};
 *                    without a task id -> {status: "ok", detail} (the connection test)
 *   /predict/result  {task_id} -> {task_id, status, detail, data: {fpredtime: [yyyy-MM-dd],
 *                    fpreddetail: [{model, fpred: [amount], fevaluation: {mae, mase, rmse, mape, smape, r2}}]}}
 * Each task is kept by its id and computed on a worker thread: the missing values are filled with
 * the mean of the others, then the named model forecasts forecast_periods steps, dated on from the
 * last period by forecast_period_type (year, half year, season, month, week; otherwise the series' last
 * step). A model name holding "smooth" or "holt" is Holt's linear exponential smoothing, any other
 * a least-squares linear trend. The errors
 * come from a rolling one-step back-test on the filled series (mape and smape as fractions).
 * The request's own period, replace, merge, add_type and addition are not read: gaps are always mean-filled.
 */
package kd.tmc.cff.predictserver;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class PredictServer {

    private static final DateTimeFormatter IN_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static HttpServer server;
    private static ExecutorService worker;
    private static final Map<String, JSONObject> TASKS = new ConcurrentHashMap<>();

    /** Starts listening on the loopback port; a server already running is stopped first. */
    public static synchronized void start(int port) throws IOException {
        stop();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        worker = Executors.newSingleThreadExecutor();
        server.createContext("/predict/submit", exchange -> answer(exchange, submit(read(exchange))));
        server.createContext("/predict/status", exchange -> answer(exchange, status(read(exchange))));
        server.createContext("/predict/result", exchange -> answer(exchange, result(read(exchange))));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            worker.shutdownNow();
            server = null;
        }
    }

    private static JSONObject read(HttpExchange exchange) {
        Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        JSONObject request = body.hasNext() ? JSON.parseObject(body.next()) : null;
        return request == null ? new JSONObject() : request;
    }

    private static void answer(HttpExchange exchange, JSONObject answer) throws IOException {
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject submit(JSONObject request) {
        String given = request.getString("task_id");
        String taskId = given == null || given.isEmpty() ? UUID.randomUUID().toString() : given;
        JSONObject task = state(taskId, "waiting", "task accepted");
        TASKS.put(taskId, task);
        worker.execute(() -> {
            TASKS.put(taskId, state(taskId, "running", "forecasting"));
            JSONObject done;
            try {
                JSONObject data = forecast(request);
                done = state(taskId, "success", "forecast done");
                done.put("data", data);
            } catch (RuntimeException e) {
                done = state(taskId, "failed", String.valueOf(e.getMessage()));
            }
            TASKS.put(taskId, done);
        });
        return task;
    }

    private static JSONObject status(JSONObject request) {
        String taskId = request.getString("task_id");
        if (taskId == null || taskId.isEmpty()) {
            return state(null, "ok", "forecasting service running, " + TASKS.size() + " tasks kept");
        }
        JSONObject task = TASKS.get(taskId);
        return task == null ? state(taskId, "error", "task not found") : state(taskId, task.getString("status"), task.getString("detail"));
    }

    private static JSONObject result(JSONObject request) {
        JSONObject answer = status(request);
        JSONObject task = request.getString("task_id") == null ? null : TASKS.get(request.getString("task_id"));
        answer.put("data", task == null ? null : task.get("data"));
        return answer;
    }

    private static JSONObject state(String taskId, String status, String detail) {
        JSONObject state = new JSONObject();
        state.put("task_id", taskId);
        state.put("status", status);
        state.put("detail", detail);
        return state;
    }

    /** Fills the series, forecasts it with each named model and back-tests the model on it. */
    private static JSONObject forecast(JSONObject request) {
        JSONObject series = request.getJSONObject("time_series_data");
        List<LocalDate> dates = new ArrayList<>();
        for (Object period : series.getJSONArray("period")) {
            dates.add(LocalDate.parse(period.toString(), IN_DATE));
        }
        double[] values = fillGaps(series.getJSONArray("value"));
        if (values.length != dates.size()) {
            throw new IllegalArgumentException("period and value differ in length");
        }
        int steps = request.getIntValue("forecast_periods");
        List<String> fpredtime = new ArrayList<>();
        for (int i = 1; i <= steps; i++) {
            fpredtime.add(step(dates, request.getString("forecast_period_type"), i).toString());
        }
        JSONArray details = new JSONArray();
        for (Object model : request.getJSONArray("model")) {
            String name = String.valueOf(model);
            List<BigDecimal> fpred = new ArrayList<>();
            for (double amount : predict(name, values, steps)) {
                fpred.add(BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP));
            }
            JSONObject detail = new JSONObject();
            detail.put("model", name);
            detail.put("fpred", fpred);
            detail.put("fevaluation", backTest(name, values));
            details.add(detail);
        }
        JSONObject data = new JSONObject();
        data.put("fpredtime", fpredtime);
        data.put("fpreddetail", details);
        return data;
    }

    private static double[] fillGaps(JSONArray raw) {
        double sum = 0;
        int known = 0;
        for (int i = 0; i < raw.size(); i++) {
            if (raw.get(i) != null) {
                sum += raw.getDoubleValue(i);
                known++;
            }
        }
        if (known == 0) {
            throw new IllegalArgumentException("the series holds no value");
        }
        double[] values = new double[raw.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = raw.get(i) == null ? sum / known : raw.getDoubleValue(i);
        }
        return values;
    }

    /** The date of the i-th forecast period after the series' last date. */
    private static LocalDate step(List<LocalDate> dates, String periodType, int i) {
        LocalDate last = dates.get(dates.size() - 1);
        switch (String.valueOf(periodType)) {
            case "year":
                return last.plusYears(i);
            case "half year":
                return last.plusMonths(6L * i);
            case "season":
                return last.plusMonths(3L * i);
            case "month":
                return last.plusMonths(i);
            case "week":
                return last.plusWeeks(i);
            default:
                long days = dates.size() < 2 ? 1 : ChronoUnit.DAYS.between(dates.get(dates.size() - 2), last);
                return last.plusDays(days * i);
        }
    }

    private static double[] predict(String model, double[] y, int steps) {
        double[] out = new double[steps];
        int n = y.length;
        String name = model.toLowerCase();
        if (name.contains("smooth") || name.contains("holt")) {
            double alpha = 0.5;
            double beta = 0.1;
            double level = y[0];
            double trend = n > 1 ? y[1] - y[0] : 0;
            for (int t = 1; t < n; t++) {
                double previous = level;
                level = alpha * y[t] + (1 - alpha) * (level + trend);
                trend = beta * (level - previous) + (1 - beta) * trend;
            }
            for (int h = 0; h < steps; h++) {
                out[h] = level + (h + 1) * trend;
            }
        } else {
            double meanT = (n - 1) / 2.0;
            double meanY = 0;
            for (double v : y) {
                meanY += v / n;
            }
            double covariance = 0;
            double variance = 0;
            for (int t = 0; t < n; t++) {
                covariance += (t - meanT) * (y[t] - meanY);
                variance += (t - meanT) * (t - meanT);
            }
            double slope = variance == 0 ? 0 : covariance / variance;
            for (int h = 0; h < steps; h++) {
                out[h] = meanY + slope * (n + h - meanT);
            }
        }
        return out;
    }

    /** Forecasts each value from the ones before it (from the third on) and measures the errors. */
    private static Map<String, Object> backTest(String model, double[] y) {
        Map<String, Object> metrics = new LinkedHashMap<>();
        double absSum = 0;
        double squareSum = 0;
        double apeSum = 0;
        double sapeSum = 0;
        int apeCount = 0;
        int sapeCount = 0;
        int count = 0;
        double mean = 0;
        for (int t = 2; t < y.length; t++) {
            mean += y[t] / (y.length - 2);
        }
        double total = 0;
        for (int t = 2; t < y.length; t++) {
            double forecast = predict(model, Arrays.copyOf(y, t), 1)[0];
            double error = Math.abs(y[t] - forecast);
            absSum += error;
            squareSum += error * error;
            total += (y[t] - mean) * (y[t] - mean);
            if (y[t] != 0) {
                apeSum += error / Math.abs(y[t]);
                apeCount++;
            }
            if (Math.abs(y[t]) + Math.abs(forecast) != 0) {
                sapeSum += 2 * error / (Math.abs(y[t]) + Math.abs(forecast));
                sapeCount++;
            }
            count++;
        }
        if (count == 0) {
            return metrics;
        }
        double naive = 0;
        for (int t = 1; t < y.length; t++) {
            naive += Math.abs(y[t] - y[t - 1]) / (y.length - 1);
        }
        metrics.put("mae", round(absSum / count));
        metrics.put("mase", naive == 0 ? null : round(absSum / count / naive));
        metrics.put("rmse", round(Math.sqrt(squareSum / count)));
        metrics.put("mape", apeCount == 0 ? null : round(apeSum / apeCount));
        metrics.put("smape", sapeCount == 0 ? null : round(sapeSum / sapeCount));
        metrics.put("r2", total == 0 ? null : round(1 - squareSum / total));
        return metrics;
    }

    private static BigDecimal round(double value) {
        return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP);
    }
}
