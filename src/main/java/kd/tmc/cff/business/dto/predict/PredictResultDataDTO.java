/*
 * A task's result: the forecast dates (yyyy-MM-dd, one per forecast period) and one detail per
 * requested model.
 */
package kd.tmc.cff.business.dto.predict;

import java.io.Serializable;
import java.util.List;

public class PredictResultDataDTO implements Serializable {
    private List<String> fpredtime;
    private List<PredictDetailDTO> fpreddetail;

    public List<String> getFpredtime() {
        return fpredtime;
    }

    public void setFpredtime(List<String> fpredtime) {
        this.fpredtime = fpredtime;
    }

    public List<PredictDetailDTO> getFpreddetail() {
        return fpreddetail;
    }

    public void setFpreddetail(List<PredictDetailDTO> fpreddetail) {
        this.fpreddetail = fpreddetail;
    }
}
