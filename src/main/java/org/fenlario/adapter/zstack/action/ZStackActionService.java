package org.fenlario.adapter.zstack.action;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.fenlario.adapter.zstack.ZStackApiRetryExecutor;
import org.fenlario.adapter.zstack.ApiErrorFormatter;
import org.fenlario.adapter.zstack.platform.PlatformKind;
import org.fenlario.adapter.zstack.runtime.ZStackRuntimeZsConfig;
import org.fenlario.sdk.cloud.AddImageAction;
import org.fenlario.sdk.cloud.AddImageResult;
import org.fenlario.sdk.cloud.ApiResult;
import org.fenlario.sdk.cloud.AttachDataVolumeToVmAction;
import org.fenlario.sdk.cloud.AttachIsoToVmInstanceAction;
import org.fenlario.sdk.cloud.AttachL3NetworkToVmAction;
import org.fenlario.sdk.cloud.AttachL3NetworkToVmResult;
import org.fenlario.sdk.cloud.AttachTagToResourcesAction;
import org.fenlario.sdk.cloud.ChangePrimaryStorageStateAction;
import org.fenlario.sdk.cloud.CreateDataVolumeAction;
import org.fenlario.sdk.cloud.CreateDataVolumeFromVolumeSnapshotAction;
import org.fenlario.sdk.cloud.CreateDataVolumeFromVolumeSnapshotResult;
import org.fenlario.sdk.cloud.CreateDataVolumeFromVolumeTemplateAction;
import org.fenlario.sdk.cloud.CreateDataVolumeFromVolumeTemplateResult;
import org.fenlario.sdk.cloud.CreateDataVolumeResult;
import org.fenlario.sdk.cloud.CreateSystemTagAction;
import org.fenlario.sdk.cloud.CreateTagAction;
import org.fenlario.sdk.cloud.CreateTagResult;
import org.fenlario.sdk.cloud.CreateVmInstanceAction;
import org.fenlario.sdk.cloud.CreateVmInstanceResult;
import org.fenlario.sdk.cloud.CreateVolumeSnapshotAction;
import org.fenlario.sdk.cloud.CreateVolumeSnapshotResult;
import org.fenlario.sdk.cloud.DeleteDataVolumeAction;
import org.fenlario.sdk.cloud.DeleteImageAction;
import org.fenlario.sdk.cloud.DeleteTagAction;
import org.fenlario.sdk.cloud.DeleteVmInstanceHaLevelAction;
import org.fenlario.sdk.cloud.DeleteVolumeSnapshotAction;
import org.fenlario.sdk.cloud.DestroyVmInstanceAction;
import org.fenlario.sdk.cloud.DetachDataVolumeFromVmAction;
import org.fenlario.sdk.cloud.DetachL3NetworkFromVmAction;
import org.fenlario.sdk.cloud.ExportNbdVolumesAction;
import org.fenlario.sdk.cloud.ExportNbdVolumesResult;
import org.fenlario.sdk.cloud.ExpungeDataVolumeAction;
import org.fenlario.sdk.cloud.ExpungeImageAction;
import org.fenlario.sdk.cloud.ExpungeVmInstanceAction;
import org.fenlario.sdk.cloud.GetUploadImageJobDetailsAction;
import org.fenlario.sdk.cloud.GetUploadImageJobDetailsResult;
import org.fenlario.sdk.cloud.ImageInventory;
import org.fenlario.sdk.cloud.LocalStorageMigrateVolumeAction;
import org.fenlario.sdk.cloud.QueryImageAction;
import org.fenlario.sdk.cloud.QueryImageResult;
import org.fenlario.sdk.cloud.ReconnectPrimaryStorageAction;
import org.fenlario.sdk.cloud.SetVmBootVolumeAction;
import org.fenlario.sdk.cloud.SetVmMonitorNumberAction;
import org.fenlario.sdk.cloud.StartVmInstanceAction;
import org.fenlario.sdk.cloud.StopVmInstanceAction;
import org.fenlario.sdk.cloud.TagPatternInventory;
import org.fenlario.sdk.cloud.TagPatternType;
import org.fenlario.sdk.cloud.UnexportNbdVolumesAction;
import org.fenlario.sdk.cloud.UpdateImageAction;
import org.fenlario.sdk.cloud.VmInstanceInventory;
import org.fenlario.sdk.cloud.VmNicInventory;

/**
 * Spring bean that wraps each backend action behind one method. Each public method reads the
 * platform kind on every call. PlatformKind.ZSV goes through org.fenlario.sdk.zsv actions with the
 * secondary config; any other kind goes through the cloud SDK with the primary config. All calls
 * run through apiRetryExecutor. A non-null ApiResult.error becomes a RuntimeException carrying the
 * formatted error, except where a method below says otherwise.
 */
@Component
public class ZStackActionService {
    private static final Logger log = LoggerFactory.getLogger(ZStackActionService.class);
    /**
     * One mapper is shared by every instance and thread. It is used only to write the vmNicParams
     * JSON and to convert non-Map volume info objects, and neither use changes its configuration.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The driver type and queue count are sent only on the zsv NIC attach path, both as the
     * action's driverType field and inside its vmNicParams JSON. The cloud path leaves both out.
     */
    private static final String defaultDriverType = "virtio";
    private static final int defaultMultiQueueNum = 1;
    private static final int maxUploadPollAttempts = 30; // 轮询上传任务详情的最大尝试次数。
    private static final long pollIntervalMillis = 1000L; // 轮询上传任务详情的间隔（毫秒）。

    /**
     * Source of the platform kind and of the two connection configs. It is queried on every call,
     * so if the kind it reports changes, the next method call follows the new value without this
     * bean being rebuilt.
     */
    private final ZStackRuntimeZsConfig runtimeConfig;
    /**
     * Every backend action in this class goes through this executor, so retry counts, delays and
     * their limits are set there, not here.
     */
    private final ZStackApiRetryExecutor apiRetryExecutor;

    /**
     * Constructor injection. Both collaborators are stored without null checks, so a missing one
     * only shows up on the first backend call.
     */
    public ZStackActionService(ZStackRuntimeZsConfig runtimeZsConfig, ZStackApiRetryExecutor apiRetryExecutor) {
        this.runtimeConfig = runtimeZsConfig;
        this.apiRetryExecutor = apiRetryExecutor;
    }

    /**
     * Reads the kind fresh from the runtime config instead of caching it, which is also how every
     * dispatcher below chooses its path.
     */
    public PlatformKind getPlatformKind() {
        return runtimeConfig.getPlatformKind();
    }

    // ============================================================
    //  Platform Tag APIs
    // ============================================================

    public TagPatternInventory createPlatformTag(String accountUuid, String name, String description, String color) {
        // accountUuid is used as the session id. It and the name must contain non-whitespace text,
        // and a failed check throws IllegalArgumentException before any backend call. The name is
        // trimmed once and used for both the tag's name and its value, so ' prod ' becomes 'prod'.
        if (!StringUtils.hasText(accountUuid)) {
            throw new IllegalArgumentException("accountUuid is required to create a platform tag");
        }
        if (!StringUtils.hasText(name)) {
            throw new IllegalArgumentException("tag name is required to create a platform tag");
        }
        // The name has already been checked, so the trim cannot fail. Description and color are
        // still passed untrimmed and are normalised inside each twin.
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            return createTagSecondary(accountUuid, name.trim(), description, color);
        }
        return createTagPrimary(accountUuid, name.trim(), description, color);
    }

    /**
     * Builds a simple tag whose value equals its name. A blank description falls back to the name
     * and a blank color is sent as null, so 'prod' with description '  ' is created with
     * description 'prod'. The action gets a 60 second timeout.
     */
    private TagPatternInventory createTagPrimary(String accountUuid, String name, String description, String color) {
        CreateTagAction action = new CreateTagAction();
        action.sessionId = accountUuid;
        action.name = name;
        action.value = name;
        action.description = StringUtils.hasText(description) ? description.trim() : name;
        action.color = StringUtils.hasText(color) ? color.trim() : null;
        action.type = "simple";
        action.timeout = 60000L;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("CreateTag [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend create tag failed: " + ApiErrorFormatter.format(res.error));
        }
        CreateTagResult result = res.getResult(CreateTagResult.class);
        // A successful call that carries no inventory is turned into an exception, so
        // createPlatformTag never returns null to its caller.
        if (result == null || result.getInventory() == null) {
            throw new RuntimeException("backend create tag returned no inventory");
        }
        return result.getInventory();
    }

    /**
     * Sends the same request as the cloud twin through zsv types. The zsv inventory is then
     * converted, so callers receive the cloud TagPatternInventory on both paths.
     */
    private TagPatternInventory createTagSecondary(String accountUuid, String name, String description, String color) {
        org.fenlario.sdk.zsv.CreateTagAction action = new org.fenlario.sdk.zsv.CreateTagAction();
        action.sessionId = accountUuid;
        action.name = name;
        action.value = name;
        action.description = StringUtils.hasText(description) ? description.trim() : name;
        action.color = StringUtils.hasText(color) ? color.trim() : null;
        action.type = "simple";
        action.timeout = 60000L;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("CreateTag [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend create tag failed: " + ApiErrorFormatter.format(res.error));
        }
        org.fenlario.sdk.zsv.CreateTagResult result = res.getResult(org.fenlario.sdk.zsv.CreateTagResult.class);
        if (result == null || result.getInventory() == null) {
            throw new RuntimeException("backend create tag returned no inventory");
        }
        return this.toCloudTagPattern(result.getInventory());
    }

    /**
     * Copies the fields one by one. The type enum is matched by constant name, so a zsv type whose
     * name has no cloud counterpart makes valueOf throw IllegalArgumentException. A null type
     * leaves the cloud type unset.
     */
    private TagPatternInventory toCloudTagPattern(org.fenlario.sdk.zsv.TagPatternInventory zsv) {
        TagPatternInventory cloud = new TagPatternInventory();
        cloud.setUuid(zsv.getUuid());
        cloud.setName(zsv.getName());
        cloud.setValue(zsv.getValue());
        cloud.setDescription(zsv.getDescription());
        cloud.setColor(zsv.getColor());
        if (zsv.getType() != null) {
            cloud.setType(TagPatternType.valueOf(zsv.getType().name()));
        }
        cloud.setCreateDate(zsv.getCreateDate());
        cloud.setLastOpDate(zsv.getLastOpDate());
        return cloud;
    }

    public void attachTagToResources(String accountUuid, String tagUuid, List<String> resourceUuids) {
        if (!StringUtils.hasText(accountUuid)) {
            throw new IllegalArgumentException("accountUuid is required to attach a platform tag");
        }
        if (!StringUtils.hasText(tagUuid)) {
            throw new IllegalArgumentException("tagUuid is required to attach a platform tag");
        }
        if (resourceUuids == null || resourceUuids.isEmpty()) {
            throw new IllegalArgumentException("resourceUuids are required to attach a platform tag");
        }
        // Null and whitespace-only entries are dropped and the rest are trimmed, so [' r1 ', '',
        // null] becomes ['r1']. A list that is non-empty but holds only blank entries is rejected
        // by the second check below.
        List<String> normalizedResourceUuids = resourceUuids.stream()
                .filter(StringUtils::hasText)
                .map(String::trim)
                .collect(Collectors.toList());
        if (normalizedResourceUuids.isEmpty()) {
            throw new IllegalArgumentException("resourceUuids are required to attach a platform tag");
        }
        // The request is logged with the normalised values before dispatch, so the log records
        // what is actually sent even when the call then fails.
        log.info("AttachTagToResources requested: platformKind={}, tagUuid='{}', resourceUuids={}",
                this.runtimeConfig.getPlatformKind(), tagUuid.trim(), normalizedResourceUuids);
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.attachTagSecondary(accountUuid, tagUuid.trim(), normalizedResourceUuids);
        } else {
            this.attachTagPrimary(accountUuid, tagUuid.trim(), normalizedResourceUuids);
        }
    }

    /**
     * The normalised list is assigned to the action as is. The success log names the tag and the
     * resources, so an operator can confirm which resources were tagged.
     */
    private void attachTagPrimary(String accountUuid, String tagUuid, List<String> resourceUuids) {
        AttachTagToResourcesAction action = new AttachTagToResourcesAction();
        action.sessionId = accountUuid;
        action.tagUuid = tagUuid;
        action.resourceUuids = resourceUuids;
        action.timeout = 60000L;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("AttachTagToResources [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend attach tag failed: " + ApiErrorFormatter.format(res.error));
        }
        log.info("AttachTagToResources [primary path] succeeded: tagUuid='{}', resourceUuids={}", tagUuid, resourceUuids);
    }

    private void attachTagSecondary(String accountUuid, String tagUuid, List<String> resourceUuids) {
        org.fenlario.sdk.zsv.AttachTagToResourcesAction action = new org.fenlario.sdk.zsv.AttachTagToResourcesAction();
        action.sessionId = accountUuid;
        action.tagUuid = tagUuid;
        action.resourceUuids = resourceUuids;
        action.timeout = 60000L;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("AttachTagToResources [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend attach tag failed: " + ApiErrorFormatter.format(res.error));
        }
        log.info("AttachTagToResources [secondary path] succeeded: tagUuid='{}', resourceUuids={}", tagUuid, resourceUuids);
    }

    public void deleteTag(String accountUuid, String tagUuid) {
        if (!StringUtils.hasText(accountUuid)) {
            throw new IllegalArgumentException("accountUuid is required to delete a platform tag");
        }
        if (!StringUtils.hasText(tagUuid)) {
            throw new IllegalArgumentException("tagUuid is required to delete a platform tag");
        }
        // A not-found answer is not tolerated here, unlike the snapshot delete, the volume expunge
        // and the image delete and expunge. Deleting a tag that is already gone therefore throws.
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.deleteTagSecondary(accountUuid, tagUuid.trim());
        } else {
            this.deleteTagPrimary(accountUuid, tagUuid.trim());
        }
    }

    private void deleteTagPrimary(String accountUuid, String tagUuid) {
        DeleteTagAction action = new DeleteTagAction();
        action.sessionId = accountUuid;
        action.uuid = tagUuid;
        action.timeout = 60000L;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("DeleteTag [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend delete tag failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    private void deleteTagSecondary(String accountUuid, String tagUuid) {
        org.fenlario.sdk.zsv.DeleteTagAction action = new org.fenlario.sdk.zsv.DeleteTagAction();
        action.sessionId = accountUuid;
        action.uuid = tagUuid;
        action.timeout = 60000L;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("DeleteTag [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend delete tag failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    /**
     * Normalises the SDK's untyped volumeInfos list into string-keyed maps. Map elements are
     * copied with their keys turned into strings, null keys dropped and insertion order kept. A
     * null or empty list throws, so an export that succeeds but describes no volumes is still
     * reported as a failure.
     */
    private static List<Map<String, Object>> toVolumeInfoMaps(List<?> volumeInfos) {
        if (volumeInfos == null || volumeInfos.isEmpty()) {
            throw new RuntimeException("ExportNbdVolumes returned no volumeInfos");
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : volumeInfos) {
            if (o instanceof Map) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (e.getKey() != null) {
                        row.put(e.getKey().toString(), e.getValue());
                    }
                }
                out.add(row);
            } else {
                // The anonymous TypeReference subclass keeps the generic Map<String, Object> type
                // at runtime. Jackson can therefore turn a non-Map element, such as a bean with
                // getters, into a string-keyed map of its properties.
                out.add(objectMapper.convertValue(o, new TypeReference<Map<String, Object>>() {
                }));
            }
        }
        return out;
    }

    /**
     * Start of the overload chain. Each shorter createVmInstance fills its missing arguments with
     * null and delegates, ending in the sixteen-argument version. There, null cpuNum, memorySize,
     * diskAOs, platform, guestOsType and architecture are not assigned to the action at all.
     */
    public VmInstanceInventory createVmInstance(String accountUuid, String name, String imageUuid,
                                                String instanceOfferingUuid, List<String> l3NetworkUuids,
                                                String clusterUuid, String strategy, List<String> systemTags) {
        return createVmInstance(accountUuid, name, imageUuid, instanceOfferingUuid, l3NetworkUuids, clusterUuid, strategy, systemTags, null);
    }

    public VmInstanceInventory createVmInstance(String accountUuid, String name, String imageUuid,
                                                String instanceOfferingUuid, List<String> l3NetworkUuids,
                                                String clusterUuid, String strategy, List<String> systemTags,
                                                String resourceUuid) {
        return createVmInstance(accountUuid, name, imageUuid, instanceOfferingUuid, l3NetworkUuids, clusterUuid, strategy, systemTags, resourceUuid, null, null, null);
    }

    public VmInstanceInventory createVmInstance(String accountUuid, String name, String imageUuid,
                                                String instanceOfferingUuid, List<String> l3NetworkUuids,
                                                String clusterUuid, String strategy, List<String> systemTags,
                                                String resourceUuid,
                                                Integer cpuNum, Long memorySize, List<?> diskAOs) {
        return createVmInstance(accountUuid, name, imageUuid, instanceOfferingUuid, l3NetworkUuids, clusterUuid, strategy, systemTags, resourceUuid, cpuNum, memorySize, diskAOs, null, null, null);
    }

    public VmInstanceInventory createVmInstance(String accountUuid, String name, String imageUuid,
                                                String instanceOfferingUuid, List<String> l3NetworkUuids,
                                                String clusterUuid, String strategy, List<String> systemTags,
                                                String resourceUuid,
                                                Integer cpuNum, Long memorySize, List<?> diskAOs,
                                                String platform, String guestOsType, String architecture) {
        return createVmInstance(accountUuid, name, imageUuid, instanceOfferingUuid, l3NetworkUuids, clusterUuid,
                strategy, systemTags, resourceUuid, cpuNum, memorySize, diskAOs, platform, guestOsType, architecture, null);
    }

    public VmInstanceInventory createVmInstance(String accountUuid, String name, String imageUuid,
                                                String instanceOfferingUuid, List<String> l3NetworkUuids,
                                                String clusterUuid, String strategy, List<String> systemTags,
                                                String resourceUuid,
                                                Integer cpuNum, Long memorySize, List<?> diskAOs,
                                                String platform, String guestOsType, String architecture,
                                                String hostUuid) {
        // Only the SDK is chosen here. The two twins handle the arguments differently: the cloud
        // twin also derives rootDiskSize from the boot disk, and the zsv twin does not.
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            return createVmInstanceSecondary(accountUuid, name, imageUuid, instanceOfferingUuid, l3NetworkUuids, clusterUuid, strategy, systemTags, resourceUuid, cpuNum, memorySize, diskAOs, platform, guestOsType, architecture, hostUuid);
        }
        return createVmInstancePrimary(accountUuid, name, imageUuid, instanceOfferingUuid, l3NetworkUuids, clusterUuid, strategy, systemTags, resourceUuid, cpuNum, memorySize, diskAOs, platform, guestOsType, architecture, hostUuid);
    }

    /**
     * Optional numeric and OS fields are assigned only when non-null, so otherwise the action
     * keeps whatever it already holds. hostUuid, resourceUuid and the lists are assigned even when
     * null. A missing result yields null rather than an exception.
     */
    private VmInstanceInventory createVmInstancePrimary(String accountUuid, String name, String imageUuid,
                                                        String instanceOfferingUuid, List<String> l3NetworkUuids,
                                                        String clusterUuid, String strategy, List<String> systemTags,
                                                        String resourceUuid,
                                                        Integer cpuNum, Long memorySize, List<?> diskAOs,
                                                        String platform, String guestOsType, String architecture,
                                                        String hostUuid) {
        CreateVmInstanceAction action = new CreateVmInstanceAction();
        action.sessionId = accountUuid;
        action.name = name;
        action.imageUuid = imageUuid;
        action.instanceOfferingUuid = instanceOfferingUuid;
        action.l3NetworkUuids = l3NetworkUuids;
        action.clusterUuid = clusterUuid;
        action.hostUuid = hostUuid;
        action.strategy = strategy;
        action.systemTags = systemTags;
        action.resourceUuid = resourceUuid;
        if (cpuNum != null) action.cpuNum = cpuNum;
        if (memorySize != null) action.memorySize = memorySize;
        if (diskAOs != null && !diskAOs.isEmpty()) {
            // The overridden list is computed once and used both as diskAOs and for the boot size
            // lookup, so a size given on the boot disk becomes rootDiskSize as well.
            List<?> resolvedDiskAOs = applyBootDiskOverrides(diskAOs, platform, guestOsType, architecture);
            action.diskAOs = resolvedDiskAOs;
            Long bootDiskSize = findBootDiskSize(resolvedDiskAOs);
            if (bootDiskSize != null) action.rootDiskSize = bootDiskSize;
        }
        if (platform != null) action.platform = platform;
        if (guestOsType != null) action.guestOsType = guestOsType;
        if (architecture != null) action.architecture = architecture;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            throw new RuntimeException("backend create VM failed: " + ApiErrorFormatter.format(res.error));
        }
        CreateVmInstanceResult result = res.getResult(CreateVmInstanceResult.class);
        return result != null ? result.getInventory() : null;
    }

    /**
     * Mirrors the cloud twin, except that rootDiskSize is never derived from the disks. An empty
     * result returns null before toCloudVmInstance would run.
     */
    private VmInstanceInventory createVmInstanceSecondary(String accountUuid, String name, String imageUuid,
                                                          String instanceOfferingUuid, List<String> l3NetworkUuids,
                                                          String clusterUuid, String strategy, List<String> systemTags,
                                                          String resourceUuid,
                                                          Integer cpuNum, Long memorySize, List<?> diskAOs,
                                                          String platform, String guestOsType, String architecture,
                                                          String hostUuid) {
        org.fenlario.sdk.zsv.CreateVmInstanceAction action = new org.fenlario.sdk.zsv.CreateVmInstanceAction();
        action.sessionId = accountUuid;
        action.name = name;
        action.imageUuid = imageUuid;
        action.instanceOfferingUuid = instanceOfferingUuid;
        action.l3NetworkUuids = l3NetworkUuids;
        action.clusterUuid = clusterUuid;
        action.hostUuid = hostUuid;
        action.strategy = strategy;
        action.systemTags = systemTags;
        action.resourceUuid = resourceUuid;
        if (cpuNum != null) action.cpuNum = cpuNum;
        if (memorySize != null) action.memorySize = memorySize;
        if (diskAOs != null && !diskAOs.isEmpty()) {
            action.diskAOs = applyBootDiskOverrides(diskAOs, platform, guestOsType, architecture);
        }
        if (platform != null) action.platform = platform;
        if (guestOsType != null) action.guestOsType = guestOsType;
        if (architecture != null) action.architecture = architecture;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            throw new RuntimeException("backend create VM failed: " + ApiErrorFormatter.format(res.error));
        }
        org.fenlario.sdk.zsv.CreateVmInstanceResult result = res.getResult(org.fenlario.sdk.zsv.CreateVmInstanceResult.class);
        if (result == null || result.getInventory() == null) return null;
        return this.toCloudVmInstance(result.getInventory());
    }

    /**
     * Returns a new list in which each Map disk entry is a fresh string-keyed copy, so the
     * caller's maps are never modified; non-Map entries pass through untouched. When the list is
     * empty, or all three OS values are null, the original list itself is returned.
     */
    private static List<?> applyBootDiskOverrides(List<?> diskAOs, String platform,
                                                   String guestOsType, String architecture) {
        if (diskAOs == null || diskAOs.isEmpty()) return diskAOs;
        if (platform == null && guestOsType == null && architecture == null) return diskAOs;
        // Sized to the input, so the result has one element per input element, in the same order.
        List<Object> resolved = new ArrayList<>(diskAOs.size());
        for (Object diskAO : diskAOs) {
            if (!(diskAO instanceof Map)) {
                resolved.add(diskAO);
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<Object, Object> original = (Map<Object, Object>) diskAO;
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<Object, Object> e : original.entrySet()) {
                if (e.getKey() != null) copy.put(String.valueOf(e.getKey()), e.getValue());
            }
            // Only entries whose boot value is Boolean.TRUE are filled, and a key already present
            // wins. With platform 'Linux' and a boot disk that already has platform 'Windows', the
            // copy keeps 'Windows' but still gains guestOsType and architecture if they were
            // given. A boot value of the string 'true' does not count.
            if (Boolean.TRUE.equals(copy.get("boot"))) {
                if (platform != null && !copy.containsKey("platform")) copy.put("platform", platform);
                if (guestOsType != null && !copy.containsKey("guestOsType")) copy.put("guestOsType", guestOsType);
                if (architecture != null && !copy.containsKey("architecture")) copy.put("architecture", architecture);
            }
            resolved.add(copy);
        }
        return resolved;
    }

    /**
     * Scans in order and returns the size of the first boot disk whose size is a Number, widened
     * to long. A boot disk with a String size is skipped and the scan goes on. For example,
     * [{boot:false,size:10},{boot:true,size:40}] gives 40, and no boot disk gives null.
     */
    private static Long findBootDiskSize(List<?> diskAOs) {
        if (diskAOs == null) return null;
        for (Object diskAO : diskAOs) {
            if (!(diskAO instanceof Map)) continue;
            Map<?, ?> m = (Map<?, ?>) diskAO;
            if (Boolean.TRUE.equals(m.get("boot"))) {
                Object size = m.get("size");
                if (size instanceof Number) return ((Number) size).longValue();
            }
        }
        return null;
    }

    /**
     * No argument checks run. A null vmUuid reaches the backend as is, and any rejection comes
     * back as the formatted error. The other VM lifecycle dispatchers below behave the same way.
     */
    public void startVm(String accountUuid, String vmUuid) {
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.startVmSecondary(accountUuid, vmUuid);
        } else {
            this.startVmPrimary(accountUuid, vmUuid);
        }
    }

    /**
     * No timeout is assigned to this action, unlike the tag, volume delete and storage calls,
     * which set 60 seconds.
     */
    private void startVmPrimary(String accountUuid, String vmUuid) {
        StartVmInstanceAction action = new StartVmInstanceAction();
        action.sessionId = accountUuid;
        action.uuid = vmUuid;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("StartVmInstance [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend start VM failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    /**
     * zsv counterpart with the same two fields and no timeout assigned.
     */
    private void startVmSecondary(String accountUuid, String vmUuid) {
        org.fenlario.sdk.zsv.StartVmInstanceAction action = new org.fenlario.sdk.zsv.StartVmInstanceAction();
        action.sessionId = accountUuid;
        action.uuid = vmUuid;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("StartVmInstance [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend start VM failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    /**
     * Only the session and the VM uuid are set on either twin. No other stop option is chosen in
     * this code.
     */
    public void stopVm(String accountUuid, String vmUuid) {
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.stopVmSecondary(accountUuid, vmUuid);
        } else {
            this.stopVmPrimary(accountUuid, vmUuid);
        }
    }

    private void stopVmPrimary(String accountUuid, String vmUuid) {
        StopVmInstanceAction action = new StopVmInstanceAction();
        action.sessionId = accountUuid;
        action.uuid = vmUuid;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("StopVmInstance [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend stop VM failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    private void stopVmSecondary(String accountUuid, String vmUuid) {
        org.fenlario.sdk.zsv.StopVmInstanceAction action = new org.fenlario.sdk.zsv.StopVmInstanceAction();
        action.sessionId = accountUuid;
        action.uuid = vmUuid;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("StopVmInstance [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend stop VM failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    /**
     * monitorNumber is an int passed on without checks, so zero or a negative value reaches the
     * backend, which decides whether to reject it.
     */
    public void setVmMonitorNumber(String accountUuid, String vmUuid, int monitorNumber) {
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.setVmMonitorNumberSecondary(accountUuid, vmUuid, monitorNumber);
            return;
        }
        this.setVmMonitorNumberPrimary(accountUuid, vmUuid, monitorNumber);
    }

    private void setVmMonitorNumberPrimary(String accountUuid, String vmUuid, int monitorNumber) {
        SetVmMonitorNumberAction action = new SetVmMonitorNumberAction();
        action.sessionId = accountUuid;
        action.uuid = vmUuid;
        action.monitorNumber = monitorNumber;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("SetVmMonitorNumberAction [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend set VM monitor number failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    private void setVmMonitorNumberSecondary(String accountUuid, String vmUuid, int monitorNumber) {
        org.fenlario.sdk.zsv.SetVmMonitorNumberAction action = new org.fenlario.sdk.zsv.SetVmMonitorNumberAction();
        action.sessionId = accountUuid;
        action.uuid = vmUuid;
        action.monitorNumber = monitorNumber;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("SetVmMonitorNumberAction [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend set VM monitor number failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    public void setVmBootVolume(String accountUuid, String vmUuid, String volumeUuid) {
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.setVmBootVolumeSecondary(accountUuid, vmUuid, volumeUuid);
        } else {
            this.setVmBootVolumePrimary(accountUuid, vmUuid, volumeUuid);
        }
    }

    private void setVmBootVolumePrimary(String accountUuid, String vmUuid, String volumeUuid) {
        SetVmBootVolumeAction action = new SetVmBootVolumeAction();
        action.sessionId = accountUuid;
        action.vmInstanceUuid = vmUuid;
        action.volumeUuid = volumeUuid;
        // A boot volume change gets a 120 second timeout, twice the 60 seconds used for the tag,
        // volume delete and storage calls.
        action.timeout = 120000L;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("SetVmBootVolume [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend set VM boot volume failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    private void setVmBootVolumeSecondary(String accountUuid, String vmUuid, String volumeUuid) {
        org.fenlario.sdk.zsv.SetVmBootVolumeAction action = new org.fenlario.sdk.zsv.SetVmBootVolumeAction();
        action.sessionId = accountUuid;
        action.vmInstanceUuid = vmUuid;
        action.volumeUuid = volumeUuid;
        action.timeout = 120000L;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("SetVmBootVolume [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend set VM boot volume failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    /**
     * Runs only the destroy action; expunging is a separate call. Neither call treats a not-found
     * answer as success.
     */
    public void destroyVm(String accountUuid, String vmUuid) {
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.destroyVmSecondary(accountUuid, vmUuid);
        } else {
            this.destroyVmPrimary(accountUuid, vmUuid);
        }
    }

    private void destroyVmPrimary(String accountUuid, String vmUuid) {
        DestroyVmInstanceAction action = new DestroyVmInstanceAction();
        action.sessionId = accountUuid;
        action.uuid = vmUuid;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("DestroyVmInstance [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend destroy VM failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    private void destroyVmSecondary(String accountUuid, String vmUuid) {
        org.fenlario.sdk.zsv.DestroyVmInstanceAction action = new org.fenlario.sdk.zsv.DestroyVmInstanceAction();
        action.sessionId = accountUuid;
        action.uuid = vmUuid;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("DestroyVmInstance [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend destroy VM failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    /**
     * Unlike expungeDataVolume and expungeImage, a not-found answer here is thrown rather than
     * skipped, so a caller repeating an expunge must handle the exception.
     */
    public void expungeVm(String accountUuid, String vmUuid) {
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.expungeVmSecondary(accountUuid, vmUuid);
        } else {
            this.expungeVmPrimary(accountUuid, vmUuid);
        }
    }

    private void expungeVmPrimary(String accountUuid, String vmUuid) {
        ExpungeVmInstanceAction action = new ExpungeVmInstanceAction();
        action.sessionId = accountUuid;
        action.uuid = vmUuid;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("ExpungeVmInstance [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend expunge VM failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    private void expungeVmSecondary(String accountUuid, String vmUuid) {
        org.fenlario.sdk.zsv.ExpungeVmInstanceAction action = new org.fenlario.sdk.zsv.ExpungeVmInstanceAction();
        action.sessionId = accountUuid;
        action.uuid = vmUuid;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("ExpungeVmInstance [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend expunge VM failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    /**
     * Convenience overload chain ending in attachL3NetworkStatic. Null static values mean this
     * code adds no static address settings for the NIC.
     */
    public VmNicInventory attachL3Network(String accountUuid, String vmInstanceUuid, String l3NetworkUuid) {
        return this.attachL3NetworkWithIp(accountUuid, vmInstanceUuid, l3NetworkUuid, null);
    }

    public VmNicInventory attachL3NetworkWithIp(String accountUuid, String vmInstanceUuid, String l3NetworkUuid, String staticIp) {
        return this.attachL3NetworkStatic(accountUuid, vmInstanceUuid, l3NetworkUuid, staticIp, null, null);
    }

    /**
     * Static IP, netmask and gateway are optional and independent. Any value without text is left
     * out of the tags and NIC parameters that the twins build.
     */
    public VmNicInventory attachL3NetworkStatic(String accountUuid, String vmInstanceUuid, String l3NetworkUuid, String staticIp, String staticNetmask, String staticGateway) {
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            return this.attachL3NetworkSecondary(accountUuid, vmInstanceUuid, l3NetworkUuid, staticIp, staticNetmask, staticGateway);
        }
        return this.attachL3NetworkPrimary(accountUuid, vmInstanceUuid, l3NetworkUuid, staticIp, staticNetmask, staticGateway);
    }

    /**
     * The cloud twin sends the static settings two ways: as staticIp plus the system tags from
     * buildNicTags, and inside the vmNicParams JSON without driver settings. It then picks the NIC
     * on the requested L3 network from the returned VM. It returns null when there is no inventory
     * or no matching NIC.
     */
    private VmNicInventory attachL3NetworkPrimary(String accountUuid, String vmInstanceUuid, String l3NetworkUuid, String staticIp, String staticNetmask, String staticGateway) {
        AttachL3NetworkToVmAction action = new AttachL3NetworkToVmAction();
        action.sessionId = accountUuid;
        action.vmInstanceUuid = vmInstanceUuid;
        action.l3NetworkUuid = l3NetworkUuid;
        action.staticIp = staticIp;
        action.systemTags = this.buildNicTags(l3NetworkUuid, staticIp, staticNetmask, staticGateway);
        action.vmNicParams = this.buildVmNicParamsDefault(l3NetworkUuid, staticIp, staticNetmask, staticGateway);
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("AttachL3NetworkToVm [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend attach L3 network failed: " + ApiErrorFormatter.format(res.error));
        }
        // The NIC is picked by L3 network uuid. If the VM has several NICs on that network, the
        // first match in the returned list is returned.
        AttachL3NetworkToVmResult result = res.getResult(AttachL3NetworkToVmResult.class);
        if (result != null && result.getInventory() != null) {
            return this.findNicByL3Network(result.getInventory().getVmNics(), l3NetworkUuid);
        }
        return null;
    }

    /**
     * The zsv twin sends an empty system tag list instead of static tags and relies on
     * vmNicParams, which here carries the virtio driver and a queue count of 1. Its failure log
     * includes the whole request, so a rejected parameter set can be read straight from the log.
     */
    private VmNicInventory attachL3NetworkSecondary(String accountUuid, String vmInstanceUuid, String l3NetworkUuid, String staticIp, String staticNetmask, String staticGateway) {
        org.fenlario.sdk.zsv.AttachL3NetworkToVmAction action = new org.fenlario.sdk.zsv.AttachL3NetworkToVmAction();
        action.sessionId = accountUuid;
        action.vmInstanceUuid = vmInstanceUuid;
        action.l3NetworkUuid = l3NetworkUuid;
        action.staticIp = staticIp;
        // driverType is set both as an action field and again inside vmNicParams through
        // buildVmNicParams.
        action.driverType = defaultDriverType;
        action.systemTags = Collections.emptyList();
        action.vmNicParams = this.buildVmNicParams(l3NetworkUuid, staticIp, staticNetmask, staticGateway, defaultDriverType, defaultMultiQueueNum);
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("AttachL3NetworkToVm [secondary path] failed: vm={}, l3={}, staticIp={}, driverType={}, vmNicParams={}, error={}",
                    vmInstanceUuid, l3NetworkUuid, staticIp, action.driverType, action.vmNicParams, ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend attach L3 network failed: " + ApiErrorFormatter.format(res.error));
        }
        org.fenlario.sdk.zsv.AttachL3NetworkToVmResult result = res.getResult(org.fenlario.sdk.zsv.AttachL3NetworkToVmResult.class);
        if (result == null || result.getInventory() == null) {
            return null;
        }
        List<?> nics = result.getInventory().getVmNics();
        if (nics == null) return null;
        // Each NIC is cast to the zsv type, and the first one on the requested L3 network is
        // copied into a cloud VmNicInventory with six fields. An element of another type raises
        // ClassCastException. l3NetworkUuid must be non-null, because equals is called on it.
        for (Object obj : nics) {
            org.fenlario.sdk.zsv.VmNicInventory zsv = (org.fenlario.sdk.zsv.VmNicInventory)obj;
            if (l3NetworkUuid.equals(zsv.getL3NetworkUuid())) {
                VmNicInventory cloud = new VmNicInventory();
                cloud.setUuid(zsv.getUuid());
                cloud.setVmInstanceUuid(zsv.getVmInstanceUuid());
                cloud.setL3NetworkUuid(zsv.getL3NetworkUuid());
                cloud.setIp(zsv.getIp());
                cloud.setMac(zsv.getMac());
                cloud.setDeviceId(zsv.getDeviceId());
                return cloud;
            }
        }
        return null;
    }

    /**
     * Cloud-path variant: passes null driver and queue values, so those two keys are omitted from
     * the JSON.
     */
    private String buildVmNicParamsDefault(String l3NetworkUuid, String staticIp, String staticNetmask, String staticGateway) {
        return this.buildVmNicParams(l3NetworkUuid, staticIp, staticNetmask, staticGateway, null, null);
    }

    private String buildVmNicParams(String l3NetworkUuid, String staticIp, String staticNetmask, String staticGateway, String driverType, Integer multiQueueNum) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("l3NetworkUuid", l3NetworkUuid);
        params.put("state", "enable");
        if (this.hasText(staticIp)) params.put("ip", staticIp.trim());
        if (this.hasText(staticNetmask)) params.put("netmask", staticNetmask.trim());
        if (this.hasText(staticGateway)) params.put("gateway", staticGateway.trim());
        if (this.hasText(driverType)) params.put("driverType", driverType.trim());
        if (multiQueueNum != null) params.put("multiQueueNum", multiQueueNum);
        // A serialisation failure is rethrown unchecked with its cause kept, so the attach fails
        // before any backend call.
        try {
            return objectMapper.writeValueAsString(params);
        } catch (Exception e) {
            throw new RuntimeException("Failed to build vmNicParams json", e);
        }
    }

    private List<String> buildNicTags(String l3NetworkUuid, String staticIp, String staticNetmask, String staticGateway) {
        if (!this.hasText(l3NetworkUuid)) {
            return null;
        }
        List<String> tags = new ArrayList<>(3);
        if (this.hasText(staticIp)) {
            tags.add(String.format("staticIp::%s::%s", l3NetworkUuid, this.normalizeIpForTag(staticIp)));
        }
        if (this.hasText(staticNetmask)) {
            tags.add(String.format("ipv4Netmask::%s::%s", l3NetworkUuid, staticNetmask.trim()));
        }
        if (this.hasText(staticGateway)) {
            tags.add(String.format("ipv4Gateway::%s::%s", l3NetworkUuid, this.normalizeIpForTag(staticGateway)));
        }
        return tags.isEmpty() ? null : tags;
    }

    /**
     * Trims the address. If it contains a colon, each '::' is replaced with '--', so 'fe80::1'
     * becomes 'fe80--1' and no longer contains the '::' sequence that the tag format uses between
     * its parts. Dotted IPv4 addresses come back trimmed but otherwise unchanged; null stays null.
     */
    private String normalizeIpForTag(String ip) {
        String value = ip == null ? null : ip.trim();
        if (!this.hasText(value)) {
            return value;
        }
        return value.contains(":") ? value.replace("::", "--") : value;
    }

    /**
     * Casts each element to VmNicInventory and returns the first one on the given L3 network. A
     * null list or no match gives null, and l3NetworkUuid must be non-null.
     */
    private VmNicInventory findNicByL3Network(List<?> nics, String l3NetworkUuid) {
        if (nics == null) return null;
        for (Object obj : nics) {
            VmNicInventory nic = (VmNicInventory)obj;
            if (l3NetworkUuid.equals(nic.getL3NetworkUuid())) {
                return nic;
            }
        }
        return null;
    }

    /**
     * Detach works by NIC uuid, not by L3 network uuid, so callers need the uuid from the
     * VmNicInventory returned when the network was attached.
     */
    public void detachL3Network(String accountUuid, String vmNicUuid) {
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.detachL3NetworkSecondary(accountUuid, vmNicUuid);
        } else {
            this.detachL3NetworkPrimary(accountUuid, vmNicUuid);
        }
    }

    private void detachL3NetworkPrimary(String accountUuid, String vmNicUuid) {
        DetachL3NetworkFromVmAction action = new DetachL3NetworkFromVmAction();
        action.sessionId = accountUuid;
        action.vmNicUuid = vmNicUuid;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("DetachL3NetworkFromVm [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend detach L3 network failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    private void detachL3NetworkSecondary(String accountUuid, String vmNicUuid) {
        org.fenlario.sdk.zsv.DetachL3NetworkFromVmAction action = new org.fenlario.sdk.zsv.DetachL3NetworkFromVmAction();
        action.sessionId = accountUuid;
        action.vmNicUuid = vmNicUuid;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("DetachL3NetworkFromVm [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend detach L3 network failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    /**
     * Shorter overload with no extra volume system tags. Only the local storage host tag is added,
     * and only when hostUuid has text.
     */
    public String createAndAttachDataVolume(String accountUuid, String imageUuid, String vmUuid,
                                            String name, String primaryStorageUuid, String hostUuid) {
        return createAndAttachDataVolume(accountUuid, imageUuid, vmUuid, name, primaryStorageUuid, hostUuid, null);
    }

    public String createAndAttachDataVolume(String accountUuid, String imageUuid, String vmUuid,
                                            String name, String primaryStorageUuid, String hostUuid,
                                            List<String> volumeSystemTags) {
        // Two backend steps in order: create the volume from the image template, then attach it
        // through attachDataVolume. If the attach throws, the volume already created is left in
        // place and its uuid is not returned to the caller.
        String volumeUuid;
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            volumeUuid = this.createDataVolumeFromTemplateSecondary(accountUuid, imageUuid, name, primaryStorageUuid, hostUuid, volumeSystemTags);
        } else {
            volumeUuid = this.createDataVolumeFromTemplatePrimary(accountUuid, imageUuid, name, primaryStorageUuid, hostUuid, volumeSystemTags);
        }
        // attachDataVolume reads the platform kind again, so each of the two steps follows the
        // kind current at the time of that step.
        this.attachDataVolume(accountUuid, volumeUuid, vmUuid);
        log.info("Created data volume {} from image {} and attached to VM {}", volumeUuid, imageUuid, vmUuid);
        return volumeUuid;
    }

    /**
     * diskSize is passed unchanged, in whatever unit the backend expects. When hostUuid is set, it
     * becomes a local storage system tag added after the caller's tags.
     */
    public String createEmptyDataVolume(String accountUuid,
                                        String name,
                                        long diskSize,
                                        String primaryStorageUuid,
                                        String hostUuid,
                                        List<String> volumeSystemTags) {
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            return this.createEmptyDataVolumeSecondary(accountUuid, name, diskSize, primaryStorageUuid, hostUuid, volumeSystemTags);
        }
        return this.createEmptyDataVolumePrimary(accountUuid, name, diskSize, primaryStorageUuid, hostUuid, volumeSystemTags);
    }

    /**
     * Returns the new snapshot's uuid. The twins throw when the result lacks an inventory or the
     * uuid is blank, so a returned value always has text.
     */
    public String createVolumeSnapshot(String accountUuid, String volumeUuid, String name, String description) {
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            return this.createVolumeSnapshotSecondary(accountUuid, volumeUuid, name, description);
        }
        return this.createVolumeSnapshotPrimary(accountUuid, volumeUuid, name, description);
    }

    /**
     * Unlike the template and empty-volume paths, volumeSystemTags reach the action as given, with
     * no trimming, no de-duplication and no host tag, and only when the list is non-empty.
     */
    public String createDataVolumeFromSnapshot(String accountUuid,
                                               String volumeSnapshotUuid,
                                               String name,
                                               String primaryStorageUuid,
                                               List<String> volumeSystemTags) {
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            return this.createDataVolumeFromSnapshotSecondary(accountUuid, volumeSnapshotUuid, name, primaryStorageUuid, volumeSystemTags);
        }
        return this.createDataVolumeFromSnapshotPrimary(accountUuid, volumeSnapshotUuid, name, primaryStorageUuid, volumeSystemTags);
    }

    /**
     * Used on its own and as the second step of createAndAttachDataVolume.
     */
    public void attachDataVolume(String accountUuid, String volumeUuid, String vmUuid) {
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.attachDataVolumeSecondary(accountUuid, volumeUuid, vmUuid);
        } else {
            this.attachDataVolumePrimary(accountUuid, volumeUuid, vmUuid);
        }
    }

    /**
     * Moves a volume between hosts on local storage. Only the session, volume and destination host
     * are set, with no timeout assigned.
     */
    public void migrateVolumeLocalStorage(String accountUuid, String volumeUuid, String destHostUuid) {
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.migrateVolumeLocalStorageSecondary(accountUuid, volumeUuid, destHostUuid);
        } else {
            this.migrateVolumeLocalStoragePrimary(accountUuid, volumeUuid, destHostUuid);
        }
    }

    /**
     * The merged tags replace the action's systemTags only when non-empty; otherwise the field
     * stays unset. Success requires an inventory, and its uuid is returned as read, without the
     * text check used by the snapshot and empty-volume paths.
     */
    private String createDataVolumeFromTemplatePrimary(String accountUuid, String imageUuid, String name,
                                                       String primaryStorageUuid, String hostUuid,
                                                       List<String> volumeSystemTags) {
        CreateDataVolumeFromVolumeTemplateAction action = new CreateDataVolumeFromVolumeTemplateAction();
        action.sessionId = accountUuid;
        action.imageUuid = imageUuid;
        action.name = name;
        action.primaryStorageUuid = primaryStorageUuid;
        List<String> mergedSystemTags = this.buildSystemTags(hostUuid, volumeSystemTags);
        if (!mergedSystemTags.isEmpty()) {
            action.systemTags = mergedSystemTags;
        }
        log.info("CreateDataVolumeFromVolumeTemplate (Cloud) request: imageUuid={}, name={}, primaryStorageUuid={}, hostUuid={}, systemTags={}",
                imageUuid, name, primaryStorageUuid, hostUuid, mergedSystemTags);
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("CreateDataVolumeFromVolumeTemplate (Cloud) failed: {} | req(imageUuid={},name={},primaryStorageUuid={},hostUuid={})",
                    ApiErrorFormatter.format(res.error), imageUuid, name, primaryStorageUuid, hostUuid);
            throw new RuntimeException("backend create data volume failed: " + ApiErrorFormatter.format(res.error));
        }
        CreateDataVolumeFromVolumeTemplateResult result = res.getResult(CreateDataVolumeFromVolumeTemplateResult.class);
        if (result == null || result.getInventory() == null) {
            throw new RuntimeException("backend create data volume returned null inventory");
        }
        return result.getInventory().getUuid();
    }

    /**
     * zsv twin with the same tag merging and result checks. It returns the inventory uuid
     * directly, so no type conversion is needed.
     */
    private String createDataVolumeFromTemplateSecondary(String accountUuid, String imageUuid, String name,
                                                         String primaryStorageUuid, String hostUuid,
                                                         List<String> volumeSystemTags) {
        org.fenlario.sdk.zsv.CreateDataVolumeFromVolumeTemplateAction action = new org.fenlario.sdk.zsv.CreateDataVolumeFromVolumeTemplateAction();
        action.sessionId = accountUuid;
        action.imageUuid = imageUuid;
        action.name = name;
        action.primaryStorageUuid = primaryStorageUuid;
        List<String> mergedSystemTags = this.buildSystemTags(hostUuid, volumeSystemTags);
        if (!mergedSystemTags.isEmpty()) {
            action.systemTags = mergedSystemTags;
        }
        log.info("CreateDataVolumeFromVolumeTemplate (ZSV) request: imageUuid={}, name={}, primaryStorageUuid={}, hostUuid={}, systemTags={}",
                imageUuid, name, primaryStorageUuid, hostUuid, mergedSystemTags);
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("CreateDataVolumeFromVolumeTemplate (ZSV) failed: {} | req(imageUuid={},name={},primaryStorageUuid={},hostUuid={})",
                    ApiErrorFormatter.format(res.error), imageUuid, name, primaryStorageUuid, hostUuid);
            throw new RuntimeException("backend create data volume failed: " + ApiErrorFormatter.format(res.error));
        }
        org.fenlario.sdk.zsv.CreateDataVolumeFromVolumeTemplateResult result = res.getResult(org.fenlario.sdk.zsv.CreateDataVolumeFromVolumeTemplateResult.class);
        if (result == null || result.getInventory() == null) {
            throw new RuntimeException("backend create data volume returned null inventory");
        }
        return result.getInventory().getUuid();
    }

    /**
     * Name and description go through unchanged, including null. The result is accepted only if it
     * has an inventory whose uuid has text.
     */
    private String createVolumeSnapshotPrimary(String accountUuid, String volumeUuid, String name, String description) {
        CreateVolumeSnapshotAction action = new CreateVolumeSnapshotAction();
        action.sessionId = accountUuid;
        action.volumeUuid = volumeUuid;
        action.name = name;
        action.description = description;
        log.info("CreateVolumeSnapshot [primary path] request: volumeUuid={}, name={}", volumeUuid, name);
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("CreateVolumeSnapshot [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend create volume snapshot failed: " + ApiErrorFormatter.format(res.error));
        }
        CreateVolumeSnapshotResult result = res.getResult(CreateVolumeSnapshotResult.class);
        if (result == null || result.getInventory() == null || !StringUtils.hasText(result.getInventory().getUuid())) {
            throw new RuntimeException("backend create volume snapshot returned null inventory");
        }
        return result.getInventory().getUuid();
    }

    private String createVolumeSnapshotSecondary(String accountUuid, String volumeUuid, String name, String description) {
        org.fenlario.sdk.zsv.CreateVolumeSnapshotAction action = new org.fenlario.sdk.zsv.CreateVolumeSnapshotAction();
        action.sessionId = accountUuid;
        action.volumeUuid = volumeUuid;
        action.name = name;
        action.description = description;
        log.info("CreateVolumeSnapshot [secondary path] request: volumeUuid={}, name={}", volumeUuid, name);
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("CreateVolumeSnapshot [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend create volume snapshot failed: " + ApiErrorFormatter.format(res.error));
        }
        org.fenlario.sdk.zsv.CreateVolumeSnapshotResult result = res.getResult(org.fenlario.sdk.zsv.CreateVolumeSnapshotResult.class);
        if (result == null || result.getInventory() == null || !StringUtils.hasText(result.getInventory().getUuid())) {
            throw new RuntimeException("backend create volume snapshot returned null inventory");
        }
        return result.getInventory().getUuid();
    }

    /**
     * Tags are set only for a non-empty list, and the same three-part result check as the snapshot
     * twins applies.
     */
    private String createDataVolumeFromSnapshotPrimary(String accountUuid,
                                                       String volumeSnapshotUuid,
                                                       String name,
                                                       String primaryStorageUuid,
                                                       List<String> volumeSystemTags) {
        CreateDataVolumeFromVolumeSnapshotAction action = new CreateDataVolumeFromVolumeSnapshotAction();
        action.sessionId = accountUuid;
        action.volumeSnapshotUuid = volumeSnapshotUuid;
        action.name = name;
        action.primaryStorageUuid = primaryStorageUuid;
        if (volumeSystemTags != null && !volumeSystemTags.isEmpty()) {
            action.systemTags = volumeSystemTags;
        }
        log.info("CreateDataVolumeFromVolumeSnapshot [primary path] request: snapshotUuid={}, name={}, primaryStorageUuid={}, systemTags={}",
                volumeSnapshotUuid, name, primaryStorageUuid, volumeSystemTags);
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("CreateDataVolumeFromVolumeSnapshot [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend create data volume from snapshot failed: " + ApiErrorFormatter.format(res.error));
        }
        CreateDataVolumeFromVolumeSnapshotResult result = res.getResult(CreateDataVolumeFromVolumeSnapshotResult.class);
        if (result == null || result.getInventory() == null || !StringUtils.hasText(result.getInventory().getUuid())) {
            throw new RuntimeException("backend create data volume from snapshot returned null inventory");
        }
        return result.getInventory().getUuid();
    }

    private String createDataVolumeFromSnapshotSecondary(String accountUuid,
                                                         String volumeSnapshotUuid,
                                                         String name,
                                                         String primaryStorageUuid,
                                                         List<String> volumeSystemTags) {
        org.fenlario.sdk.zsv.CreateDataVolumeFromVolumeSnapshotAction action = new org.fenlario.sdk.zsv.CreateDataVolumeFromVolumeSnapshotAction();
        action.sessionId = accountUuid;
        action.volumeSnapshotUuid = volumeSnapshotUuid;
        action.name = name;
        action.primaryStorageUuid = primaryStorageUuid;
        if (volumeSystemTags != null && !volumeSystemTags.isEmpty()) {
            action.systemTags = volumeSystemTags;
        }
        log.info("CreateDataVolumeFromVolumeSnapshot [secondary path] request: snapshotUuid={}, name={}, primaryStorageUuid={}, systemTags={}",
                volumeSnapshotUuid, name, primaryStorageUuid, volumeSystemTags);
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("CreateDataVolumeFromVolumeSnapshot [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend create data volume from snapshot failed: " + ApiErrorFormatter.format(res.error));
        }
        org.fenlario.sdk.zsv.CreateDataVolumeFromVolumeSnapshotResult result = res.getResult(org.fenlario.sdk.zsv.CreateDataVolumeFromVolumeSnapshotResult.class);
        if (result == null || result.getInventory() == null || !StringUtils.hasText(result.getInventory().getUuid())) {
            throw new RuntimeException("backend create data volume from snapshot returned null inventory");
        }
        return result.getInventory().getUuid();
    }

    private void attachDataVolumePrimary(String accountUuid, String volumeUuid, String vmUuid) {
        AttachDataVolumeToVmAction action = new AttachDataVolumeToVmAction();
        action.sessionId = accountUuid;
        action.volumeUuid = volumeUuid;
        action.vmInstanceUuid = vmUuid;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("AttachDataVolumeToVm [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend attach data volume failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    private void attachDataVolumeSecondary(String accountUuid, String volumeUuid, String vmUuid) {
        org.fenlario.sdk.zsv.AttachDataVolumeToVmAction action = new org.fenlario.sdk.zsv.AttachDataVolumeToVmAction();
        action.sessionId = accountUuid;
        action.volumeUuid = volumeUuid;
        action.vmInstanceUuid = vmUuid;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("AttachDataVolumeToVm [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend attach data volume failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    private void migrateVolumeLocalStoragePrimary(String accountUuid, String volumeUuid, String destHostUuid) {
        LocalStorageMigrateVolumeAction action = new LocalStorageMigrateVolumeAction();
        action.sessionId = accountUuid;
        action.volumeUuid = volumeUuid;
        action.destHostUuid = destHostUuid;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("LocalStorageMigrateVolume [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend localstorage migrate volume failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    private void migrateVolumeLocalStorageSecondary(String accountUuid, String volumeUuid, String destHostUuid) {
        org.fenlario.sdk.zsv.LocalStorageMigrateVolumeAction action = new org.fenlario.sdk.zsv.LocalStorageMigrateVolumeAction();
        action.sessionId = accountUuid;
        action.volumeUuid = volumeUuid;
        action.destHostUuid = destHostUuid;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("LocalStorageMigrateVolume [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend localstorage migrate volume failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    /**
     * Creates a blank volume of diskSize. With hostUuid 'h1' and tags [' t1 ', 't1'], the action
     * receives ['t1', 'localStorage::hostUuid::h1'].
     */
    private String createEmptyDataVolumePrimary(String accountUuid,
                                                String name,
                                                long diskSize,
                                                String primaryStorageUuid,
                                                String hostUuid,
                                                List<String> volumeSystemTags) {
        CreateDataVolumeAction action = new CreateDataVolumeAction();
        action.sessionId = accountUuid;
        action.name = name;
        action.diskSize = diskSize;
        action.primaryStorageUuid = primaryStorageUuid;
        List<String> mergedSystemTags = this.buildSystemTags(hostUuid, volumeSystemTags);
        if (!mergedSystemTags.isEmpty()) {
            action.systemTags = mergedSystemTags;
        }
        log.info("CreateDataVolume [primary path] request: name={}, diskSize={}, primaryStorageUuid={}, hostUuid={}, systemTags={}",
                name, diskSize, primaryStorageUuid, hostUuid, mergedSystemTags);
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("CreateDataVolume [primary path] failed: {} | req(name={},diskSize={},primaryStorageUuid={},hostUuid={})",
                    ApiErrorFormatter.format(res.error), name, diskSize, primaryStorageUuid, hostUuid);
            throw new RuntimeException("backend create empty data volume failed: " + ApiErrorFormatter.format(res.error));
        }
        CreateDataVolumeResult result = res.getResult(CreateDataVolumeResult.class);
        if (result == null || result.getInventory() == null || !StringUtils.hasText(result.getInventory().getUuid())) {
            throw new RuntimeException("backend create empty data volume returned null inventory");
        }
        return result.getInventory().getUuid();
    }

    private String createEmptyDataVolumeSecondary(String accountUuid,
                                                  String name,
                                                  long diskSize,
                                                  String primaryStorageUuid,
                                                  String hostUuid,
                                                  List<String> volumeSystemTags) {
        org.fenlario.sdk.zsv.CreateDataVolumeAction action = new org.fenlario.sdk.zsv.CreateDataVolumeAction();
        action.sessionId = accountUuid;
        action.name = name;
        action.diskSize = diskSize;
        action.primaryStorageUuid = primaryStorageUuid;
        List<String> mergedSystemTags = this.buildSystemTags(hostUuid, volumeSystemTags);
        if (!mergedSystemTags.isEmpty()) {
            action.systemTags = mergedSystemTags;
        }
        log.info("CreateDataVolume [secondary path] request: name={}, diskSize={}, primaryStorageUuid={}, hostUuid={}, systemTags={}",
                name, diskSize, primaryStorageUuid, hostUuid, mergedSystemTags);
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("CreateDataVolume [secondary path] failed: {} | req(name={},diskSize={},primaryStorageUuid={},hostUuid={})",
                    ApiErrorFormatter.format(res.error), name, diskSize, primaryStorageUuid, hostUuid);
            throw new RuntimeException("backend create empty data volume failed: " + ApiErrorFormatter.format(res.error));
        }
        org.fenlario.sdk.zsv.CreateDataVolumeResult result = res.getResult(org.fenlario.sdk.zsv.CreateDataVolumeResult.class);
        if (result == null || result.getInventory() == null || !StringUtils.hasText(result.getInventory().getUuid())) {
            throw new RuntimeException("backend create empty data volume returned null inventory");
        }
        return result.getInventory().getUuid();
    }

    /**
     * Detach identifies the volume through the action's uuid field and the VM through vmUuid, on
     * both twins.
     */
    public void detachDataVolume(String accountUuid, String volumeUuid, String vmUuid) {
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.detachDataVolumeSecondary(accountUuid, volumeUuid, vmUuid);
        } else {
            this.detachDataVolumePrimary(accountUuid, volumeUuid, vmUuid);
        }
    }

    private void detachDataVolumePrimary(String accountUuid, String volumeUuid, String vmUuid) {
        DetachDataVolumeFromVmAction action = new DetachDataVolumeFromVmAction();
        action.sessionId = accountUuid;
        action.uuid = volumeUuid;
        action.vmUuid = vmUuid;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("DetachDataVolumeFromVm [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend detach data volume failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    private void detachDataVolumeSecondary(String accountUuid, String volumeUuid, String vmUuid) {
        org.fenlario.sdk.zsv.DetachDataVolumeFromVmAction action = new org.fenlario.sdk.zsv.DetachDataVolumeFromVmAction();
        action.sessionId = accountUuid;
        action.uuid = volumeUuid;
        action.vmUuid = vmUuid;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("DetachDataVolumeFromVm [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend detach data volume failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    /**
     * Merges the caller's tags and an optional local storage tag into a new list, never null.
     * Caller tags are trimmed, blanks are dropped and duplicates are removed by trimmed value,
     * keeping first-seen order. The host tag is appended last unless already present. Example: ['
     * a ', 'a', null, ''] with host ' h1 ' gives ['a', 'localStorage::hostUuid::h1'].
     */
    private List<String> buildSystemTags(String hostUuid, List<String> volumeSystemTags) {
        List<String> merged = new ArrayList<>();
        if (volumeSystemTags != null) {
            for (String tag : volumeSystemTags) {
                // Each tag is trimmed before the duplicate check, so ' a ' and 'a' count as one
                // tag.
                if (tag != null && !tag.trim().isEmpty() && !merged.contains(tag.trim())) {
                    merged.add(tag.trim());
                }
            }
        }
        if (hostUuid != null && !hostUuid.trim().isEmpty()) {
            String localStorageTag = "localStorage::hostUuid::" + hostUuid.trim();
            if (!merged.contains(localStorageTag)) {
                merged.add(localStorageTag);
            }
        }
        return merged;
    }

    /**
     * Returns without a backend call and without an error when the tag, resource uuid or resource
     * type lacks text. Only the tag is trimmed; the uuid and type are sent as given.
     */
    public void createSystemTag(String accountUuid, String resourceUuid, String resourceType, String tag) {
        if (!StringUtils.hasText(tag) || !StringUtils.hasText(resourceUuid) || !StringUtils.hasText(resourceType)) {
            return;
        }
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.createSystemTagSecondary(accountUuid, resourceUuid, resourceType, tag.trim());
        } else {
            this.createSystemTagPrimary(accountUuid, resourceUuid, resourceType, tag.trim());
        }
    }

    private void createSystemTagPrimary(String accountUuid, String resourceUuid, String resourceType, String tag) {
        CreateSystemTagAction action = new CreateSystemTagAction();
        action.sessionId = accountUuid;
        action.resourceUuid = resourceUuid;
        action.resourceType = resourceType;
        action.tag = tag;
        action.timeout = 60000L;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("CreateSystemTag [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend create system tag failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    private void createSystemTagSecondary(String accountUuid, String resourceUuid, String resourceType, String tag) {
        org.fenlario.sdk.zsv.CreateSystemTagAction action = new org.fenlario.sdk.zsv.CreateSystemTagAction();
        action.sessionId = accountUuid;
        action.resourceUuid = resourceUuid;
        action.resourceType = resourceType;
        action.tag = tag;
        action.timeout = 60000L;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("CreateSystemTag [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend create system tag failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    /**
     * Delete uses deleteMode 'Enforcing' with a 60 second timeout on both twins. Unlike
     * expungeDataVolume, it throws on a not-found answer.
     */
    public void deleteDataVolume(String accountUuid, String volumeUuid) {
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.deleteDataVolumeSecondary(accountUuid, volumeUuid);
        } else {
            this.deleteDataVolumePrimary(accountUuid, volumeUuid);
        }
    }

    /**
     * A blank snapshot uuid returns at once with no backend call. A not-found answer from the
     * backend is logged and treated as done, so repeating the delete does not throw.
     */
    public void deleteVolumeSnapshot(String accountUuid, String volumeSnapshotUuid) {
        if (!StringUtils.hasText(volumeSnapshotUuid)) {
            return;
        }
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.deleteVolumeSnapshotSecondary(accountUuid, volumeSnapshotUuid);
        } else {
            this.deleteVolumeSnapshotPrimary(accountUuid, volumeSnapshotUuid);
        }
    }

    private void deleteVolumeSnapshotPrimary(String accountUuid, String volumeSnapshotUuid) {
        DeleteVolumeSnapshotAction action = new DeleteVolumeSnapshotAction();
        action.sessionId = accountUuid;
        action.uuid = volumeSnapshotUuid;
        // Fixed options, identical on both twins: scope 'single', direction 'auto', deleteMode
        // 'Enforcing' and a 60 second timeout.
        action.scope = "single";
        action.direction = "auto";
        action.deleteMode = "Enforcing";
        action.timeout = 60000L;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            // The not-found check looks at code, description and details together; isNotFoundError
            // does the matching.
            if (this.isNotFoundError(res.error.code, res.error.description, res.error.details)) {
                log.info("DeleteVolumeSnapshot [primary path] skipped - snapshot {} already gone", volumeSnapshotUuid);
                return;
            }
            log.error("DeleteVolumeSnapshot [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend delete volume snapshot failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    private void deleteVolumeSnapshotSecondary(String accountUuid, String volumeSnapshotUuid) {
        org.fenlario.sdk.zsv.DeleteVolumeSnapshotAction action = new org.fenlario.sdk.zsv.DeleteVolumeSnapshotAction();
        action.sessionId = accountUuid;
        action.uuid = volumeSnapshotUuid;
        action.scope = "single";
        action.direction = "auto";
        action.deleteMode = "Enforcing";
        action.timeout = 60000L;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            if (this.isNotFoundError(res.error.code, res.error.description, res.error.details)) {
                log.info("DeleteVolumeSnapshot [secondary path] skipped - snapshot {} already gone", volumeSnapshotUuid);
                return;
            }
            log.error("DeleteVolumeSnapshot [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend delete volume snapshot failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    private void deleteDataVolumePrimary(String accountUuid, String volumeUuid) {
        DeleteDataVolumeAction action = new DeleteDataVolumeAction();
        action.sessionId = accountUuid;
        action.uuid = volumeUuid;
        action.deleteMode = "Enforcing";
        action.timeout = 60000L;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("DeleteDataVolume [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend delete data volume failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    private void deleteDataVolumeSecondary(String accountUuid, String volumeUuid) {
        org.fenlario.sdk.zsv.DeleteDataVolumeAction action = new org.fenlario.sdk.zsv.DeleteDataVolumeAction();
        action.sessionId = accountUuid;
        action.uuid = volumeUuid;
        action.deleteMode = "Enforcing";
        action.timeout = 60000L;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("DeleteDataVolume [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend delete data volume failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    /**
     * Expunge treats not-found as already done on both twins and logs it at info, so a repeated
     * expunge returns normally.
     */
    public void expungeDataVolume(String accountUuid, String volumeUuid) {
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.expungeDataVolumeSecondary(accountUuid, volumeUuid);
        } else {
            this.expungeDataVolumePrimary(accountUuid, volumeUuid);
        }
    }

    private void expungeDataVolumePrimary(String accountUuid, String volumeUuid) {
        ExpungeDataVolumeAction action = new ExpungeDataVolumeAction();
        action.sessionId = accountUuid;
        action.uuid = volumeUuid;
        action.timeout = 60000L;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            if (this.isNotFoundError(res.error.code, res.error.description, res.error.details)) {
                log.info("ExpungeDataVolume [primary path] skipped — volume {} already gone", volumeUuid);
                return;
            }
            log.error("ExpungeDataVolume [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend expunge data volume failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    private void expungeDataVolumeSecondary(String accountUuid, String volumeUuid) {
        org.fenlario.sdk.zsv.ExpungeDataVolumeAction action = new org.fenlario.sdk.zsv.ExpungeDataVolumeAction();
        action.sessionId = accountUuid;
        action.uuid = volumeUuid;
        action.timeout = 60000L;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            if (this.isNotFoundError(res.error.code, res.error.description, res.error.details)) {
                log.info("ExpungeDataVolume [secondary path] skipped — volume {} already gone", volumeUuid);
                return;
            }
            log.error("ExpungeDataVolume [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend expunge data volume failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    /**
     * The volume list must be non-empty; an empty list throws here, while unexportNbdVolumes
     * returns quietly for the same input. The result is one string-keyed map per exported volume,
     * built by toVolumeInfoMaps.
     */
    public List<Map<String, Object>> exportNbdVolumes(String accountUuid, String vmInstanceUuid,
                                                      List<String> volumeUuids, boolean force) {
        if (volumeUuids == null || volumeUuids.isEmpty()) {
            throw new RuntimeException("exportNbdVolumes: volumeUuid32s is empty");
        }
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            return this.exportNbdVolumesSecondary(accountUuid, vmInstanceUuid, volumeUuids, force);
        }
        return this.exportNbdVolumesPrimary(accountUuid, vmInstanceUuid, volumeUuids, force);
    }

    private List<Map<String, Object>> exportNbdVolumesPrimary(String accountUuid, String vmInstanceUuid,
                                                              List<String> volumeUuids, boolean force) {
        ExportNbdVolumesAction action = new ExportNbdVolumesAction();
        action.sessionId = accountUuid;
        action.vmInstanceUuid = vmInstanceUuid;
        // The list is copied, so later changes to the caller's list do not reach the action.
        action.volumeUuids = new ArrayList<>(volumeUuids);
        action.force = force;
        log.info("ExportNbdVolumes [primary path] vm={} volumes={} force={}", vmInstanceUuid, volumeUuids.size(), force);
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("ExportNbdVolumes [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("ExportNbdVolumes failed: " + ApiErrorFormatter.format(res.error));
        }
        ExportNbdVolumesResult result = res.getResult(ExportNbdVolumesResult.class);
        // A missing result becomes null for toVolumeInfoMaps, which then throws.
        return toVolumeInfoMaps(result != null ? result.getVolumeInfos() : null);
    }

    private List<Map<String, Object>> exportNbdVolumesSecondary(String accountUuid, String vmInstanceUuid,
                                                                List<String> volumeUuids, boolean force) {
        org.fenlario.sdk.zsv.ExportNbdVolumesAction action = new org.fenlario.sdk.zsv.ExportNbdVolumesAction();
        action.sessionId = accountUuid;
        action.vmInstanceUuid = vmInstanceUuid;
        action.volumeUuids = new ArrayList<>(volumeUuids);
        action.force = force;
        log.info("ExportNbdVolumes [secondary path] vm={} volumes={} force={}", vmInstanceUuid, volumeUuids.size(), force);
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("ExportNbdVolumes [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("ExportNbdVolumes failed: " + ApiErrorFormatter.format(res.error));
        }
        org.fenlario.sdk.zsv.ExportNbdVolumesResult result = res.getResult(org.fenlario.sdk.zsv.ExportNbdVolumesResult.class);
        return toVolumeInfoMaps(result != null ? result.getVolumeInfos() : null);
    }

    /**
     * A null or empty volume list returns with no backend call.
     */
    public void unexportNbdVolumes(String accountUuid, String vmInstanceUuid, List<String> volumeUuids) {
        if (volumeUuids == null || volumeUuids.isEmpty()) {
            return;
        }
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.unexportNbdVolumesSecondary(accountUuid, vmInstanceUuid, volumeUuids);
        } else {
            this.unexportNbdVolumesPrimary(accountUuid, vmInstanceUuid, volumeUuids);
        }
    }

    private void unexportNbdVolumesPrimary(String accountUuid, String vmInstanceUuid, List<String> volumeUuids) {
        UnexportNbdVolumesAction action = new UnexportNbdVolumesAction();
        action.sessionId = accountUuid;
        action.vmInstanceUuid = vmInstanceUuid;
        action.volumeUuids = new ArrayList<>(volumeUuids);
        log.info("UnexportNbdVolumes [primary path] vm={} volumes={}", vmInstanceUuid, volumeUuids.size());
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("UnexportNbdVolumes [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("UnexportNbdVolumes failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    private void unexportNbdVolumesSecondary(String accountUuid, String vmInstanceUuid, List<String> volumeUuids) {
        org.fenlario.sdk.zsv.UnexportNbdVolumesAction action = new org.fenlario.sdk.zsv.UnexportNbdVolumesAction();
        action.sessionId = accountUuid;
        action.vmInstanceUuid = vmInstanceUuid;
        action.volumeUuids = new ArrayList<>(volumeUuids);
        log.info("UnexportNbdVolumes [secondary path] vm={} volumes={}", vmInstanceUuid, volumeUuids.size());
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("UnexportNbdVolumes [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("UnexportNbdVolumes failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    /**
     * All three string inputs must have text. The storage uuid and stateEvent are trimmed, while
     * accountUuid is used as given. The twins set force through setBooleanProperty rather than a
     * direct field write.
     */
    public void changePrimaryStorageState(String accountUuid, String primaryStorageUuid,
                                          String stateEvent, boolean force) {
        if (!StringUtils.hasText(accountUuid)) {
            throw new IllegalArgumentException("accountUuid is required to change primary storage state");
        }
        if (!StringUtils.hasText(primaryStorageUuid)) {
            throw new IllegalArgumentException("primaryStorageUuid is required to change primary storage state");
        }
        if (!StringUtils.hasText(stateEvent)) {
            throw new IllegalArgumentException("stateEvent is required to change primary storage state");
        }
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.changePrimaryStorageStateSecondary(accountUuid, primaryStorageUuid.trim(), stateEvent.trim(), force);
        } else {
            this.changePrimaryStorageStatePrimary(accountUuid, primaryStorageUuid.trim(), stateEvent.trim(), force);
        }
    }

    /**
     * Same argument rules as changePrimaryStorageState, without stateEvent.
     */
    public void reconnectPrimaryStorage(String accountUuid, String primaryStorageUuid) {
        if (!StringUtils.hasText(accountUuid)) {
            throw new IllegalArgumentException("accountUuid is required to reconnect primary storage");
        }
        if (!StringUtils.hasText(primaryStorageUuid)) {
            throw new IllegalArgumentException("primaryStorageUuid is required to reconnect primary storage");
        }
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.reconnectPrimaryStorageSecondary(accountUuid, primaryStorageUuid.trim());
        } else {
            this.reconnectPrimaryStoragePrimary(accountUuid, primaryStorageUuid.trim());
        }
    }

    private void changePrimaryStorageStatePrimary(String accountUuid, String primaryStorageUuid,
                                                  String stateEvent, boolean force) {
        ChangePrimaryStorageStateAction action = new ChangePrimaryStorageStateAction();
        action.sessionId = accountUuid;
        action.uuid = primaryStorageUuid;
        action.stateEvent = stateEvent;
        action.timeout = 60000L;
        // Because force is set by reflection, this code compiles whether or not the action has a
        // force member. If no setter or public field is found, the call goes ahead without the
        // flag.
        this.setBooleanProperty(action, "force", force);
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("ChangePrimaryStorageState [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("ChangePrimaryStorageState failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    private void changePrimaryStorageStateSecondary(String accountUuid, String primaryStorageUuid,
                                                    String stateEvent, boolean force) {
        org.fenlario.sdk.zsv.ChangePrimaryStorageStateAction action = new org.fenlario.sdk.zsv.ChangePrimaryStorageStateAction();
        action.sessionId = accountUuid;
        action.uuid = primaryStorageUuid;
        action.stateEvent = stateEvent;
        action.timeout = 60000L;
        this.setBooleanProperty(action, "force", force);
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("ChangePrimaryStorageState [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("ChangePrimaryStorageState failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    private void reconnectPrimaryStoragePrimary(String accountUuid, String primaryStorageUuid) {
        ReconnectPrimaryStorageAction action = new ReconnectPrimaryStorageAction();
        action.sessionId = accountUuid;
        action.uuid = primaryStorageUuid;
        action.timeout = 60000L;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("ReconnectPrimaryStorage [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("ReconnectPrimaryStorage failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    private void reconnectPrimaryStorageSecondary(String accountUuid, String primaryStorageUuid) {
        org.fenlario.sdk.zsv.ReconnectPrimaryStorageAction action = new org.fenlario.sdk.zsv.ReconnectPrimaryStorageAction();
        action.sessionId = accountUuid;
        action.uuid = primaryStorageUuid;
        action.timeout = 60000L;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("ReconnectPrimaryStorage [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("ReconnectPrimaryStorage failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    /**
     * Sets a boolean on an arbitrary object, trying setters first and then a public field. A null
     * target or a blank property name does nothing.
     */
    private void setBooleanProperty(Object target, String propertyName, boolean value) {
        if (target == null || !StringUtils.hasText(propertyName)) {
            return;
        }
        // Only the first letter is upper-cased, in Locale.ROOT so the result does not depend on
        // the default locale: 'force' gives 'setForce'.
        String suffix = propertyName.substring(0, 1).toUpperCase(Locale.ROOT) + propertyName.substring(1);
        if (this.invokeBooleanSetter(target, "set" + suffix, value)) {
            return;
        }
        this.setBooleanField(target, propertyName, value);
    }

    /**
     * Looks only at public methods, first setForce(boolean) and then setForce(Boolean), and
     * returns true once one of them has been invoked. A setter that exists but throws when invoked
     * makes this return false, and the field fallback then runs as well.
     */
    private boolean invokeBooleanSetter(Object target, String methodName, boolean value) {
        try {
            Method method = target.getClass().getMethod(methodName, boolean.class);
            method.invoke(target, value);
            return true;
        } catch (NoSuchMethodException ignored) {
            try {
                Method method = target.getClass().getMethod(methodName, Boolean.class);
                method.invoke(target, value);
                return true;
            } catch (Exception ignoredAgain) {
                return false;
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * getField sees only public fields, inherited ones included. Field.set with the boxed value
     * fills either a boolean or a Boolean field. Any failure is logged at debug and swallowed.
     */
    private void setBooleanField(Object target, String fieldName, boolean value) {
        try {
            Field field = target.getClass().getField(fieldName);
            field.set(target, value);
        } catch (Exception ignored) {
            // Some generated SDKs do not expose this property.
            log.debug("Action {} does not expose boolean property {}", target.getClass().getSimpleName(), fieldName);
        }
    }

    /**
     * Overload without system tags.
     */
    public ImageInventory addImage(String accountUuid, String name, String url,
                                   String format, String mediaType, String platform,
                                   List<String> backupStorageUuids) {
        return addImage(accountUuid, name, url, format, mediaType, platform, backupStorageUuids, null);
    }

    /**
     * Inputs are normalised before dispatch. The platform is mapped to one of five names; backup
     * storage uuids and system tags are trimmed with blanks dropped, and an empty result becomes
     * null, so those action fields stay null.
     */
    public ImageInventory addImage(String accountUuid, String name, String url,
                                   String format, String mediaType, String platform,
                                   List<String> backupStorageUuids, List<String> systemTags) {
        String resolvedPlatform = this.normalizePlatform(platform);
        List<String> resolvedBackupStorageUuids = this.cleanBackupStorageUuids(backupStorageUuids);
        List<String> resolvedSystemTags = this.cleanSystemTags(systemTags);
        // Checked after cleaning, so a list that held only blank entries also triggers the warning
        // and is sent as null. The call still goes ahead.
        if (resolvedBackupStorageUuids == null || resolvedBackupStorageUuids.isEmpty()) {
            log.warn("AddImage called without backupStorageUuids; letting ZStack auto-select backup storage. name={}, mediaType={}, platform={}",
                    name, mediaType, resolvedPlatform);
        }
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            return this.addImageSecondary(accountUuid, name, url, format, mediaType, resolvedPlatform, resolvedBackupStorageUuids, resolvedSystemTags);
        }
        return this.addImagePrimary(accountUuid, name, url, format, mediaType, resolvedPlatform, resolvedBackupStorageUuids, resolvedSystemTags);
    }

    /**
     * Inputs are not checked. The failure log repeats both uuids so the request can be matched.
     */
    public void attachIsoToVmInstance(String accountUuid, String vmUuid, String isoUuid) {
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.attachIsoToVmInstanceSecondary(accountUuid, vmUuid, isoUuid);
        } else {
            this.attachIsoToVmInstancePrimary(accountUuid, vmUuid, isoUuid);
        }
    }

    private void attachIsoToVmInstancePrimary(String accountUuid, String vmUuid, String isoUuid) {
        AttachIsoToVmInstanceAction action = new AttachIsoToVmInstanceAction();
        action.sessionId = accountUuid;
        action.vmInstanceUuid = vmUuid;
        action.isoUuid = isoUuid;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("AttachIsoToVmInstance [primary path] failed: {} | req(vmUuid={},isoUuid={})",
                    ApiErrorFormatter.format(res.error), vmUuid, isoUuid);
            throw new RuntimeException("backend attach iso failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    private void attachIsoToVmInstanceSecondary(String accountUuid, String vmUuid, String isoUuid) {
        org.fenlario.sdk.zsv.AttachIsoToVmInstanceAction action = new org.fenlario.sdk.zsv.AttachIsoToVmInstanceAction();
        action.sessionId = accountUuid;
        action.vmInstanceUuid = vmUuid;
        action.isoUuid = isoUuid;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("AttachIsoToVmInstance [secondary path] failed: {} | req(vmUuid={},isoUuid={})",
                    ApiErrorFormatter.format(res.error), vmUuid, isoUuid);
            throw new RuntimeException("backend attach iso failed: " + ApiErrorFormatter.format(res.error));
        }
    }

    /**
     * Case-insensitive mapping to the platform spellings sent to the backend; null, blank and any
     * unknown value all become 'Other'. Examples: ' windows ' gives 'Windows', 'WINDOWSVIRTIO'
     * gives 'WindowsVirtio', and 'freebsd' gives 'Other'.
     */
    private String normalizePlatform(String platform) {
        if (platform == null) {
            return "Other";
        }
        String trimmed = platform.trim();
        if (trimmed.isEmpty()) {
            return "Other";
        }
        String normalized = trimmed.toLowerCase(Locale.ROOT);
        switch (normalized) {
            case "linux": return "Linux";
            case "windows": return "Windows";
            case "windowsvirtio": return "WindowsVirtio";
            case "paravirtualization": return "Paravirtualization";
            case "other": return "Other";
            default: return "Other";
        }
    }

    /**
     * Returns null for null, empty or all-blank input. Otherwise it returns a new trimmed list
     * that keeps order and duplicates: [' b1 ', '', 'b1'] gives ['b1', 'b1'].
     */
    private List<String> cleanBackupStorageUuids(List<String> backupStorageUuids) {
        if (backupStorageUuids == null || backupStorageUuids.isEmpty()) {
            return null;
        }
        List<String> cleaned = backupStorageUuids.stream()
                .filter(s -> s != null && !s.trim().isEmpty())
                .map(String::trim)
                .collect(Collectors.toList());
        return cleaned.isEmpty() ? null : cleaned;
    }

    /**
     * Same rules as cleanBackupStorageUuids, applied to system tags.
     */
    private List<String> cleanSystemTags(List<String> systemTags) {
        if (systemTags == null || systemTags.isEmpty()) {
            return null;
        }
        List<String> cleaned = systemTags.stream()
                .filter(s -> s != null && !s.trim().isEmpty())
                .map(String::trim)
                .collect(Collectors.toList());
        return cleaned.isEmpty() ? null : cleaned;
    }

    /**
     * Returns the cloud inventory as received, or null when the result is missing. The image uuid
     * is not checked here.
     */
    private ImageInventory addImagePrimary(String accountUuid, String name, String url,
                                           String format, String mediaType, String platform,
                                           List<String> backupStorageUuids, List<String> systemTags) {
        AddImageAction action = new AddImageAction();
        action.sessionId = accountUuid;
        action.name = name;
        action.url = url;
        action.format = format;
        action.mediaType = mediaType;
        action.platform = platform;
        action.backupStorageUuids = backupStorageUuids;
        action.systemTags = systemTags;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.error("AddImage (Cloud) failed: {} | req(name={},url={},format={},mediaType={},platform={},backupStorageUuids={})",
                    ApiErrorFormatter.format(res.error), name, url, format, mediaType, platform, backupStorageUuids);
            throw new RuntimeException("backend add image failed: " + ApiErrorFormatter.format(res.error));
        }
        AddImageResult result = res.getResult(AddImageResult.class);
        return result != null ? result.getInventory() : null;
    }

    /**
     * The zsv inventory is reduced to a cloud ImageInventory in which only uuid, name and url are
     * copied.
     */
    private ImageInventory addImageSecondary(String accountUuid, String name, String url,
                                             String format, String mediaType, String platform,
                                             List<String> backupStorageUuids, List<String> systemTags) {
        org.fenlario.sdk.zsv.AddImageAction action = new org.fenlario.sdk.zsv.AddImageAction();
        action.sessionId = accountUuid;
        action.name = name;
        action.url = url;
        action.format = format;
        action.mediaType = mediaType;
        action.platform = platform;
        action.backupStorageUuids = backupStorageUuids;
        action.systemTags = systemTags;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("AddImage (ZSV) failed: {} | req(name={},url={},format={},mediaType={},platform={},backupStorageUuids={})",
                    ApiErrorFormatter.format(res.error), name, url, format, mediaType, platform, backupStorageUuids);
            throw new RuntimeException("backend add image failed: " + ApiErrorFormatter.format(res.error));
        }
        org.fenlario.sdk.zsv.AddImageResult result = res.getResult(org.fenlario.sdk.zsv.AddImageResult.class);
        // No inventory yields null instead of an exception, so addImage callers must handle null
        // on this path too.
        if (result == null || result.getInventory() == null) return null;
        org.fenlario.sdk.zsv.ImageInventory zsv = result.getInventory();
        ImageInventory cloud = new ImageInventory();
        cloud.setUuid(zsv.getUuid());
        cloud.setName(zsv.getName());
        cloud.setUrl(zsv.getUrl());
        return cloud;
    }

    /**
     * mediaType is passed on without checks. The twins log only on success; a failure shows up
     * only as the thrown exception.
     */
    public void updateImageMediaType(String accountUuid, String imageUuid, String mediaType) {
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.updateImageMediaTypeSecondary(accountUuid, imageUuid, mediaType);
        } else {
            this.updateImageMediaTypePrimary(accountUuid, imageUuid, mediaType);
        }
    }

    private void updateImageMediaTypePrimary(String accountUuid, String imageUuid, String mediaType) {
        UpdateImageAction action = new UpdateImageAction();
        action.sessionId = accountUuid;
        action.uuid = imageUuid;
        action.mediaType = mediaType;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            throw new RuntimeException("backend update image mediaType failed: " + ApiErrorFormatter.format(res.error));
        }
        log.info("Updated image {} mediaType to {}", imageUuid, mediaType);
    }

    private void updateImageMediaTypeSecondary(String accountUuid, String imageUuid, String mediaType) {
        org.fenlario.sdk.zsv.UpdateImageAction action = new org.fenlario.sdk.zsv.UpdateImageAction();
        action.sessionId = accountUuid;
        action.uuid = imageUuid;
        action.mediaType = mediaType;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            throw new RuntimeException("backend update image mediaType failed: " + ApiErrorFormatter.format(res.error));
        }
        log.info("Updated image {} mediaType to {}", imageUuid, mediaType);
    }

    /**
     * On both twins, a not-found answer is logged as a warning and ignored, so deleting an image
     * twice does not throw.
     */
    public void deleteImage(String accountUuid, String imageUuid) {
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.deleteImageSecondary(accountUuid, imageUuid);
        } else {
            this.deleteImagePrimary(accountUuid, imageUuid);
        }
    }

    private void deleteImagePrimary(String accountUuid, String imageUuid) {
        DeleteImageAction action = new DeleteImageAction();
        action.sessionId = accountUuid;
        action.uuid = imageUuid;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            // On a not-found answer the image is treated as gone: a warning with the code and
            // formatted error is logged and the method returns.
            if (this.isNotFoundError(res.error.code, res.error.description, res.error.details)) {
                log.warn("DeleteImage [primary path] ignored not-found image {}: code={}, desc={}",
                        imageUuid, res.error.code, ApiErrorFormatter.format(res.error));
                return;
            }
            log.error("DeleteImage [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend delete image failed: " + ApiErrorFormatter.format(res.error));
        }
        log.info("Deleted image [primary path]: {}", imageUuid);
    }

    private void deleteImageSecondary(String accountUuid, String imageUuid) {
        org.fenlario.sdk.zsv.DeleteImageAction action = new org.fenlario.sdk.zsv.DeleteImageAction();
        action.sessionId = accountUuid;
        action.uuid = imageUuid;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            if (this.isNotFoundError(res.error.code, res.error.description, res.error.details)) {
                log.warn("DeleteImage [secondary path] ignored not-found image {}: code={}, desc={}",
                        imageUuid, res.error.code, ApiErrorFormatter.format(res.error));
                return;
            }
            log.error("DeleteImage [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend delete image failed: " + ApiErrorFormatter.format(res.error));
        }
        log.info("Deleted image [secondary path]: {}", imageUuid);
    }

    /**
     * Expunge passes the image in the action's imageUuid field, whereas delete uses uuid.
     * Not-found is tolerated the same way.
     */
    public void expungeImage(String accountUuid, String imageUuid) {
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.expungeImageSecondary(accountUuid, imageUuid);
        } else {
            this.expungeImagePrimary(accountUuid, imageUuid);
        }
    }

    private void expungeImagePrimary(String accountUuid, String imageUuid) {
        ExpungeImageAction action = new ExpungeImageAction();
        action.sessionId = accountUuid;
        action.imageUuid = imageUuid;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            if (this.isNotFoundError(res.error.code, res.error.description, res.error.details)) {
                log.warn("ExpungeImage [primary path] ignored not-found image {}: code={}, desc={}",
                        imageUuid, res.error.code, ApiErrorFormatter.format(res.error));
                return;
            }
            log.error("ExpungeImage [primary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend expunge image failed: " + ApiErrorFormatter.format(res.error));
        }
        log.info("Expunged image [primary path]: {}", imageUuid);
    }

    private void expungeImageSecondary(String accountUuid, String imageUuid) {
        org.fenlario.sdk.zsv.ExpungeImageAction action = new org.fenlario.sdk.zsv.ExpungeImageAction();
        action.sessionId = accountUuid;
        action.imageUuid = imageUuid;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            if (this.isNotFoundError(res.error.code, res.error.description, res.error.details)) {
                log.warn("ExpungeImage [secondary path] ignored not-found image {}: code={}, desc={}",
                        imageUuid, res.error.code, ApiErrorFormatter.format(res.error));
                return;
            }
            log.error("ExpungeImage [secondary path] failed: {}", ApiErrorFormatter.format(res.error));
            throw new RuntimeException("backend expunge image failed: " + ApiErrorFormatter.format(res.error));
        }
        log.info("Expunged image [secondary path]: {}", imageUuid);
    }

    /**
     * Joins code, description and details, with null parts as empty strings, lowercases the result
     * in the root locale and searches for not-found phrases. Because 'not found' on its own is
     * enough, any error text containing it matches; for example, a description 'Volume Not Found'
     * returns true.
     */
    private boolean isNotFoundError(String code, String description, String details) {
        String merged = ((code == null ? "" : code) + " " + (description == null ? "" : description) + " " + (details == null ? "" : details))
                .toLowerCase(Locale.ROOT);
        return merged.contains("resource can not be found")
                || merged.contains("resource cannot be found")
                || merged.contains("resource not found")
                || merged.contains("not found");
    }

    /**
     * Calls a public no-argument getter by reflection. It returns null for a null target, a
     * missing method or any exception thrown, so one call can read the same property from cloud
     * and zsv objects, which share no type here.
     */
    private Object invokeGetter(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            // getMethod finds only public methods, so a non-public getter also leads to null.
            return target.getClass().getMethod(methodName).invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * String form of invokeGetter. A non-String value such as a number becomes its String.valueOf
     * text, and null stays null.
     */
    private String invokeStringGetter(Object target, String methodName) {
        Object value = invokeGetter(target, methodName);
        return value == null ? null : String.valueOf(value);
    }

    public ImageUploadResult uploadImage(String accountUuid, String name, String format, String mediaType,
                                         String platform, List<String> backupStorageUuids) {
        // The kind is read once here. The chosen helper returns either a cloud or a zsv inventory,
        // hence the Object type.
        Object inventory = (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV)
                ? this.addUploadImageSecondary(accountUuid, name, format, mediaType, platform, backupStorageUuids)
                : this.addUploadImagePrimary(accountUuid, name, format, mediaType, platform, backupStorageUuids);
        String imageUuid = invokeStringGetter(inventory, "getUuid");
        String installPath = getInstallPathFromInventory(inventory);
        if (!this.hasText(imageUuid)) {
            throw new RuntimeException("backend add image(upload://) returned no image uuid");
        }
        return new ImageUploadResult(imageUuid, installPath);
    }

    /**
     * Goes through the public addImage, which normalises the inputs and reads the platform kind
     * again before choosing its twin.
     */
    private ImageInventory addUploadImagePrimary(String accountUuid, String name, String format, String mediaType,
                                                 String platform, List<String> backupStorageUuids) {
        return this.addImage(accountUuid, name, "upload://", format, mediaType, platform, backupStorageUuids);
    }

    /**
     * Returns the raw zsv inventory, unlike addImageSecondary, which keeps only three fields, so
     * uploadImage can read backup storage refs from it by reflection. System tags are not sent,
     * and no warning is logged when backup storage is missing.
     */
    private org.fenlario.sdk.zsv.ImageInventory addUploadImageSecondary(String accountUuid, String name, String format,
                                                                        String mediaType, String platform,
                                                                        List<String> backupStorageUuids) {
        String resolvedPlatform = this.normalizePlatform(platform);
        List<String> resolvedBackupStorageUuids = this.cleanBackupStorageUuids(backupStorageUuids);
        org.fenlario.sdk.zsv.AddImageAction action = new org.fenlario.sdk.zsv.AddImageAction();
        action.sessionId = accountUuid;
        action.name = name;
        action.url = "upload://";
        action.format = format;
        action.mediaType = mediaType;
        action.platform = resolvedPlatform;
        action.backupStorageUuids = resolvedBackupStorageUuids;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.error("AddImage (ZSV upload) failed: {} | req(name={},format={},mediaType={},platform={},backupStorageUuids={})",
                    ApiErrorFormatter.format(res.error), name, format, mediaType, resolvedPlatform, resolvedBackupStorageUuids);
            throw new RuntimeException("backend add image(upload://) failed: " + ApiErrorFormatter.format(res.error));
        }
        org.fenlario.sdk.zsv.AddImageResult result = res.getResult(org.fenlario.sdk.zsv.AddImageResult.class);
        return result != null ? result.getInventory() : null;
    }

    /**
     * Prefers the install path of the first backup storage ref and falls back to the inventory's
     * own getInstallPath, both read by reflection. It returns null when neither getter exists or
     * returns text. If the first ref has no path, later refs are not checked.
     */
    private String getInstallPathFromInventory(Object inventory) {
        if (inventory == null) {
            return null;
        }
        Object refs = invokeGetter(inventory, "getBackupStorageRefs");
        // A missing getter, a non-list value or an empty ref list falls straight through to the
        // inventory-level getter.
        if (refs instanceof List && !((List<?>) refs).isEmpty()) {
            Object first = ((List<?>) refs).get(0);
            String installPath = invokeStringGetter(first, "getInstallPath");
            if (this.hasText(installPath)) {
                return installPath;
            }
        }
        return invokeStringGetter(inventory, "getInstallPath");
    }

    /**
     * Blocking variant of pollUploadUrl. It turns 'no URL after every attempt' into an exception
     * naming the key and the attempt limit.
     */
    public String awaitUploadUrl(String accountUuid, String uploadLookupKey) {
        String url = this.pollUploadUrl(accountUuid, uploadLookupKey);
        if (!this.hasText(url)) {
            throw new RuntimeException("No upload URL found for upload key " + uploadLookupKey + " after " + maxUploadPollAttempts + " retries");
        }
        return url;
    }

    /**
     * Public and does not throw on timeout; it returns null after the last attempt. Each attempt
     * fetches the upload job details, and both errors and empty details count as not ready.
     */
    public String pollUploadUrl(String accountUuid, String uploadLookupKey) {
        // There are 30 attempts, with a sleep only between them, so at most 29 sleeps of 1000 ms
        // run: about 29 seconds plus the time of 30 backend calls.
        for (int attempt = 0; attempt < maxUploadPollAttempts; ++attempt) {
            UploadJobUrl details = this.fetchUploadJobDetails(accountUuid, uploadLookupKey);
            if (details != null && this.hasText(details.getImageUploadUrl())) {
                log.info("Upload job URL for key {}: {}", uploadLookupKey, details.getImageUploadUrl());
                return details.getImageUploadUrl();
            }
            // Each miss is logged at info with its position, for example 'attempt=3/30'.
            log.info("Upload job details not ready for key {} attempt={}/{}", uploadLookupKey, attempt + 1, maxUploadPollAttempts);
            // There is no sleep after the final attempt, so no extra second is spent before
            // returning null.
            if (attempt < maxUploadPollAttempts - 1) {
                try {
                    Thread.sleep(pollIntervalMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("Interrupted while waiting for upload URL " + uploadLookupKey, e);
                }
            }
        }
        return null;
    }

    private UploadJobUrl fetchUploadJobDetails(String accountUuid, String uploadLookupKey) {
        // A blank key returns null with no backend call, so pollUploadUrl still runs all 30
        // attempts and their sleeps before giving up.
        if (!this.hasText(uploadLookupKey)) return null;
        return (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV)
                ? fetchUploadJobDetailsSecondary(accountUuid, uploadLookupKey)
                : fetchUploadJobDetailsPrimary(accountUuid, uploadLookupKey);
    }

    /**
     * The lookup key is sent as imageId. Backend errors are logged only at debug and return null,
     * which the poller treats as not ready rather than as failed.
     */
    private UploadJobUrl fetchUploadJobDetailsPrimary(String accountUuid, String uploadLookupKey) {
        GetUploadImageJobDetailsAction action = new GetUploadImageJobDetailsAction();
        action.sessionId = accountUuid;
        action.imageId = uploadLookupKey;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.debug("GetUploadImageJobDetails [primary path] failed for {}: {}", uploadLookupKey, ApiErrorFormatter.format(res.error));
            return null;
        }
        GetUploadImageJobDetailsResult result = res.getResult(GetUploadImageJobDetailsResult.class);
        return extractUploadJob(result);
    }

    private UploadJobUrl fetchUploadJobDetailsSecondary(String accountUuid, String uploadLookupKey) {
        org.fenlario.sdk.zsv.GetUploadImageJobDetailsAction action = new org.fenlario.sdk.zsv.GetUploadImageJobDetailsAction();
        action.sessionId = accountUuid;
        action.imageId = uploadLookupKey;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.debug("GetUploadImageJobDetails [secondary path] failed for {}: {}", uploadLookupKey, ApiErrorFormatter.format(res.error));
            return null;
        }
        org.fenlario.sdk.zsv.GetUploadImageJobDetailsResult result = res.getResult(org.fenlario.sdk.zsv.GetUploadImageJobDetailsResult.class);
        return extractUploadJob(result);
    }

    /**
     * Reads getExistingJobDetails by reflection from either SDK's result. A null result, a missing
     * getter or an empty list gives null.
     */
    private UploadJobUrl extractUploadJob(Object result) {
        Object existingJobDetails = invokeGetter(result, "getExistingJobDetails");
        if (!(existingJobDetails instanceof List) || ((List<?>) existingJobDetails).isEmpty()) {
            return null;
        }
        // Only the first job's details are used, even when several exist. The wrapper may hold a
        // null URL, which the poller also rejects.
        Object details = ((List<?>) existingJobDetails).get(0);
        return new UploadJobUrl(invokeStringGetter(details, "getImageUploadUrl"));
    }

    /**
     * Small holder, so that both SDK paths hand the poller one type.
     */
    private static final class UploadJobUrl {
        private final String imageUploadUrl;

        private UploadJobUrl(String imageUploadUrl) {
            this.imageUploadUrl = imageUploadUrl;
        }

        private String getImageUploadUrl() {
            return imageUploadUrl;
        }
    }

    /**
     * As built by uploadImage, imageUuid has text while installPath may be null.
     */
    public static final class ImageUploadResult {
        private final String imageUuid;
        private final String installPath;

        public ImageUploadResult(String imageUuid, String installPath) {
            this.imageUuid = imageUuid;
            this.installPath = installPath;
        }

        public String getImageUuid() {
            return imageUuid;
        }

        public String getInstallPath() {
            return installPath;
        }
    }

    /**
     * Polls every 2 seconds. Ready returns; Error or Deleted throws at once; anything else,
     * including null from a failed query, means keep waiting. With timeoutSeconds 60 the deadline
     * is now plus 60000 ms, which allows about 30 polls. Zero or a negative value throws the
     * timeout exception without a single poll.
     */
    public void waitForImageReady(String accountUuid, String imageUuid, int timeoutSeconds) {
        // The multiplication is done in long so large timeouts do not overflow int: 3000000
        // seconds is 3000000000 ms, above the int maximum.
        long deadline = System.currentTimeMillis() + (long) timeoutSeconds * 1000;
        int attempt = 0;
        // The clock is checked only before each poll, so the wait can run past the deadline by one
        // query plus up to 2 seconds of sleep.
        while (System.currentTimeMillis() < deadline) {
            attempt++;
            String status = this.queryImageStatus(accountUuid, imageUuid);
            // Status names are compared ignoring case, so 'READY' also ends the wait.
            if ("Ready".equalsIgnoreCase(status)) {
                log.info("Image {} is Ready (after {} poll(s))", imageUuid, attempt);
                return;
            }
            if ("Error".equalsIgnoreCase(status) || "Deleted".equalsIgnoreCase(status)) {
                throw new RuntimeException("Image " + imageUuid + " entered terminal status: " + status);
            }
            log.info("Waiting for image {} to become Ready, current status={}, attempt={}", imageUuid, status, attempt);
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("Interrupted while waiting for image " + imageUuid + " to become Ready", e);
            }
        }
        throw new RuntimeException("Image " + imageUuid + " did not become Ready within " + timeoutSeconds + "s");
    }

    /**
     * Returns the status text, or null when the query fails or finds no image.
     */
    private String queryImageStatus(String accountUuid, String imageUuid) {
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            return this.queryImageStatusSecondary(accountUuid, imageUuid);
        }
        return this.queryImageStatusPrimary(accountUuid, imageUuid);
    }

    /**
     * Queries by the single condition 'uuid=' plus the image uuid, with limit 1, and reads the
     * first inventory's status. Errors are logged at warn and become null rather than exceptions,
     * so a passing failure does not end waitForImageReady.
     */
    private String queryImageStatusPrimary(String accountUuid, String imageUuid) {
        QueryImageAction action = new QueryImageAction();
        action.sessionId = accountUuid;
        // The uuid is concatenated as given, so a null uuid produces the condition 'uuid=null'.
        action.conditions = Collections.singletonList("uuid=" + imageUuid);
        action.limit = 1;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.warn("QueryImage [primary path] failed for image={}: {}", imageUuid, ApiErrorFormatter.format(res.error));
            return null;
        }
        QueryImageResult result = res.getResult(QueryImageResult.class);
        if (result == null || result.getInventories() == null || result.getInventories().isEmpty()) {
            return null;
        }
        return result.getInventories().get(0).getStatus();
    }

    private String queryImageStatusSecondary(String accountUuid, String imageUuid) {
        org.fenlario.sdk.zsv.QueryImageAction action = new org.fenlario.sdk.zsv.QueryImageAction();
        action.sessionId = accountUuid;
        action.conditions = Collections.singletonList("uuid=" + imageUuid);
        action.limit = 1;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.warn("QueryImage [secondary path] failed for image={}: {}", imageUuid, ApiErrorFormatter.format(res.error));
            return null;
        }
        org.fenlario.sdk.zsv.QueryImageResult result = res.getResult(org.fenlario.sdk.zsv.QueryImageResult.class);
        if (result == null || result.getInventories() == null || result.getInventories().isEmpty()) {
            return null;
        }
        return result.getInventories().get(0).getStatus();
    }

    // Query image backup storage uuids
    public List<String> queryBackupStorageUuids(String accountUuid, String imageUuid) {
        // Does not throw on backend errors: a failed or empty query gives an empty list, which
        // callers cannot tell apart from an image with no backup storage.
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            return this.queryBackupStorageUuidsSecondary(accountUuid, imageUuid);
        }
        return this.queryBackupStorageUuidsPrimary(accountUuid, imageUuid);
    }

    /**
     * Same query as queryImageStatusPrimary. The first inventory goes to
     * extractBackupStorageUuids, and the empty list returned on failure is immutable.
     */
    private List<String> queryBackupStorageUuidsPrimary(String accountUuid, String imageUuid) {
        QueryImageAction action = new QueryImageAction();
        action.sessionId = accountUuid;
        action.conditions = Collections.singletonList("uuid=" + imageUuid);
        action.limit = 1;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.warn("QueryImage [primary path] failed while resolving backup storage refs: image={} error={}",
                    imageUuid, ApiErrorFormatter.format(res.error));
            return Collections.emptyList();
        }
        QueryImageResult result = res.getResult(QueryImageResult.class);
        if (result == null || result.getInventories() == null || result.getInventories().isEmpty()) {
            return Collections.emptyList();
        }
        return extractBackupStorageUuids(result.getInventories().get(0));
    }

    private List<String> queryBackupStorageUuidsSecondary(String accountUuid, String imageUuid) {
        org.fenlario.sdk.zsv.QueryImageAction action = new org.fenlario.sdk.zsv.QueryImageAction();
        action.sessionId = accountUuid;
        action.conditions = Collections.singletonList("uuid=" + imageUuid);
        action.limit = 1;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.warn("QueryImage [secondary path] failed while resolving backup storage refs: image={} error={}",
                    imageUuid, ApiErrorFormatter.format(res.error));
            return Collections.emptyList();
        }
        org.fenlario.sdk.zsv.QueryImageResult result = res.getResult(org.fenlario.sdk.zsv.QueryImageResult.class);
        if (result == null || result.getInventories() == null || result.getInventories().isEmpty()) {
            return Collections.emptyList();
        }
        return extractBackupStorageUuids(result.getInventories().get(0));
    }

    /**
     * Collects uuids from two sources into a LinkedHashMap used as an ordered set: first each
     * backup storage ref, then any direct getBackupStorageUuids list. Example: refs [bs1] and
     * direct [' bs1 ', 'bs2'] give ['bs1', 'bs2'].
     */
    private List<String> extractBackupStorageUuids(Object inventory) {
        if (inventory == null) {
            return Collections.emptyList();
        }
        LinkedHashMap<String, Boolean> uuids = new LinkedHashMap<>();

        // Refs are read by reflection because the inventory may come from either SDK. A missing
        // getter or a non-list value skips this source.
        Object refs = invokeGetter(inventory, "getBackupStorageRefs");
        if (refs instanceof List) {
            for (Object ref : (List<?>) refs) {
                String uuid = invokeStringGetter(ref, "getBackupStorageUuid");
                // A ref value is used as returned, without trimming. An empty string counts as
                // missing and triggers the getUuid fallback.
                if (uuid == null || uuid.isEmpty()) {
                    uuid = invokeStringGetter(ref, "getUuid");
                }
                if (uuid != null && !uuid.isEmpty()) {
                    uuids.put(uuid, Boolean.TRUE);
                }
            }
        }

        // The direct list may hold non-string values; each one is turned into text and trimmed
        // before use.
        Object direct = invokeGetter(inventory, "getBackupStorageUuids");
        if (direct instanceof List) {
            for (Object obj : (List<?>) direct) {
                if (obj == null) continue;
                String uuid = String.valueOf(obj).trim();
                if (!uuid.isEmpty()) {
                    uuids.put(uuid, Boolean.TRUE);
                }
            }
        }

        if (uuids.isEmpty()) {
            return Collections.emptyList();
        }
        // Returns a new mutable list when something was found; otherwise the shared immutable
        // empty list.
        return new ArrayList<>(uuids.keySet());
    }

    /**
     * True when the value contains a character other than those that String.trim removes. Used for
     * values where a null-safe whitespace check is needed.
     */
    private boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Copies the sixteen fields set below from the zsv VM into a new cloud object. Anything else
     * on the zsv inventory is not carried over.
     */
    private VmInstanceInventory toCloudVmInstance(org.fenlario.sdk.zsv.VmInstanceInventory zsv) {
        VmInstanceInventory cloud = new VmInstanceInventory();
        cloud.setUuid(zsv.getUuid());
        cloud.setName(zsv.getName());
        cloud.setDescription(zsv.getDescription());
        cloud.setState(zsv.getState());
        cloud.setClusterUuid(zsv.getClusterUuid());
        cloud.setZoneUuid(zsv.getZoneUuid());
        cloud.setHostUuid(zsv.getHostUuid());
        cloud.setImageUuid(zsv.getImageUuid());
        cloud.setInstanceOfferingUuid(zsv.getInstanceOfferingUuid());
        cloud.setCpuNum(zsv.getCpuNum());
        cloud.setMemorySize(zsv.getMemorySize());
        cloud.setPlatform(zsv.getPlatform());
        cloud.setType(zsv.getType());
        cloud.setHypervisorType(zsv.getHypervisorType());
        cloud.setDefaultL3NetworkUuid(zsv.getDefaultL3NetworkUuid());
        cloud.setArchitecture(zsv.getArchitecture());
        return cloud;
    }

    /**
     * Best effort: on either twin, a backend error is logged at warn and the method returns
     * normally, so callers continue even when the HA level could not be removed.
     */
    public void deleteVmHaLevel(String accountUuid, String vmUuid) {
        if (this.runtimeConfig.getPlatformKind() == PlatformKind.ZSV) {
            this.deleteVmHaLevelSecondary(accountUuid, vmUuid);
        } else {
            this.deleteVmHaLevelPrimary(accountUuid, vmUuid);
        }
    }

    private void deleteVmHaLevelPrimary(String accountUuid, String vmUuid) {
        DeleteVmInstanceHaLevelAction action = new DeleteVmInstanceHaLevelAction();
        action.sessionId = accountUuid;
        action.uuid = vmUuid;
        ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            log.warn("DeleteVmInstanceHaLevel [primary path] failed for VM {}: {}", vmUuid, ApiErrorFormatter.format(res.error));
        }
    }

    private void deleteVmHaLevelSecondary(String accountUuid, String vmUuid) {
        org.fenlario.sdk.zsv.DeleteVmInstanceHaLevelAction action = new org.fenlario.sdk.zsv.DeleteVmInstanceHaLevelAction();
        action.sessionId = accountUuid;
        action.uuid = vmUuid;
        org.fenlario.sdk.zsv.ApiResult res = this.apiRetryExecutor.execute(action, this.runtimeConfig.getSecondaryConfig());
        if (res.error != null) {
            log.warn("DeleteVmInstanceHaLevel [secondary path] failed for VM {}: {}", vmUuid, ApiErrorFormatter.format(res.error));
        }
    }
}
