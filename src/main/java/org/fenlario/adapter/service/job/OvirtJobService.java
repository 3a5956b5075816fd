/*
 * Turns the in-memory job states kept by AsyncJobManager into oVirt-style job objects for the
 * authenticated caller, who is recorded as the job owner through their user id.
 */
package org.fenlario.adapter.service.job;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;
import org.fenlario.adapter.service.auth.AuthContext;
import org.fenlario.adapter.service.job.dto.OvirtJobDtos;
import org.fenlario.adapter.utils.context.RequestContext;
import org.fenlario.adapter.utils.ovirt.DiskGuidCodec;

/**
 * 作业（Job）相关服务逻辑。
 *
 * <p>可使用 {@link AsyncJobManager} 异步管理任务。
 */
@Service
public class OvirtJobService {

    private final AsyncJobManager asyncJobManager;

    public OvirtJobService(AsyncJobManager asyncJobManager) {
        this.asyncJobManager = asyncJobManager;
    }

    /**
     * 获取作业列表。
     *
     * @return 作业列表
     */
    public OvirtJobDtos.JobsListResponse listJobs() {
        // Does not consult AsyncJobManager; it always returns an empty list.
        return OvirtJobDtos.JobsListResponse.empty();
    }

    /**
     * 获取指定作业。
     *
     * <p>从内存中查询任务状态，如果任务已经不存在则直接返回已完成状态。
     *
     * @param jobIdGuid 作业 ID
     * @return 作业信息
     */
    public OvirtJobDtos.Job getJob(String jobIdGuid) {

        AuthContext access = RequestContext.current()
                .orElse(new AuthContext(""));
        // Requests with no authenticated context, including when none is set and the fallback is
        // used, get 401 before any lookup.
        if (access.isAnonymous()) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
        }
        DiskGuidCodec.fromGuid(jobIdGuid);
        var accountUuid = access.getUserId();

        var job = asyncJobManager.getJobState(jobIdGuid);
        // Ids with no state, including jobs removed after the one-hour retention, are reported as
        // finished, with start, end and last update all set to now.
        if (job == null) {
            long now = System.currentTimeMillis();
            return OvirtJobDtos.Job.syntheticFinished(jobIdGuid, accountUuid, now);
        }

        // A running job has no end time, so its last update is the current time; polled twice a
        // minute apart, it shows two different values.
        long lastUpdated = job.getEndTime() != null ? job.getEndTime() : System.currentTimeMillis();
        String status = job.getStatus();
        if ("started".equals(status)) {
            return OvirtJobDtos.Job.syntheticStarted(jobIdGuid, accountUuid, job.getDescription(), job.getStartTime(), lastUpdated);
        } else if ("failed".equals(status)) {
            return OvirtJobDtos.Job.syntheticFailed(jobIdGuid, accountUuid, job.getDescription(), job.getStartTime(), job.getEndTime(), lastUpdated);
        }
        // Any status other than started or failed ends here, and from AsyncJobManager that means
        // finished.
        return OvirtJobDtos.Job.syntheticFinished(jobIdGuid, accountUuid, job.getDescription(), job.getStartTime(), job.getEndTime(), lastUpdated);
    }
}
