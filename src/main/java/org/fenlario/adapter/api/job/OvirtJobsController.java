/*
 * Lists jobs and fetches a single job by id through the job service, answering in JSON or XML.
 */
package org.fenlario.adapter.api.job;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.fenlario.adapter.service.job.OvirtJobService;
import org.fenlario.adapter.service.job.dto.OvirtJobDtos;

@RestController
public class OvirtJobsController {

    private final OvirtJobService ovirtJobService;

    public OvirtJobsController(OvirtJobService ovirtJobService) {
        this.ovirtJobService = ovirtJobService;
    }

    @GetMapping(value = "/ovirt-engine/api/jobs", produces = {
            MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE
    })
    public OvirtJobDtos.JobsListResponse listJobs(
            @RequestParam(name = "search", required = false) String search,
            @RequestParam(name = "max", required = false) Integer max) {
        // The search and max parameters are bound but not forwarded, and no account is passed, so
        // every call asks the service for the same list.
        return ovirtJobService.listJobs();
    }

    @GetMapping(value = "/ovirt-engine/api/jobs/{jobId}", produces = {
            MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE
    })
    public OvirtJobDtos.Job getJob(@PathVariable("jobId") String jobId) {
        // The id goes to the service as given, without the current account.
        return ovirtJobService.getJob(jobId);
    }
}
