/*
 * Builds and dispatches real-time scheduler jobs that run a named task class with a parameter map,
 * as the current user, under the CFF app.
 */
package kd.tmc.cff.utils;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.tmc.cff.common.enums.AppTypeEnum;

/**
 * 实时任务工具类
 *
 */
public class JobUtils {

    /**
     * 构造实时任务
     */
    public static JobInfo createRealTimeJob(String taskClassName, Map<String, Object> paramMap) {
        JobInfo job = new JobInfo();
        job.setJobType(JobType.REALTIME); // 表示任务类型为即时任务
        // Each call gets a fresh Uuid16 id, so two dispatches of the same task are separate jobs.
        job.setId(Uuid16.create().toString()); // 设置任务id
        job.setRunByUserId(RequestContext.get().getCurrUserId()); // 设置运行用户id
        job.setTaskClassname(taskClassName); // 任务实现类class
        job.setParams(paramMap); // 入参
        job.setAppId(AppTypeEnum.CFF.getCode());
        return job;
    }

    /**
     * 派发实时任务
     */
    public static void dispatchRealTimeJob(String taskClassName, Map<String, Object> paramMap) {
        JobInfo realTimeJob = createRealTimeJob(taskClassName, paramMap);
        JobClient.dispatch(realTimeJob);
    }

    /**
     * 派发任务
     */
    public static void dispatch(JobInfo jobInfo) {
        // Takes a job that is already built, such as one from createRealTimeJob that was adjusted
        // before sending.
        JobClient.dispatch(jobInfo);
    }

}
