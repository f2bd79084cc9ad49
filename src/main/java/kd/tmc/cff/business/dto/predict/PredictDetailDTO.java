/*
 * One model's forecast: the amounts, one per forecast date, and the back-test errors of the model
 * on the history (mae, mase, rmse, mape, smape, r2; mape and smape as fractions).
 */
package kd.tmc.cff.business.dto.predict;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class PredictDetailDTO implements Serializable {
    private List<BigDecimal> fpred;
    private Map<String, Object> fevaluation;

    public List<BigDecimal> getFpred() {
        return fpred;
    }

    public void setFpred(List<BigDecimal> fpred) {
        this.fpred = fpred;
    }

    public Map<String, Object> getFevaluation() {
        return fevaluation;
    }

    public void setFevaluation(Map<String, Object> fevaluation) {
        this.fevaluation = fevaluation;
    }
}
