/*
 * Asks the forecasting service for the result of a finished task.
 */
package kd.tmc.cff.business.dto.predict;

import java.io.Serializable;

public class PredictResultRequestDTO implements Serializable {
    private String task_id;

    public String getTask_id() {
        return task_id;
    }

    public void setTask_id(String task_id) {
        this.task_id = task_id;
    }
}
