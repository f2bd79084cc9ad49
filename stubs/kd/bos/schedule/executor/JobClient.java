/*
 * Stand-in for the host scheduler's client: a dispatched job runs at once, in this process, as
 * its task class (an AbstractTask) with the job's parameters. As on the scheduler, the caller does
 * not see a task's failure; it goes to the log.
 */
package kd.bos.schedule.executor;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;

public class JobClient {

    private static final Log LOG = LogFactory.getLog(JobClient.class);

    public static void dispatch(JobInfo job) {
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).newInstance();
            task.execute(RequestContext.get(), job.getParams());
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.error("job " + job.getId() + " (" + job.getTaskClassname() + ") failed", e);
        }
    }
}
