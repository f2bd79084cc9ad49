/*
 * The forecasting service's answer to a submit or a status query: the task id, its status
 * (success, failed or error end a task; any other value means it still runs) and a readable detail.
 */
package kd.tmc.cff.business.dto.predict;

import java.io.Serializable;

public class PredictResponseDTO implements Serializable {
    private String task_id;
    private String status;
    private String detail;

    public String getTask_id() {
        return task_id;
    }

    public void setTask_id(String task_id) {
        this.task_id = task_id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
