/*
 * A status query to the forecasting service. Without a task id it only asks whether the service
 * answers.
 */
package kd.tmc.cff.business.dto.predict;

import java.io.Serializable;

public class PredictStatusQueryDTO implements Serializable {
    private String task_id;

    public String getTask_id() {
        return task_id;
    }

    public void setTask_id(String task_id) {
        this.task_id = task_id;
    }
}
