/*
 * Tracks long-running work as jobs. Each job gets a random UUID id and an in-memory state entry
 * that moves from started to finished or failed when its Runnable completes on the injected
 * executor. Plain submissions run as soon as the executor takes them. Sequential submissions go
 * into a per-resource FIFO queue that one drain task empties, one job at a time. A per-resource
 * flag lets at most one drain run for a key, and a scheduled sweep drops long-finished states and
 * idle empty queues.
 */
package org.fenlario.adapter.service.job;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 异步任务管理服务。
 *
 * 用于管理 oVirt 兼容 API 中长时间操作的异步任务，
 * 以及确保特定资源上的写操作按序执行。
 */
@Component
public class AsyncJobManager {

    private static final Logger log = LoggerFactory.getLogger(AsyncJobManager.class);

    /** 已完成 job 的保留时间：1 小时 */
    private static final long JOB_RETENTION_MS = 60 * 60 * 1000L;

    /** jobId → JobState */
    private final ConcurrentHashMap<String, JobState> jobStates = new ConcurrentHashMap<>();

    /** resourceId → 该资源的串行执行队列 */
    private final ConcurrentHashMap<String, LinkedBlockingQueue<QueuedJob>> resourceQueues =
            new ConcurrentHashMap<>();

    /** resourceId → 该队列是否正在执行 */
    private final ConcurrentHashMap<String, Boolean> queueActive =
            new ConcurrentHashMap<>();

    private final Executor executor;

    public AsyncJobManager(@Qualifier("adapterAsyncExecutor") Executor executor) {
        this.executor = executor;
    }

    /**
     * 提交一个异步任务。
     *
     * @param description 任务描述（对应 oVirt job.description）
     * @param task        要执行的任务
     * @return 生成的 operationId（即 oVirt 兼容 API 中的 job ID）
     */
    public String submit(String description, Runnable task) {
        String jobId = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        // The started entry is stored before the task reaches the executor, so a lookup made right
        // after this returns finds the job instead of null, even if the task has already finished.
        jobStates.put(jobId, new JobState("started", description, now, null, null));

        log.info("Async job submitted: id={}, description={}", jobId, description);

        executor.execute(() -> runJob(jobId, description, now, task));

        return jobId;
    }

    /**
     * 提交一个串行异步任务。
     *
     * 同一 resourceId 的任务排队执行，保证操作顺序。
     *
     * @param resourceId 资源锁键
     * @param description 任务描述
     * @param task 要执行的任务
     * @return 生成的 operationId
     */
    public String submitSequential(String resourceId, String description, Runnable task) {
        String jobId = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        // As in submit, the entry exists before queuing. Its start time is the submission time, so
        // for a sequential job it includes time spent waiting behind earlier jobs on the same
        // resource.
        jobStates.put(jobId, new JobState("started", description, now, null, null));

        log.info("Async sequential job submitted: id={}, resource={}, description={}",
                jobId, resourceId, description);

        // Queues are created lazily per resourceId and are unbounded, so add never blocks or fails
        // for capacity. The job is added inside compute, so cleanup cannot drop the queue between
        // fetching it and adding to it.
        resourceQueues.compute(resourceId, (k, queue) -> {
            LinkedBlockingQueue<QueuedJob> q = queue != null ? queue : new LinkedBlockingQueue<>();
            q.add(new QueuedJob(jobId, description, now, task));
            return q;
        });

        // Runs after the job is in the queue, so either a new drain or the recheck at the end of a
        // running drain is sure to see it.
        scheduleQueueDrain(resourceId);

        return jobId;
    }

    /**
     * 提交串行异步任务并等待完成。
     * 该方法阻塞调用线程直到任务完成。
     *
     * @param resourceId 资源锁键
     * @param description 任务描述
     * @param task 要执行的任务
     * @return 生成的 operationId
     */
    public String submitAndWait(String resourceId, String description, Runnable task) {
        // The wrapper below releases this latch in a finally block, so the caller wakes whether
        // the task returns or throws. The countDown runs before runJob stores finished or failed,
        // so a state read right after this method returns can still say started.
        CountDownLatch done = new CountDownLatch(1);
        String jobId = submitSequential(resourceId, description, () -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        boolean interrupted = false;
        // Interrupts do not end the wait; the loop keeps waiting until the task completes and only
        // remembers that an interrupt happened.
        while (true) {
            try {
                done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            // Restores the interrupt status that await cleared, so callers further up still see
            // it.
            Thread.currentThread().interrupt();
        }
        return jobId;
    }

    /**
     * 查询任务状态。
     *
     * @param operationId 任务 ID
     * @return 任务状态，不存在返回 null
     */
    public JobState getJobState(String operationId) {
        // Returns null both for ids never issued and for jobs already removed by
        // cleanupExpiredJobs.
        return jobStates.get(operationId);
    }

    /**
     * 定时清理过期的已完成 jobs。
     */
    @Scheduled(fixedRate = 5 * 60 * 1000)
    public void cleanupExpiredJobs() {
        // A job that ended 3,700,000 ms ago falls before the cutoff and is removed, while one that
        // ended 1,000 ms ago stays. Because the sweep runs every 300,000 ms, a finished job stays
        // readable for one hour to about one hour five minutes.
        long cutoff = System.currentTimeMillis() - JOB_RETENTION_MS;
        int removed = 0;
        Iterator<Map.Entry<String, JobState>> it = jobStates.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, JobState> entry = it.next();
            JobState js = entry.getValue();
            // Started jobs have a null end time and are kept however old they are.
            if (js.getEndTime() != null && js.getEndTime() < cutoff) {
                it.remove();
                removed++;
            }
        }
        // 同时清理空的 resourceQueues
        Iterator<Map.Entry<String, LinkedBlockingQueue<QueuedJob>>> qit = resourceQueues.entrySet().iterator();
        while (qit.hasNext()) {
            Map.Entry<String, LinkedBlockingQueue<QueuedJob>> e = qit.next();
            // Only empty queues with no drain in flight are dropped, atomically against the add in
            // submitSequential. A later submitSequential recreates them through compute.
            resourceQueues.computeIfPresent(e.getKey(), (k, q) ->
                    q.isEmpty() && !Boolean.TRUE.equals(queueActive.get(k)) ? null : q);
        }
        if (removed > 0) {
            log.info("Cleaned up {} expired async job(s), remaining: {}", removed, jobStates.size());
        }
    }

    /**
     * Runs the task on the calling thread, then replaces the entry with a new snapshot that keeps
     * the original start time and adds the end time. If the task throws an Exception, the snapshot
     * is failed and carries its message, which may be null.
     */
    private void runJob(String jobId, String description, long startTime, Runnable task) {
        try {
            task.run();
            jobStates.put(jobId, new JobState("finished", description, startTime,
                    System.currentTimeMillis(), null));
            log.info("Async job finished: id={}, description={}", jobId, description);
        } catch (Exception e) {
            jobStates.put(jobId, new JobState("failed", description, startTime,
                    System.currentTimeMillis(), e.getMessage()));
            log.error("Async job failed: id={}, description={}, error={}", jobId, description, e.getMessage(), e);
        }
    }

    /**
     * 调度串行队列的排空任务。
     * 如果当前队列未在执行，提交一个执行任务。
     */
    private void scheduleQueueDrain(String resourceId) {
        // putIfAbsent lets exactly one caller per resource win. The winner starts a drain, and
        // each later caller sees TRUE and relies on that drain to pick up its job.
        Boolean prev = queueActive.putIfAbsent(resourceId, Boolean.TRUE);
        if (prev != null) {
            return; // 队列已在执行中
        }

        executor.execute(() -> drainQueue(resourceId));
    }

    /**
     * 串行排空指定资源的队列。
     * 依次执行队列中的 job，直到队列为空。
     */
    private void drainQueue(String resourceId) {
        // With no queue there is nothing to run, and clearing the flag lets a later
        // scheduleQueueDrain start a new drain.
        LinkedBlockingQueue<QueuedJob> queue = resourceQueues.get(resourceId);
        if (queue == null) {
            queueActive.remove(resourceId);
            return;
        }

        try {
            QueuedJob queued;
            // poll does not block, so the loop stops once the queue is momentarily empty. Jobs for
            // one resource run one after another on this thread, in the order they were added.
            while ((queued = queue.poll()) != null) {
                log.info("Sequential job executing: id={}, resource={}, description={}",
                        queued.jobId, resourceId, queued.description);
                runJob(queued.jobId, queued.description, queued.startTime, queued.task);
            }
        } finally {
            // The flag is cleared before the emptiness check. A job added after the last poll
            // returned null, but before this remove, saw the flag still set and skipped
            // scheduling, so the recheck starts a drain for it. Because this is a finally block,
            // an Error from a job also clears the flag.
            queueActive.remove(resourceId);
            // 检查排空期间是否有新 job 进入
            if (queue != null && !queue.isEmpty()) {
                scheduleQueueDrain(resourceId);
            }
        }
    }

    // ---- 内部类型 ----

    /**
     * 排队中的 job 记录。
     */
    private static final class QueuedJob {
        final String jobId;
        final String description;
        final long startTime;
        final Runnable task;

        QueuedJob(String jobId, String description, long startTime, Runnable task) {
            this.jobId = jobId;
            this.description = description;
            this.startTime = startTime;
            this.task = task;
        }
    }

    /**
     * 异步任务状态快照。
     */
    public static final class JobState {
        private final String status;
        private final String description;
        private final long startTime;
        private final Long endTime;
        private final String errorMessage;

        public JobState(String status, String description, long startTime, Long endTime, String errorMessage) {
            this.status = status;
            this.description = description;
            this.startTime = startTime;
            this.endTime = endTime;
            this.errorMessage = errorMessage;
        }

        public String getStatus() { return status; }
        public String getDescription() { return description; }
        public long getStartTime() { return startTime; }
        public Long getEndTime() { return endTime; }
        public String getErrorMessage() { return errorMessage; }
    }
}
