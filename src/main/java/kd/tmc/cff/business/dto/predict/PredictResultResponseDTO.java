/*
 * The forecasting service's answer to a result request; data is null while the task has no result.
 */
package kd.tmc.cff.business.dto.predict;

import java.io.Serializable;

public class PredictResultResponseDTO implements Serializable {
    private PredictResultDataDTO data;

    public PredictResultDataDTO getData() {
        return data;
    }

    public void setData(PredictResultDataDTO data) {
        this.data = data;
    }
}
