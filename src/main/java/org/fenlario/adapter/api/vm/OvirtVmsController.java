/*
 * Serves read-only views of VMs: a list for the caller's account, a single VM, and per-VM disk
 * attachments, NICs and devices reported by the guest. Every handler takes the current account
 * identifier from RequestContext and passes it, together with path ids and query options, to one
 * OvirtVmService method. It returns that method's DTO, which Spring renders as JSON or XML by
 * content negotiation.
 */
package org.fenlario.adapter.api.vm;

import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.fenlario.adapter.service.vm.OvirtVmService;
import org.fenlario.adapter.service.vm.dto.OvirtVmDtos;
import org.fenlario.adapter.utils.context.RequestContext;

/**
 * VM 列表 + 子资源只读端点。
 *
 * <ul>
 *   <li>{@code GET /ovirt-engine/api/vms} — 全局列表（search/max/follow）</li>
 *   <li>{@code GET /ovirt-engine/api/vms/{vmId}} — 单台 VM</li>
 *   <li>{@code GET /ovirt-engine/api/vms/{vmId}/diskattachments} — 磁盘挂载</li>
 *   <li>{@code GET /ovirt-engine/api/vms/{vmId}/diskattachments/{id}} — 单盘挂载</li>
 *   <li>{@code GET /ovirt-engine/api/vms/{vmId}/nics} — NIC</li>
 *   <li>{@code GET /ovirt-engine/api/vms/{vmId}/reporteddevices} — guest 上报设备</li>
 * </ul>
 */
@RestController
public class OvirtVmsController {

    /**
     * The only collaborator, injected through the constructor and shared by all handlers.
     */
    private final OvirtVmService vmService;

    public OvirtVmsController(OvirtVmService vmService) {
        this.vmService = vmService;
    }

    /**
     * Uses the same search/q merging as the scoped lists, but no parent id is passed to the
     * service.
     */
    @GetMapping(value = "/ovirt-engine/api/vms",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public OvirtVmDtos.VmListResponse listVms(
            @RequestParam(name = "search", required = false) String search,
            @RequestParam(name = "q", required = false) String query,
            @RequestParam(name = "max", required = false) Integer max,
            @RequestParam(name = "follow", required = false) String follow,
            @RequestParam(name = "case_sensitive", required = false) String caseSensitive) {
        // Worked case: ?search=&q=status=up gives "status=up", because an empty search has no
        // text.
        String effective = effectiveSearch(search, query);
        String accountUuid = RequestContext.currentAccountUuid();
        return vmService.listVms(accountUuid, effective, max, follow);
    }

    /**
     * Package-private, so other classes in this package can call it. It returns search when search
     * has non-whitespace text, and otherwise returns q unchanged, possibly null.
     */
    static String effectiveSearch(String search, String query) {
        return StringUtils.hasText(search) ? search : query;
    }

    @GetMapping(value = "/ovirt-engine/api/vms/{vmId}",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public OvirtVmDtos.Vm getVm(
            @PathVariable("vmId") String vmId,
            @RequestParam(name = "all_content", required = false, defaultValue = "false") String allContent,
            @RequestParam(name = "follow", required = false) String follow) {
        // all_content defaults to "false", and only a case-insensitive "true" turns it on, so
        // "TRUE" gives true while "1" or "yes" give false.
        boolean includeAllContent = "true".equalsIgnoreCase(allContent);
        String accountUuid = RequestContext.currentAccountUuid();
        return vmService.getVm(accountUuid, vmId, includeAllContent, follow);
    }

    @GetMapping(value = "/ovirt-engine/api/vms/{vmId}/diskattachments",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public OvirtVmDtos.DiskAttachmentListResponse listDiskAttachments(
            @PathVariable("vmId") String vmId) {
        String accountUuid = RequestContext.currentAccountUuid();
        return vmService.listDiskAttachments(accountUuid, vmId);
    }

    /**
     * The VM id and attachment id are both passed to the service, which resolves the attachment
     * within that VM.
     */
    @GetMapping(value = "/ovirt-engine/api/vms/{vmId}/diskattachments/{diskAttachmentId}",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public OvirtVmDtos.DiskAttachment getDiskAttachment(
            @PathVariable("vmId") String vmId,
            @PathVariable("diskAttachmentId") String diskAttachmentId) {
        String accountUuid = RequestContext.currentAccountUuid();
        return vmService.getDiskAttachment(accountUuid, vmId, diskAttachmentId);
    }

    /**
     * Takes no query options; only the VM id and the account are passed on.
     */
    @GetMapping(value = "/ovirt-engine/api/vms/{vmId}/nics",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public OvirtVmDtos.NicListResponse listNics(@PathVariable("vmId") String vmId) {
        String accountUuid = RequestContext.currentAccountUuid();
        return vmService.listNics(accountUuid, vmId);
    }

    /**
     * Like listNics, it forwards just the account and the VM id.
     */
    @GetMapping(value = "/ovirt-engine/api/vms/{vmId}/reporteddevices",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public OvirtVmDtos.ReportedDeviceListResponse listReportedDevices(@PathVariable("vmId") String vmId) {
        String accountUuid = RequestContext.currentAccountUuid();
        return vmService.listReportedDevices(accountUuid, vmId);
    }
}
