/*
 * Builds the system tags for one new VM from a VmConfig and records, for each tag, the input it
 * came from. fromConfig first adds the tags derived from the config, then walks the backup
 * metadata's resources. Each backup tag is sorted into per-kind lists, and VM-level tags are kept
 * unless the config already covers them or they name an old resource. add is the single gate into
 * systemTags: a duplicate tag keeps its first position and its first source. The getters hand out
 * the plan's own collections, not copies.
 */
package org.fenlario.adapter.service.vm.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.fenlario.adapter.service.vm.VideoTypes;
import org.fenlario.adapter.utils.ovirt.OvfMetadata;
import org.springframework.util.StringUtils;

/**
 * The system tags a new VM is created with, in the forms the read side parses back: boot mode,
 * q35 machine type, secure boot, CPU mode and video type, then the VM-level tags of the backup
 * metadata that still apply. The backup's tags are also listed by resource kind for the restore
 * session.
 */
public final class SystemTagPlan {

    /**
     * Used three ways: to build the CPU mode tag, to strip a full tag passed as the requested
     * mode, and to spot backup VM tags that the config already covers.
     */
    static final String CPU_MODE_TAG_PREFIX = "resourceConfig::kvm::vm.cpuMode::";
    static final String SECURE_BOOT_TAG = "resourceConfig::vm::enable.uefi.secure.boot::true";
    private static final String BACKUP_SOURCE = "zstackBackupMetadata";
    /** A tag naming a resource of the backed-up environment (a network, a host) does not carry over. */
    private static final Pattern RESOURCE_UUID = Pattern.compile("[0-9a-fA-F]{32}");

    /**
     * Normalized mode, or null when none was requested or nothing remains after stripping the
     * prefix.
     */
    private String cpuMode;
    private final List<String> systemTags = new ArrayList<>();
    /**
     * Maps each tag to its source label: "biosType", "requestedCpuMode", "videoType" or the backup
     * label. Insertion order matches systemTags.
     */
    private final Map<String, String> systemTagSources = new LinkedHashMap<>();
    /**
     * Holds every backup tag that has text, of any resource kind. The same map object is also
     * placed in exactly one of the NIC, disk or other lists.
     */
    private final List<Map<String, String>> backupSystemTags = new ArrayList<>();
    private final List<Map<String, String>> backupNicSystemTags = new ArrayList<>();
    private final List<Map<String, String>> backupDiskSystemTags = new ArrayList<>();
    private final List<Map<String, String>> backupNonNicNonDiskSystemTags = new ArrayList<>();
    /**
     * The name/value splits made by configOf, one per entry of the matching NIC or disk list, in
     * the same order.
     */
    private final List<Map<String, String>> backupNicSystemTagConfigs = new ArrayList<>();
    private final List<Map<String, String>> backupDiskSystemTagConfigs = new ArrayList<>();
    /**
     * VM-level backup tags that were not added to systemTags.
     */
    private final List<String> skippedSystemTags = new ArrayList<>();

    private SystemTagPlan() {
    }

    public static SystemTagPlan fromConfig(VmConfig config) {
        SystemTagPlan plan = new SystemTagPlan();
        if (StringUtils.hasText(config.getBootModeTag())) {
            // Example: "UEFI" gives "bootMode::UEFI". The machine type and secure boot tags share
            // the "biosType" source because all three come from one bios type.
            plan.add("bootMode::" + config.getBootModeTag(), "biosType");
        }
        if (config.isVmMachineTypeQ35()) {
            plan.add("vmMachineType::q35", "biosType");
        }
        if (config.isSecureBootEnabled()) {
            plan.add(SECURE_BOOT_TAG, "biosType");
        }
        // Example: a requested "host_passthrough" yields the tag suffix "host-passthrough".
        plan.cpuMode = platformCpuMode(config.getRequestedCpuMode());
        if (plan.cpuMode != null) {
            plan.add(CPU_MODE_TAG_PREFIX + plan.cpuMode, "requestedCpuMode");
        }
        // Added without a condition, after the firmware and CPU tags.
        plan.add(VideoTypes.toVideoTypeTag(config.getVideoType()), "videoType");
        // Backup tags come last, so when the config and the backup yield the same tag, the
        // config's source is the one recorded.
        plan.addBackupTags(config.getBackupMetadata());
        return plan;
    }

    /**
     * oVirt's host_passthrough/host_model become host-passthrough/host-model; custom (the
     * cluster's CPU model) is the platform's none. A full cpuMode tag is accepted too.
     */
    private static String platformCpuMode(String requested) {
        if (!StringUtils.hasText(requested)) {
            return null;
        }
        String mode = requested.trim();
        // Example: "resourceConfig::kvm::vm.cpuMode::host_model" becomes "host_model", then
        // "host-model" below.
        if (mode.startsWith(CPU_MODE_TAG_PREFIX)) {
            mode = mode.substring(CPU_MODE_TAG_PREFIX.length()).trim();
        }
        // Locale.ROOT keeps the lowercasing independent of the JVM's default locale.
        mode = mode.toLowerCase(Locale.ROOT).replace('_', '-');
        if ("custom".equals(mode)) {
            return "none";
        }
        // A bare prefix with nothing after it ends up empty here, so no CPU mode tag is added.
        return mode.isEmpty() ? null : mode;
    }

    private void add(String tag, String source) {
        // Later duplicates change neither the tag's position nor its source.
        if (!systemTags.contains(tag)) {
            systemTags.add(tag);
            systemTagSources.put(tag, source);
        }
    }

    /** Resources as OvfMetadata.toMap gives them: {resourceUuid, resourceType, tags:[{uuid, type, tag}]}. */
    private void addBackupTags(OvfMetadata metadata) {
        // With null metadata or no "resources" list, every backup list stays empty.
        Object resources = metadata != null ? metadata.toMap().get("resources") : null;
        if (!(resources instanceof List)) {
            return;
        }
        for (Object resourceObject : (List<?>) resources) {
            // Each resource and tag element is expected to be a map, as toMap gives them. Any
            // other element type makes the cast throw.
            Map<?, ?> resource = (Map<?, ?>) resourceObject;
            String resourceType = text(resource.get("resourceType"));
            Object tags = resource.get("tags");
            // A resource without a tags list contributes nothing.
            for (Object tagObject : tags instanceof List ? (List<?>) tags : new ArrayList<>()) {
                Map<?, ?> tag = (Map<?, ?>) tagObject;
                String value = text(tag.get("tag"));
                // A tag with blank or missing text appears in no list at all.
                if (value == null) {
                    continue;
                }
                // resourceUuid, uuid and type may be null here; only "tag" is known to have text.
                Map<String, String> entry = new LinkedHashMap<>();
                entry.put("resourceUuid", text(resource.get("resourceUuid")));
                entry.put("resourceType", resourceType);
                entry.put("uuid", text(tag.get("uuid")));
                entry.put("type", text(tag.get("type")));
                entry.put("tag", value);
                backupSystemTags.add(entry);
                if ("VmNicVO".equals(resourceType)) {
                    backupNicSystemTags.add(entry);
                    backupNicSystemTagConfigs.add(configOf(entry));
                } else if ("VolumeVO".equals(resourceType)) {
                    backupDiskSystemTags.add(entry);
                    backupDiskSystemTagConfigs.add(configOf(entry));
                } else {
                    backupNonNicNonDiskSystemTags.add(entry);
                    // Only VM-level tags can reach systemTags. Tags of other kinds besides NICs
                    // and volumes are only listed.
                    if ("VmInstanceVO".equals(resourceType)) {
                        restoreVmTag(value);
                    }
                }
            }
        }
    }

    /** Tags this plan derives from the config, and tags naming old resources, are skipped. */
    private void restoreVmTag(String tag) {
        String lower = tag.toLowerCase(Locale.ROOT);
        // Boot mode and machine type prefixes are matched case-insensitively. The CPU mode and
        // video prefixes are matched exactly on the original text. The secure boot forms may
        // appear anywhere in the tag.
        boolean derived = lower.startsWith("bootmode::") || lower.startsWith("vmmachinetype::")
                || tag.startsWith(CPU_MODE_TAG_PREFIX) || tag.startsWith(VideoTypes.tagPrefix)
                || lower.contains("enable.uefi.secure.boot::") || lower.contains("secureboot::");
        // find() matches any run of 32 hex characters. Example:
        // "foo::0123456789abcdef0123456789abcdef" is skipped.
        if (derived || RESOURCE_UUID.matcher(tag).find()) {
            skippedSystemTags.add(tag);
        } else {
            // A tag that equals one already present is dropped by add and is not recorded as
            // skipped.
            add(tag, BACKUP_SOURCE);
        }
    }

    /** The tag's setting on its resource: name::value splits at the first "::". */
    private static Map<String, String> configOf(Map<String, String> entry) {
        String tag = entry.get("tag");
        // Example: "a::b::c" gives name "a" and value "b::c". A tag without "::" becomes the whole
        // name with a null value.
        int split = tag.indexOf("::");
        Map<String, String> config = new LinkedHashMap<>();
        config.put("resourceUuid", entry.get("resourceUuid"));
        config.put("name", split >= 0 ? tag.substring(0, split) : tag);
        config.put("value", split >= 0 ? tag.substring(split + 2) : null);
        return config;
    }

    private static String text(Object value) {
        // Returns the trimmed string form, or null for null or blank values.
        return value != null && StringUtils.hasText(value.toString()) ? value.toString().trim() : null;
    }

    public String getCpuMode() { return cpuMode; }
    public List<String> getSystemTags() { return systemTags; }
    public Map<String, String> getSystemTagSources() { return systemTagSources; }
    public List<Map<String, String>> getBackupSystemTags() { return backupSystemTags; }
    public List<Map<String, String>> getBackupNicSystemTags() { return backupNicSystemTags; }
    public List<Map<String, String>> getBackupDiskSystemTags() { return backupDiskSystemTags; }
    public List<Map<String, String>> getBackupNonNicNonDiskSystemTags() { return backupNonNicNonDiskSystemTags; }
    public List<Map<String, String>> getBackupNicSystemTagConfigs() { return backupNicSystemTagConfigs; }
    public List<Map<String, String>> getBackupDiskSystemTagConfigs() { return backupDiskSystemTagConfigs; }
    public List<String> getSkippedSystemTags() { return skippedSystemTags; }
}
