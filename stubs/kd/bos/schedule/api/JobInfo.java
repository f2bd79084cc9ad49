/*
 * Stand-in for the host scheduler's job: which task class runs, with what parameters (the job
 * runs at once in this process, so its type, user and app are not kept).
 */
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {

    private String id;
    private String taskClassname;
    private Map<String, Object> params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setJobType(JobType jobType) {
    }

    public void setRunByUserId(long runByUserId) {
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setAppId(String appId) {
    }
}
