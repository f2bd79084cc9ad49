/*
 * A history series sent to the forecasting service: the period dates (yyyyMMdd) and, at the same
 * index, the amounts; a null amount marks a period without data.
 */
package kd.tmc.cff.business.dto.predict;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class TimeSeriesDataDTO implements Serializable {
    private List<String> period;
    private List<BigDecimal> value;

    public List<String> getPeriod() {
        return period;
    }

    public void setPeriod(List<String> period) {
        this.period = period;
    }

    public List<BigDecimal> getValue() {
        return value;
    }

    public void setValue(List<BigDecimal> value) {
        this.value = value;
    }
}
