/*
 * Defines the Jackson-serialized response objects for the oVirt-compatible job endpoints: a list
 * wrapper, and a job with owner, action and sub-resource links. Each object is filled through its
 * constructor and read through getters. The NON_NULL setting leaves null fields out of the JSON,
 * such as the end time of a running job. Job's static factories derive every link from the job id
 * and the owner from the account id, and they differ only in status, auto_cleared and end time.
 */
package org.fenlario.adapter.service.job.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Job（异步任务）相关 oVirt 兼容 DTO 集合。
 */
public final class OvirtJobDtos {

    /**
     * Private, so the class serves only as a namespace for the nested DTOs.
     */
    private OvirtJobDtos() {
    }

    // ==================== JobsListResponse ====================

    /**
     * {@code GET /ovirt-engine/api/jobs} 响应。
     *
     * @param job 作业列表
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class JobsListResponse {

        private final List<Job> job;

        public JobsListResponse(List<Job> job) {
            // A null list becomes an empty list. Otherwise the caller's list is wrapped in a
            // read-only view, so later changes to that list still show through.
            this.job = job == null ? Collections.emptyList() : Collections.unmodifiableList(job);
        }

        public static JobsListResponse empty() {
            // Serializes as a job key holding an empty array, because NON_NULL drops nulls but
            // keeps empty lists.
            return new JobsListResponse(Collections.emptyList());
        }

        public List<Job> getJob() {
            return job;
        }
    }

    // ==================== Job ====================

    /**
     * oVirt 兼容的作业对象。
     *
     * @param autoCleared 是否自动清理
     * @param external 是否外部任务
     * @param lastUpdated 最后更新时间（epoch 毫秒）
     * @param startTime 开始时间（epoch 毫秒）
     * @param endTime 结束时间（epoch 毫秒，可选）
     * @param status 任务状态（started/finished/failed）
     * @param owner 任务拥有者
     * @param actions 可用操作
     * @param description 任务描述
     * @param href 任务链接
     * @param id 任务 ID
     * @param link 子资源链接
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Job {

        /**
         * These flags are strings rather than booleans, so they appear in the JSON as the text
         * true or false.
         */
        private final String autoCleared;
        private final String external;
        private final long lastUpdated;
        private final long startTime;
        /**
         * Nullable, so NON_NULL leaves end_time out for a started job; the other two timestamps
         * are primitives and are always written.
         */
        private final Long endTime;
        private final String status;
        private final Owner owner;
        private final Actions actions;
        private final String description;
        private final String href;
        private final String id;
        private final List<Link> link;

        public Job(
                String autoCleared,
                String external,
                long lastUpdated,
                long startTime,
                Long endTime,
                String status,
                Owner owner,
                Actions actions,
                String description,
                String href,
                String id,
                List<Link> link) {
            this.autoCleared = autoCleared;
            this.external = external;
            this.lastUpdated = lastUpdated;
            this.startTime = startTime;
            this.endTime = endTime;
            this.status = status;
            this.owner = owner;
            this.actions = actions;
            this.description = description;
            this.href = href;
            this.id = id;
            this.link = link == null ? Collections.emptyList() : Collections.unmodifiableList(link);
        }

        /**
         * Used for ids with no recorded state: start, end and last update all take the single now
         * value, and the description is blank.
         */
        public static Job syntheticFinished(String jobIdGuid, String accountUuid, long now) {
            return syntheticFinished(jobIdGuid, accountUuid, "", now, now, now);
        }

        /**
         * With id abc and account u1, this gives href /ovirt-engine/api/jobs/abc, clear and end
         * action links under that href, a steps link, and an owner pointing at
         * /ovirt-engine/api/users/u1. It sets auto_cleared to true and external to false.
         */
        public static Job syntheticFinished(String jobIdGuid, String accountUuid, String description, long startTime, Long endTime, long now) {
            String href = "/ovirt-engine/api/jobs/" + jobIdGuid;
            Owner owner = new Owner("/ovirt-engine/api/users/" + accountUuid, accountUuid);
            List<Link> actionLinks = new ArrayList<>();
            actionLinks.add(new Link(href + "/clear", "clear"));
            actionLinks.add(new Link(href + "/end", "end"));
            List<Link> links = new ArrayList<>();
            links.add(new Link(href + "/steps", "steps"));
            return new Job("true", "false", now, startTime, endTime, "finished", owner, new Actions(actionLinks), description, href, jobIdGuid, links);
        }

        /**
         * Builds the same links as syntheticFinished, but auto_cleared is false and the end time
         * is always null, so end_time is not serialized.
         */
        public static Job syntheticStarted(String jobIdGuid, String accountUuid, String description, long startTime, long now) {
            String href = "/ovirt-engine/api/jobs/" + jobIdGuid;
            Owner owner = new Owner("/ovirt-engine/api/users/" + accountUuid, accountUuid);
            List<Link> actionLinks = new ArrayList<>();
            actionLinks.add(new Link(href + "/clear", "clear"));
            actionLinks.add(new Link(href + "/end", "end"));
            List<Link> links = new ArrayList<>();
            links.add(new Link(href + "/steps", "steps"));
            return new Job("false", "false", now, startTime, null, "started", owner, new Actions(actionLinks), description, href, jobIdGuid, links);
        }

        /**
         * Matches the six-argument syntheticFinished except for the status value.
         */
        public static Job syntheticFailed(String jobIdGuid, String accountUuid, String description, long startTime, Long endTime, long now) {
            String href = "/ovirt-engine/api/jobs/" + jobIdGuid;
            Owner owner = new Owner("/ovirt-engine/api/users/" + accountUuid, accountUuid);
            List<Link> actionLinks = new ArrayList<>();
            actionLinks.add(new Link(href + "/clear", "clear"));
            actionLinks.add(new Link(href + "/end", "end"));
            List<Link> links = new ArrayList<>();
            links.add(new Link(href + "/steps", "steps"));
            return new Job("true", "false", now, startTime, endTime, "failed", owner, new Actions(actionLinks), description, href, jobIdGuid, links);
        }

        /**
         * JsonProperty maps these getters to snake_case keys. Getters without it use Jackson's
         * default property name, so getStatus becomes status.
         */
        @JsonProperty("auto_cleared")
        public String getAutoCleared() {
            return autoCleared;
        }

        @JsonProperty("external")
        public String getExternal() {
            return external;
        }

        @JsonProperty("last_updated")
        public long getLastUpdated() {
            return lastUpdated;
        }

        @JsonProperty("start_time")
        public long getStartTime() {
            return startTime;
        }

        @JsonProperty("end_time")
        public Long getEndTime() {
            return endTime;
        }

        public String getStatus() {
            return status;
        }

        public Owner getOwner() {
            return owner;
        }

        public Actions getActions() {
            return actions;
        }

        public String getDescription() {
            return description;
        }

        public String getHref() {
            return href;
        }

        public String getId() {
            return id;
        }

        public List<Link> getLink() {
            return link;
        }
    }

    /**
     * Job 拥有者。
     *
     * @param href 链接
     * @param id ID
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Owner {

        private final String href;
        private final String id;

        /**
         * The factories build the href under /ovirt-engine/api/users/ and use the same account id
         * as the id.
         */
        public Owner(String href, String id) {
            this.href = href;
            this.id = id;
        }

        public String getHref() {
            return href;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Job 可用操作。
     *
     * @param link 操作链接列表
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Actions {

        private final List<Link> link;

        /**
         * Uses the same null-to-empty and read-only wrapping as the other list fields; the
         * factories fill it with the clear and end links.
         */
        public Actions(List<Link> link) {
            this.link = link == null ? Collections.emptyList() : Collections.unmodifiableList(link);
        }

        public List<Link> getLink() {
            return link;
        }
    }

    /**
     * 链接对象。
     *
     * @param href 链接地址
     * @param rel 关系名称
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Link {

        private final String href;
        private final String rel;

        /**
         * The factories use the rel values clear, end and steps, each with an href under the job's
         * own href.
         */
        public Link(String href, String rel) {
            this.href = href;
            this.rel = rel;
        }

        public String getHref() {
            return href;
        }

        public String getRel() {
            return rel;
        }
    }
}
