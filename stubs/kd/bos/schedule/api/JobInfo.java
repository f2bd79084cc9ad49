/*
 * Stand-in for the host scheduler's job: which task class runs, for whom, with what parameters.
 */
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {

    private String id;
    private JobType jobType;
    private long runByUserId;
    private String taskClassname;
    private Map<String, Object> params;
    private String appId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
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
        this.appId = appId;
    }
}
