/*
 * The forecasting service's submit request, field names as the service reads them: the task id
 * made by the caller, the model names, the history series, how gaps are filled (add_type), the
 * series' frequency and the number of periods to forecast.
 */
package kd.tmc.cff.business.dto.predict;

import java.io.Serializable;
import java.util.List;

/**
 * Field names stay in snake case because they are the keys the service reads, so renaming a field
 * or its accessors changes the request.
 */
public class PredictRequestDTO implements Serializable {
    private String task_id;
    private List<String> model;
    /**
     * The period and value lists inside must line up by index, and a null value marks a gap for
     * add_type to fill.
     */
    private TimeSeriesDataDTO time_series_data;
    /**
     * replace and merge are Boolean wrappers, so if they are never set they stay null rather than
     * false.
     */
    private Boolean replace;
    private Boolean merge;
    private String period;
    /**
     * This is a primitive int, so it is 0 until set. The result is expected to hold one forecast
     * date per forecast period.
     */
    private int forecast_periods;
    private String add_type;
    /**
     * This is an untyped list; its elements are serialized as they are given.
     */
    private List<Object> addition;
    private String forecast_period_type;

    public String getTask_id() {
        return task_id;
    }

    public void setTask_id(String task_id) {
        this.task_id = task_id;
    }

    public List<String> getModel() {
        return model;
    }

    public void setModel(List<String> model) {
        this.model = model;
    }

    public TimeSeriesDataDTO getTime_series_data() {
        return time_series_data;
    }

    public void setTime_series_data(TimeSeriesDataDTO time_series_data) {
        this.time_series_data = time_series_data;
    }

    public Boolean getReplace() {
        return replace;
    }

    public void setReplace(Boolean replace) {
        this.replace = replace;
    }

    public Boolean getMerge() {
        return merge;
    }

    public void setMerge(Boolean merge) {
        this.merge = merge;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public int getForecast_periods() {
        return forecast_periods;
    }

    public void setForecast_periods(int forecast_periods) {
        this.forecast_periods = forecast_periods;
    }

    public String getAdd_type() {
        return add_type;
    }

    public void setAdd_type(String add_type) {
        this.add_type = add_type;
    }

    public List<Object> getAddition() {
        return addition;
    }

    public void setAddition(List<Object> addition) {
        this.addition = addition;
    }

    public String getForecast_period_type() {
        return forecast_period_type;
    }

    public void setForecast_period_type(String forecast_period_type) {
        this.forecast_period_type = forecast_period_type;
    }
}
