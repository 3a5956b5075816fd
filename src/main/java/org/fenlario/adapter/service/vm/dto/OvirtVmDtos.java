/*
 * Defines the immutable JSON response shapes for virtual machine resources that are served under
 * "/ovirt-engine/api/" style paths. Callers build each object once through its constructor, and
 * Jackson serializes it through the getters. Most settings are emitted as quoted strings such as
 * "true", "false" or "0", and null fields are left out because every class is marked NON_NULL. A
 * Vm sits at the top and nests CPU, OS, BIOS, display and other settings, a
 * DiskAttachmentListResponse whose entries hold a Disk, and a NicListResponse whose Nic entries
 * hold ReportedDevices. Several constructors derive resource hrefs and their action and link lists
 * from an id or href passed in, so those arguments must be set before construction.
 */
package org.fenlario.adapter.service.vm.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.util.StringUtils;
import org.fenlario.adapter.service.tag.dto.OvirtTagDtos;

/**
 * A holder class that is never instantiated; it only groups the nested DTO types so callers write
 * OvirtVmDtos.Vm, OvirtVmDtos.Disk and so on.
 */
public final class OvirtVmDtos {
    /**
     * The private constructor keeps the grouping class itself from being created.
     */
    private OvirtVmDtos() {
    }

    /**
     * A reference to another resource made of its href, its id and an optional display name;
     * NON_NULL drops the name from JSON whenever it is null, and the same drop happens for href,
     * as with the quota references built with a null href.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class HrefId {
        private final String href;
        private final String id;
        private final String name;

        /**
         * The two-argument form leaves name null, so only href and id appear in the serialized
         * reference.
         */
        public HrefId(String href, String id) {
            this(href, id, null);
        }

        public HrefId(String href, String id, String name) {
            this.href = href;
            this.id = id;
            this.name = name;
        }

        public String getHref() {
            return href;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * A single hypermedia link pairing a target href with its rel name; Disk and Nic build these
     * by appending a suffix to their own href, and rel repeats that suffix.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Link {
        private final String href;
        private final String rel;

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

    /**
     * The CPU topology counts are carried as strings, so they serialize as quoted values rather
     * than JSON numbers; any count left null is omitted.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class CpuTopology {
        private final String cores;
        private final String sockets;
        private final String threads;

        public CpuTopology(String cores, String sockets, String threads) {
            this.cores = cores;
            this.sockets = sockets;
            this.threads = threads;
        }

        public String getCores() {
            return cores;
        }

        public String getSockets() {
            return sockets;
        }

        public String getThreads() {
            return threads;
        }
    }

    /**
     * CPU settings for a Vm: the architecture label plus an optional topology, which is omitted
     * from JSON when null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class VmCpu {
        private final String architecture;
        private final CpuTopology topology;

        public VmCpu(String architecture, CpuTopology topology) {
            // A null architecture falls back to "x86_64", so the architecture key is always
            // present; an empty string is kept as given.
            this.architecture = architecture != null ? architecture : "x86_64";
            this.topology = topology;
        }

        public String getArchitecture() {
            return architecture;
        }

        public CpuTopology getTopology() {
            return topology;
        }
    }

    /**
     * The boot device list, serialized under the key "device" as a JSON array of device names.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class BootDevices {
        @JsonProperty("device")
        private final List<String> device;

        public BootDevices(List<String> device) {
            // Only null triggers the default: null becomes the one-element list ["hd"], while an
            // empty list passed in is kept and serializes as [].
            this.device = device != null ? device : Collections.singletonList("hd");
        }

        @JsonProperty("device")
        public List<String> getDevice() {
            return device;
        }
    }

    /**
     * Wraps BootDevices so the JSON nests as boot.devices.device, the shape VmOs produces.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class OsBoot {
        private final BootDevices devices;

        public OsBoot(BootDevices devices) {
            this.devices = devices;
        }

        public BootDevices getDevices() {
            return devices;
        }
    }

    /**
     * OS settings for a Vm: the OS type supplied by the caller and a boot section that this class
     * fills in itself.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class VmOs {
        private final String type;
        private final OsBoot boot;

        public VmOs(String type) {
            this.type = type;
            // The boot order is not a constructor argument, so every VmOs boots from the single
            // device "hd" whatever the type is.
            this.boot = new OsBoot(new BootDevices(Collections.singletonList("hd")));
        }

        public String getType() {
            return type;
        }

        public OsBoot getBoot() {
            return boot;
        }
    }

    /**
     * Holds the action links of a resource under the JSON key "link"; Disk, Nic and Vm each pass
     * their own list.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Actions {
        @JsonProperty("link")
        private final List<Link> link;

        public Actions(List<Link> link) {
            // Null becomes an empty immutable list, which still serializes as "link": [] because
            // NON_NULL does not drop empty collections; a non-null list is kept as a read-only
            // view of the caller's list, so later changes to that list still show through.
            this.link = link == null ? Collections.<Link>emptyList() : Collections.unmodifiableList(link);
        }

        @JsonProperty("link")
        public List<Link> getLink() {
            return link;
        }
    }

    /**
     * Display settings for a Vm; only the protocol type comes from the caller, and every other
     * field is fixed by the constructor.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Display {
        private final String type;
        /**
         * Each snake_case name is given on both the field and its getter so the two map to the
         * same JSON key.
         */
        @JsonProperty("allow_override")
        private final String allowOverride;
        @JsonProperty("copy_paste_enabled")
        private final String copyPasteEnabled;
        @JsonProperty("disconnect_action")
        private final String disconnectAction;
        @JsonProperty("file_transfer_enabled")
        private final String fileTransferEnabled;
        private final String monitors;
        @JsonProperty("smartcard_enabled")
        private final String smartcardEnabled;

        /**
         * Vm always passes "vnc" here; the remaining six settings are constants and serialize as
         * strings, for example monitors is "1" rather than 1.
         */
        public Display(String type) {
            this.type = type;
            this.allowOverride = "false";
            this.copyPasteEnabled = "true";
            this.disconnectAction = "LOCK_SCREEN";
            this.fileTransferEnabled = "true";
            this.monitors = "1";
            this.smartcardEnabled = "false";
        }

        public String getType() {
            return type;
        }

        @JsonProperty("allow_override")
        public String getAllowOverride() {
            return allowOverride;
        }

        @JsonProperty("copy_paste_enabled")
        public String getCopyPasteEnabled() {
            return copyPasteEnabled;
        }

        @JsonProperty("disconnect_action")
        public String getDisconnectAction() {
            return disconnectAction;
        }

        @JsonProperty("file_transfer_enabled")
        public String getFileTransferEnabled() {
            return fileTransferEnabled;
        }

        public String getMonitors() {
            return monitors;
        }

        @JsonProperty("smartcard_enabled")
        public String getSmartcardEnabled() {
            return smartcardEnabled;
        }
    }

    /**
     * BIOS settings: the caller's BIOS type plus a boot menu section that is always present.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Bios {
        /**
         * The field initializer runs before the constructor body, so every Bios carries a
         * boot_menu whose enabled value is "false", whatever type is given.
         */
        @JsonProperty("boot_menu")
        private final BootMenu bootMenu = new BootMenu("false");
        private final String type;

        public Bios(String type) {
            this.type = type;
        }

        @JsonProperty("boot_menu")
        public BootMenu getBootMenu() {
            return bootMenu;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Boot menu toggle holding its enabled flag as a string; Bios is the only user shown, and it
     * always passes "false".
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class BootMenu {
        private final String enabled;

        public BootMenu(String enabled) {
            this.enabled = enabled;
        }

        public String getEnabled() {
            return enabled;
        }
    }

    /**
     * IO settings for a Vm; Vm always builds it with threads "1".
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Io {
        private final String threads;

        public Io(String threads) {
            this.threads = threads;
        }

        public String getThreads() {
            return threads;
        }
    }

    /**
     * Live migration settings; the no-argument constructor sets auto_converge, compressed and
     * encrypted all to "inherit", and nothing can change them afterwards.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Migration {
        @JsonProperty("auto_converge")
        private final String autoConverge;
        private final String compressed;
        private final String encrypted;

        public Migration() {
            this.autoConverge = "inherit";
            this.compressed = "inherit";
            this.encrypted = "inherit";
        }

        @JsonProperty("auto_converge")
        public String getAutoConverge() {
            return autoConverge;
        }

        public String getCompressed() {
            return compressed;
        }

        public String getEncrypted() {
            return encrypted;
        }
    }

    /**
     * USB toggle with a string flag; Vm always builds it with "false".
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Usb {
        private final String enabled;

        public Usb(String enabled) {
            this.enabled = enabled;
        }

        public String getEnabled() {
            return enabled;
        }
    }

    /**
     * One single sign-on method identified only by its id string.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class SsoMethod {
        private final String id;

        public SsoMethod(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * The list of SSO methods, serialized under the key "method" so the JSON reads
     * methods.method[].
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class SsoMethods {
        @JsonProperty("method")
        private final List<SsoMethod> method;

        public SsoMethods(List<SsoMethod> method) {
            this.method = method;
        }

        @JsonProperty("method")
        public List<SsoMethod> getMethod() {
            return method;
        }
    }

    /**
     * SSO settings whose method list is fixed at construction and cannot be supplied by callers.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Sso {
        private final SsoMethods methods;

        public Sso() {
            // Every Sso lists exactly one method, "guest_agent", giving the JSON
            // sso.methods.method[0].id.
            this.methods = new SsoMethods(Collections.singletonList(new SsoMethod("guest_agent")));
        }

        public SsoMethods getMethods() {
            return methods;
        }
    }

    /**
     * Serial console toggle; Vm always builds it with enabled "false".
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Console {
        private final String enabled;

        public Console(String enabled) {
            this.enabled = enabled;
        }

        public String getEnabled() {
            return enabled;
        }
    }

    /**
     * VirtIO-SCSI toggle; Vm always builds it with enabled "true", serialized under the key
     * "virtio_scsi".
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class VirtioScsi {
        private final String enabled;

        public VirtioScsi(String enabled) {
            this.enabled = enabled;
        }

        public String getEnabled() {
            return enabled;
        }
    }

    /**
     * Random number generator device settings; Vm always sets its source to "urandom".
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class RngDevice {
        private final String source;

        public RngDevice(String source) {
            this.source = source;
        }

        public String getSource() {
            return source;
        }
    }

    /**
     * High availability settings with both values as strings; Vm always passes enabled "false" and
     * priority "0".
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class HighAvailability {
        private final String enabled;
        private final String priority;

        public HighAvailability(String enabled, String priority) {
            this.enabled = enabled;
            this.priority = priority;
        }

        public String getEnabled() {
            return enabled;
        }

        public String getPriority() {
            return priority;
        }
    }

    /**
     * Placement policy holding only the affinity value; Vm always sets it to "migratable".
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class PlacementPolicy {
        private final String affinity;

        public PlacementPolicy(String affinity) {
            this.affinity = affinity;
        }

        public String getAffinity() {
            return affinity;
        }
    }

    /**
     * Guest-reported OS facts; Vm passes whatever the caller provides and drops the whole object
     * from JSON when it is null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class GuestOperatingSystem {
        private final String architecture;
        private final String family;

        public GuestOperatingSystem(String architecture, String family) {
            this.architecture = architecture;
            this.family = family;
        }

        public String getArchitecture() {
            return architecture;
        }

        public String getFamily() {
            return family;
        }
    }

    /**
     * Links one Disk to a VM, carrying attach-time settings such as interface, device name and
     * bootable and active flags, plus a back reference to the VM built from its id.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class DiskAttachment {
        private final String id;
        @JsonProperty("bootable")
        private final String bootable;
        private final String active;
        /**
         * The Java field is named iface because interface is a reserved word; the annotation
         * restores "interface" as the JSON key.
         */
        @JsonProperty("interface")
        private final String iface;
        @JsonProperty("logical_name")
        private final String logicalName;
        @JsonProperty("pass_discard")
        private final String passDiscard;
        @JsonProperty("read_only")
        private final String readOnly;
        @JsonProperty("uses_scsi_reservation")
        private final String usesScsiReservation;
        private final Disk disk;
        private final HrefId vm;
        private final String href;
        private final List<Link> link;

        /**
         * The shorter constructor passes a null interface, which the full constructor turns into
         * "virtio_scsi"; the value here and the default there give the same result.
         */
        public DiskAttachment(String id, String bootable, String active, String logicalName, Disk disk,
                              String href, String vmId) {
            this(id, bootable, active, "virtio_scsi", logicalName, disk, href, vmId);
        }

        /**
         * bootable and active are taken as given and are omitted from JSON when null; the other
         * flags are fixed.
         */
        public DiskAttachment(String id, String bootable, String active, String iface, String logicalName, Disk disk,
                              String href, String vmId) {
            this.id = id;
            this.bootable = bootable;
            this.active = active;
            // A null, empty or whitespace-only interface becomes "virtio_scsi"; for example "  "
            // trims to empty and is replaced, while "ide" is kept as is.
            this.iface = iface != null && !iface.trim().isEmpty() ? iface : "virtio_scsi";
            // Only null is replaced by "/dev/sda"; an empty string passes through and serializes
            // as "".
            this.logicalName = logicalName != null ? logicalName : "/dev/sda";
            // The discard, read-only and SCSI reservation flags are not constructor arguments and
            // are always "false".
            this.passDiscard = "false";
            this.readOnly = "false";
            this.usesScsiReservation = "false";
            this.disk = disk;
            // The VM reference is built only when vmId is non-null; for vmId "v1" it becomes href
            // "/ovirt-engine/api/vms/v1" with id "v1". Unlike ReportedDevice, this is a null check
            // rather than a text check, so an empty vmId still yields a reference.
            this.vm = vmId != null ? new HrefId("/ovirt-engine/api/vms/" + vmId, vmId) : null;
            this.href = href;
            // Attachments never carry links of their own; the empty list still serializes as
            // "link": [].
            this.link = Collections.<Link>emptyList();
        }

        public String getId() {
            return id;
        }

        public String getBootable() {
            return bootable;
        }

        public String getActive() {
            return active;
        }

        @JsonProperty("interface")
        public String getIface() {
            return iface;
        }

        @JsonProperty("logical_name")
        public String getLogicalName() {
            return logicalName;
        }

        @JsonProperty("pass_discard")
        public String getPassDiscard() {
            return passDiscard;
        }

        @JsonProperty("read_only")
        public String getReadOnly() {
            return readOnly;
        }

        @JsonProperty("uses_scsi_reservation")
        public String getUsesScsiReservation() {
            return usesScsiReservation;
        }

        public Disk getDisk() {
            return disk;
        }

        public HrefId getVm() {
            return vm;
        }

        public String getHref() {
            return href;
        }

        public List<Link> getLink() {
            return link;
        }
    }

    /**
     * A storage domain reference with the same href, id and optional name shape as HrefId; it is
     * kept as a separate type for use inside StorageDomainsWrapper.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class StorageDomainRef {
        private final String href;
        private final String id;
        private final String name;

        public StorageDomainRef(String href, String id) {
            this(href, id, null);
        }

        public StorageDomainRef(String href, String id, String name) {
            this.href = href;
            this.id = id;
            this.name = name;
        }

        public String getHref() {
            return href;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Wraps storage domain references under the key "storage_domain", giving the JSON
     * storage_domains.storage_domain[]; the list is stored as given without any null default.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class StorageDomainsWrapper {
        @JsonProperty("storage_domain")
        private final List<StorageDomainRef> storageDomain;

        public StorageDomainsWrapper(List<StorageDomainRef> list) {
            this.storageDomain = list;
        }

        @JsonProperty("storage_domain")
        public List<StorageDomainRef> getStorageDomain() {
            return storageDomain;
        }
    }

    /**
     * A disk resource whose href, action links and sub-resource links all come from its id; sizes
     * are passed through as strings and most other attributes are fixed.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Disk {
        private final String id;
        private final String href;
        private final String name;
        private final String alias;
        private final String description;
        private final String format;
        private final String status;
        @JsonProperty("actual_size")
        private final String actualSize;
        @JsonProperty("provisioned_size")
        private final String provisionedSize;
        @JsonProperty("total_size")
        private final String totalSize;
        @JsonProperty("content_type")
        private final String contentType;
        @JsonProperty("storage_type")
        private final String storageType;
        @JsonProperty("image_id")
        private final String imageId;
        @JsonProperty("qcow_version")
        private final String qcowVersion;
        private final String sparse;
        private final String shareable;
        @JsonProperty("propagate_errors")
        private final String propagateErrors;
        private final String backup;
        @JsonProperty("wipe_after_delete")
        private final String wipeAfterDelete;
        @JsonProperty("storage_domains")
        private final StorageDomainsWrapper storageDomains;
        @JsonProperty("disk_profile")
        private final HrefId diskProfile;
        private final HrefId quota;
        private final Actions actions;
        private final List<Link> link;

        /**
         * Convenience form without a storage domain name; the domain reference, if any, then
         * serializes without a name.
         */
        public Disk(String id, String name, String description, String format, String actualSize,
                    String provisionedSize, String storageDomainId, String imageId) {
            this(id, name, description, format, actualSize, provisionedSize, storageDomainId, null, imageId);
        }

        /**
         * Builds every derived field from the arguments; for id "d1" the href is
         * "/ovirt-engine/api/disks/d1", and each action and link href below extends it.
         */
        public Disk(String id, String name, String description, String format, String actualSize,
                    String provisionedSize, String storageDomainId, String storageDomainName, String imageId) {
            this.id = id;
            // The href is built from id before any link is made, and the action and link lists
            // read this.href, so this line must stay ahead of them.
            this.href = "/ovirt-engine/api/disks/" + id;
            this.name = name;
            // alias always repeats name, so the two keys carry the same value.
            this.alias = name;
            // A null description becomes "", so description is always emitted; callers cannot make
            // it disappear from the JSON.
            this.description = description != null ? description : "";
            // A null format falls back to "cow"; any non-null value, empty included, is kept.
            this.format = format != null ? format : "cow";
            this.status = "ok";
            this.actualSize = actualSize;
            this.provisionedSize = provisionedSize;
            // total_size is a copy of actual_size, so both keys carry the same string, or are both
            // omitted when actualSize is null.
            this.totalSize = actualSize;
            this.contentType = "data";
            this.storageType = "image";
            // A null imageId falls back to the disk id, so image_id is present whenever id is
            // non-null.
            this.imageId = imageId != null ? imageId : id;
            this.qcowVersion = "qcow2_v3";
            this.sparse = "true";
            this.shareable = "false";
            this.propagateErrors = "false";
            this.backup = "none";
            this.wipeAfterDelete = "false";
            // Storage domains appear only when an id is given; for storageDomainId "sd1" the JSON
            // holds one entry with href "/ovirt-engine/api/storagedomains/sd1" and id "sd1", and
            // the name is added only when it is non-null. With a null id the whole storage_domains
            // key is omitted.
            if (storageDomainId != null) {
                StorageDomainRef ref = new StorageDomainRef(
                        "/ovirt-engine/api/storagedomains/" + storageDomainId, storageDomainId, storageDomainName);
                this.storageDomains = new StorageDomainsWrapper(Collections.singletonList(ref));
            } else {
                this.storageDomains = null;
            }
            // Every disk points at the same fixed disk profile id, so this reference does not vary
            // per disk.
            this.diskProfile = new HrefId("/ovirt-engine/api/diskprofiles/00000000-0000-0000-0000-000000000000",
                    "00000000-0000-0000-0000-000000000000");
            // The quota carries only an id; its null href is left out of the JSON by NON_NULL.
            this.quota = new HrefId(null, "00000000-0000-0000-0000-000000000000");
            // The six action links share the disk href as prefix, for example
            // "/ovirt-engine/api/disks/d1/copy" with rel "copy"; Actions then exposes the list
            // read-only.
            List<Link> diskActions = new ArrayList<Link>();
            diskActions.add(new Link(this.href + "/reduce", "reduce"));
            diskActions.add(new Link(this.href + "/copy", "copy"));
            diskActions.add(new Link(this.href + "/export", "export"));
            diskActions.add(new Link(this.href + "/move", "move"));
            diskActions.add(new Link(this.href + "/refreshlun", "refreshlun"));
            diskActions.add(new Link(this.href + "/sparsify", "sparsify"));
            this.actions = new Actions(diskActions);
            // The sub-resource links follow the same href-plus-suffix pattern, for example
            // "/ovirt-engine/api/disks/d1/statistics", and are wrapped read-only because no other
            // reference to the local list exists.
            List<Link> diskLinks = new ArrayList<Link>();
            diskLinks.add(new Link(this.href + "/permissions", "permissions"));
            diskLinks.add(new Link(this.href + "/disksnapshots", "disksnapshots"));
            diskLinks.add(new Link(this.href + "/statistics", "statistics"));
            this.link = Collections.unmodifiableList(diskLinks);
        }

        public String getId() {
            return id;
        }

        public String getHref() {
            return href;
        }

        public String getName() {
            return name;
        }

        public String getAlias() {
            return alias;
        }

        public String getDescription() {
            return description;
        }

        public String getFormat() {
            return format;
        }

        public String getStatus() {
            return status;
        }

        @JsonProperty("actual_size")
        public String getActualSize() {
            return actualSize;
        }

        @JsonProperty("provisioned_size")
        public String getProvisionedSize() {
            return provisionedSize;
        }

        @JsonProperty("total_size")
        public String getTotalSize() {
            return totalSize;
        }

        @JsonProperty("content_type")
        public String getContentType() {
            return contentType;
        }

        @JsonProperty("storage_type")
        public String getStorageType() {
            return storageType;
        }

        @JsonProperty("image_id")
        public String getImageId() {
            return imageId;
        }

        @JsonProperty("qcow_version")
        public String getQcowVersion() {
            return qcowVersion;
        }

        public String getSparse() {
            return sparse;
        }

        public String getShareable() {
            return shareable;
        }

        @JsonProperty("propagate_errors")
        public String getPropagateErrors() {
            return propagateErrors;
        }

        public String getBackup() {
            return backup;
        }

        @JsonProperty("wipe_after_delete")
        public String getWipeAfterDelete() {
            return wipeAfterDelete;
        }

        @JsonProperty("storage_domains")
        public StorageDomainsWrapper getStorageDomains() {
            return storageDomains;
        }

        @JsonProperty("disk_profile")
        public HrefId getDiskProfile() {
            return diskProfile;
        }

        public HrefId getQuota() {
            return quota;
        }

        public Actions getActions() {
            return actions;
        }

        public List<Link> getLink() {
            return link;
        }
    }

    /**
     * The disk attachment list serialized under "disk_attachment"; Vm nests it under
     * "disk_attachments".
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class DiskAttachmentListResponse {
        @JsonProperty("disk_attachment")
        private final List<DiskAttachment> diskAttachment;

        /**
         * Null becomes an empty immutable list and serializes as []; a non-null list is kept as a
         * read-only view of the caller's list.
         */
        public DiskAttachmentListResponse(List<DiskAttachment> list) {
            this.diskAttachment = list == null ? Collections.<DiskAttachment>emptyList() : Collections.unmodifiableList(list);
        }

        @JsonProperty("disk_attachment")
        public List<DiskAttachment> getDiskAttachment() {
            return diskAttachment;
        }
    }

    /**
     * A MAC address wrapper; with a null address it serializes as an empty object because its only
     * field is omitted.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Mac {
        private final String address;

        public Mac(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }
    }

    /**
     * The IP address list of a reported device, serialized under "ip"; null becomes an empty
     * immutable list.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Ips {
        @JsonProperty("ip")
        private final List<Ip> ip;

        public Ips(List<Ip> ip) {
            this.ip = ip == null ? Collections.<Ip>emptyList() : Collections.unmodifiableList(ip);
        }

        @JsonProperty("ip")
        public List<Ip> getIp() {
            return ip;
        }
    }

    /**
     * Network data reported from inside the guest for one NIC: its IPs, MAC address and a back
     * reference to the VM.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class ReportedDevice {
        private final Ips ips;
        private final Mac mac;
        private final String type;
        private final HrefId vm;
        private final String name;
        private final String description;
        private final String href;
        private final String id;

        /**
         * type and description are fixed to "network" and "guest reported data"; name, href and id
         * are passed through unchanged.
         */
        public ReportedDevice(String name, List<Ip> ips, String macAddress, String vmId, String href, String id) {
            this.name = name;
            // A null IP list becomes empty before wrapping, so the JSON always holds an ips
            // object, with "ip": [] in the empty case.
            this.ips = new Ips(ips != null ? ips : Collections.<Ip>emptyList());
            // Spring's hasText rejects null, empty and whitespace-only strings, so a blank MAC
            // omits the mac key entirely instead of emitting an empty object.
            this.mac = StringUtils.hasText(macAddress) ? new Mac(macAddress) : null;
            this.type = "network";
            // The same text check guards the VM reference; for vmId "v1" the href is
            // "/ovirt-engine/api/vms/v1", and "" or "  " yields no vm key.
            this.vm = StringUtils.hasText(vmId) ? new HrefId("/ovirt-engine/api/vms/" + vmId, vmId) : null;
            this.description = "guest reported data";
            this.href = href;
            this.id = id;
        }

        public Ips getIps() {
            return ips;
        }

        public Mac getMac() {
            return mac;
        }

        public String getType() {
            return type;
        }

        public HrefId getVm() {
            return vm;
        }

        public String getName() {
            return name;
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
    }

    /**
     * The reported devices nested inside a Nic under "reported_devices", each entry under
     * "reported_device"; null becomes an empty immutable list.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class ReportedDevices {
        @JsonProperty("reported_device")
        private final List<ReportedDevice> reportedDevice;

        public ReportedDevices(List<ReportedDevice> reportedDevice) {
            this.reportedDevice = reportedDevice == null ? Collections.<ReportedDevice>emptyList() : Collections.unmodifiableList(reportedDevice);
        }

        @JsonProperty("reported_device")
        public List<ReportedDevice> getReportedDevice() {
            return reportedDevice;
        }
    }

    /**
     * Same list shape as ReportedDevices, used as a standalone response body rather than nested in
     * a Nic; null likewise becomes an empty list.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class ReportedDeviceListResponse {
        @JsonProperty("reported_device")
        private final List<ReportedDevice> reportedDevice;

        public ReportedDeviceListResponse(List<ReportedDevice> reportedDevice) {
            this.reportedDevice = reportedDevice == null
                    ? Collections.<ReportedDevice>emptyList()
                    : Collections.unmodifiableList(reportedDevice);
        }

        @JsonProperty("reported_device")
        public List<ReportedDevice> getReportedDevice() {
            return reportedDevice;
        }
    }

    /**
     * One IP address with its version label, both strings passed through unchanged.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Ip {
        private final String address;
        private final String version;

        public Ip(String address, String version) {
            this.address = address;
            this.version = version;
        }

        public String getAddress() {
            return address;
        }

        public String getVersion() {
            return version;
        }
    }

    /**
     * A virtual NIC resource whose interface and link state are fixed, whose network reference is
     * derived from its vNIC profile, and whose action and link hrefs extend the href passed in.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Nic {
        private final String id;
        private final String name;
        @JsonProperty("interface")
        private final String iface;
        private final String linked;
        private final String plugged;
        private final String synced;
        private final Mac mac;
        @JsonProperty("vnic_profile")
        private final HrefId vnicProfile;
        private final HrefId network;
        @JsonProperty("reported_devices")
        private final ReportedDevices reportedDevices;
        private final Actions actions;
        private final HrefId vm;
        private final String href;
        private final List<Link> link;

        /**
         * The href argument is the base for every action and link below; for href
         * "/ovirt-engine/api/vms/v1/nics/n1" the activate action becomes ".../nics/n1/activate".
         */
        public Nic(String id, String name, String mac, HrefId vnicProfile, List<ReportedDevice> reportedDevices, String href, String vmId) {
            this.id = id;
            this.name = name;
            this.iface = "virtio";
            this.linked = "true";
            this.plugged = "true";
            this.synced = "true";
            // The MAC is always wrapped, even when null, so the JSON always contains a mac object;
            // a null address makes it an empty object, unlike ReportedDevice, which drops the key.
            this.mac = new Mac(mac);
            this.vnicProfile = vnicProfile;
            // The network reference reuses the vNIC profile's id and name; for profile id "p1" and
            // name "net" it becomes href "/ovirt-engine/api/networks/p1" with the same id and
            // name. Without a profile or a profile id, the network key is omitted.
            this.network = vnicProfile != null && vnicProfile.getId() != null ?
                    new HrefId("/ovirt-engine/api/networks/" + vnicProfile.getId(), vnicProfile.getId(), vnicProfile.getName()) : null;
            // A null device list becomes empty, so reported_devices is always emitted, with an
            // empty reported_device array in that case.
            this.reportedDevices = new ReportedDevices(reportedDevices != null ? reportedDevices : Collections.<ReportedDevice>emptyList());
            this.vm = vmId != null ? new HrefId("/ovirt-engine/api/vms/" + vmId, vmId) : null;
            this.href = href;
            // Two action links, activate and deactivate, and three sub-resource links are built
            // from href in a fixed order, and that order is kept in the JSON arrays.
            List<Link> nicActions = new ArrayList<Link>();
            nicActions.add(new Link(href + "/activate", "activate"));
            nicActions.add(new Link(href + "/deactivate", "deactivate"));
            this.actions = new Actions(nicActions);
            List<Link> nicLinks = new ArrayList<Link>();
            nicLinks.add(new Link(href + "/reporteddevices", "reporteddevices"));
            nicLinks.add(new Link(href + "/networkfilterparameters", "networkfilterparameters"));
            nicLinks.add(new Link(href + "/statistics", "statistics"));
            this.link = Collections.unmodifiableList(nicLinks);
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @JsonProperty("interface")
        public String getIface() {
            return iface;
        }

        public String getLinked() {
            return linked;
        }

        public String getPlugged() {
            return plugged;
        }

        public String getSynced() {
            return synced;
        }

        public Mac getMac() {
            return mac;
        }

        @JsonProperty("vnic_profile")
        public HrefId getVnicProfile() {
            return vnicProfile;
        }

        public HrefId getNetwork() {
            return network;
        }

        @JsonProperty("reported_devices")
        public ReportedDevices getReportedDevices() {
            return reportedDevices;
        }

        public Actions getActions() {
            return actions;
        }

        public HrefId getVm() {
            return vm;
        }

        public String getHref() {
            return href;
        }

        public List<Link> getLink() {
            return link;
        }
    }

    /**
     * The NIC list serialized under the key "nic"; Vm nests it under "nics", and a null list
     * becomes an empty immutable list.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class NicListResponse {
        private final List<Nic> nic;

        public NicListResponse(List<Nic> list) {
            this.nic = list == null ? Collections.<Nic>emptyList() : Collections.unmodifiableList(list);
        }

        public List<Nic> getNic() {
            return nic;
        }
    }

    /**
     * Initialization payload with its type and data strings; JsonPropertyOrder makes data
     * serialize before type, whatever the field order.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonPropertyOrder({"data", "type"})
    public static final class VmConfiguration {
        private final String type;
        private final String data;

        public VmConfiguration(String type, String data) {
            this.type = type;
            this.data = data;
        }

        public String getType() {
            return type;
        }

        public String getData() {
            return data;
        }
    }

    /**
     * Wraps the configuration so the JSON nests as initialization.configuration; Vm omits the
     * whole object when it is null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class VmInitialization {
        private final VmConfiguration configuration;

        public VmInitialization(VmConfiguration configuration) {
            this.configuration = configuration;
        }

        public VmConfiguration getConfiguration() {
            return configuration;
        }
    }

    /**
     * A VM's tag list, holding tag objects from OvirtTagDtos under the key "tag".
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class VmTags {
        /**
         * NON_EMPTY on this property overrides the class-level NON_NULL, so an empty list is
         * dropped and a VM without tags serializes as "tags": {}.
         */
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("tag")
        private final List<OvirtTagDtos.Tag> tag;

        /**
         * The no-argument form delegates with null, which the main constructor turns into an empty
         * list.
         */
        public VmTags() {
            this(null);
        }

        public VmTags(List<OvirtTagDtos.Tag> tag) {
            // Null becomes an empty immutable list, so getTag never returns null; a non-null list
            // is kept as a read-only view of the caller's list.
            this.tag = tag == null ? Collections.<OvirtTagDtos.Tag>emptyList() : Collections.unmodifiableList(tag);
        }

        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("tag")
        public List<OvirtTagDtos.Tag> getTag() {
            return tag;
        }
    }

    /**
     * The full VM representation; the constructor takes the identifying, state and nested values
     * from the caller and fills every other setting with fixed values or values derived from id
     * and memory.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Vm {
        @JsonProperty("next_run_configuration_exists")
        private final String nextRunConfigurationExists;
        private final String id;
        private final String name;
        private final String description;
        private final String comment;
        private final String status;
        @JsonProperty("stop_reason")
        private final String stopReason;
        /**
         * stop_time is a boxed Long that the constructor always sets to null, so with NON_NULL it
         * never appears in the JSON.
         */
        @JsonProperty("stop_time")
        private final Long stopTime;
        private final String type;
        private final String stateless;
        private final String origin;
        @JsonProperty("start_paused")
        private final String startPaused;
        @JsonProperty("delete_protected")
        private final String deleteProtected;
        @JsonProperty("cpu_shares")
        private final String cpuShares;
        /**
         * creation_time is a primitive long, so NON_NULL cannot drop it and it is always emitted,
         * even when the value is 0.
         */
        @JsonProperty("creation_time")
        private final long creationTime;
        /**
         * start_time is boxed, so a null startTime removes the key while a set value is emitted as
         * a JSON number.
         */
        @JsonProperty("start_time")
        private final Long startTime;
        @JsonProperty("migration_downtime")
        private final String migrationDowntime;
        @JsonProperty("multi_queues_enabled")
        private final String multiQueuesEnabled;
        @JsonProperty("storage_error_resume_behaviour")
        private final String storageErrorResumeBehaviour;
        @JsonProperty("virtio_scsi_multi_queues_enabled")
        private final String virtioScsiMultiQueuesEnabled;
        private final String memory;
        @JsonProperty("memory_policy")
        private final MemoryPolicy memoryPolicy;
        private final VmCpu cpu;
        private final VmOs os;
        private final Bios bios;
        private final Display display;
        private final Io io;
        private final Migration migration;
        private final Usb usb;
        private final Sso sso;
        private final Console console;
        @JsonProperty("virtio_scsi")
        private final VirtioScsi virtioScsi;
        @JsonProperty("rng_device")
        private final RngDevice rngDevice;
        @JsonProperty("time_zone")
        private final TimeZone timeZone;
        @JsonProperty("high_availability")
        private final HighAvailability highAvailability;
        @JsonProperty("placement_policy")
        private final PlacementPolicy placementPolicy;
        @JsonProperty("large_icon")
        private final HrefId largeIcon;
        @JsonProperty("small_icon")
        private final HrefId smallIcon;
        @JsonProperty("cpu_profile")
        private final HrefId cpuProfile;
        private final HrefId quota;
        private final String fqdn;
        @JsonProperty("guest_operating_system")
        private final GuestOperatingSystem guestOperatingSystem;
        @JsonProperty("guest_time_zone")
        private final GuestTimeZone guestTimeZone;
        private final HrefId host;
        private final HrefId cluster;
        private final HrefId template;
        @JsonProperty("original_template")
        private final HrefId originalTemplate;
        private final String href;
        private final Actions actions;
        private final List<Link> link;
        private final VmInitialization initialization;
        private final VmTags tags;
        @JsonProperty("disk_attachments")
        private final DiskAttachmentListResponse diskAttachments;
        private final NicListResponse nics;

        /**
         * Arguments left null mostly drop their keys from the JSON; the exceptions are biosType,
         * which gets a default, tags, which becomes an empty VmTags, and links, which becomes an
         * empty list.
         */
        public Vm(String id,
                  String name,
                  String description,
                  String status,
                  String memory,
                  VmCpu cpu,
                  VmOs os,
                  String biosType,
                  HrefId host,
                  HrefId cluster,
                  String href,
                  List<Link> links,
                  VmInitialization initialization,
                  VmTags tags,
                  DiskAttachmentListResponse diskAttachments,
                  NicListResponse nics,
                  long creationTime,
                  Long startTime,
                  String fqdn,
                  GuestOperatingSystem guestOs,
                  GuestTimeZone guestTz) {
            // The string flags and counters below are constants, such as type "server", origin
            // "ovirt" and cpu_shares "0", and they serialize as quoted strings.
            this.nextRunConfigurationExists = "false";
            this.id = id;
            this.name = name;
            this.description = description;
            // comment and stop_reason are empty strings rather than null, so NON_NULL keeps them
            // and both keys always appear with the value "".
            this.comment = "";
            this.status = status;
            this.stopReason = "";
            this.stopTime = null;
            this.type = "server";
            this.stateless = "false";
            this.origin = "ovirt";
            this.startPaused = "false";
            this.deleteProtected = "false";
            this.cpuShares = "0";
            // creationTime and startTime are stored without conversion, so their units are
            // whatever the caller provides.
            this.creationTime = creationTime;
            this.startTime = startTime;
            this.migrationDowntime = "0";
            this.multiQueuesEnabled = "true";
            this.storageErrorResumeBehaviour = "auto_resume";
            this.virtioScsiMultiQueuesEnabled = "false";
            this.memory = memory;
            // Memory policy is derived from the same memory string, so guaranteed and max always
            // equal memory; for memory "4294967296" both fields read "4294967296".
            this.memoryPolicy = new MemoryPolicy(memory);
            this.cpu = cpu;
            this.os = os;
            // A null BIOS type falls back to "q35_sea_bios"; any non-null value is passed through
            // to Bios.
            this.bios = new Bios(biosType != null ? biosType : "q35_sea_bios");
            this.display = new Display("vnc");
            this.io = new Io("1");
            this.migration = new Migration();
            this.usb = new Usb("false");
            this.sso = new Sso();
            this.console = new Console("false");
            this.virtioScsi = new VirtioScsi("true");
            this.rngDevice = new RngDevice("urandom");
            this.timeZone = new TimeZone("Etc/GMT");
            this.highAvailability = new HighAvailability("false", "0");
            this.placementPolicy = new PlacementPolicy("migratable");
            // The icon references are derived from the VM id; for id "v1" the large icon is id
            // "large-v1" with href "/ovirt-engine/api/icons/large-v1", and the small one follows
            // the same pattern with "small-".
            this.largeIcon = new HrefId("/ovirt-engine/api/icons/large-" + id, "large-" + id);
            this.smallIcon = new HrefId("/ovirt-engine/api/icons/small-" + id, "small-" + id);
            this.cpuProfile = new HrefId("/ovirt-engine/api/cpuprofiles/00000000-0000-0000-0000-000000000000",
                    "00000000-0000-0000-0000-000000000000");
            this.quota = new HrefId(null, "00000000-0000-0000-0000-000000000000");
            this.fqdn = fqdn;
            this.guestOperatingSystem = guestOs;
            this.guestTimeZone = guestTz;
            this.host = host;
            this.cluster = cluster;
            this.template = new HrefId("/ovirt-engine/api/templates/00000000-0000-0000-0000-000000000000",
                    "00000000-0000-0000-0000-000000000000");
            // original_template shares the same HrefId instance as template, so both keys always
            // serialize to identical objects.
            this.originalTemplate = this.template;
            this.href = href;
            this.initialization = initialization;
            // A null tags argument becomes an empty VmTags, so the tags key is always present and
            // shows as {} when there are no tags.
            this.tags = tags != null ? tags : new VmTags();
            // disk attachments and NICs are passed through as given; when null, their keys are
            // left out of the JSON instead of being emitted as empty lists.
            this.diskAttachments = diskAttachments;
            this.nics = nics;
            // The same links argument feeds both actions and link; Actions keeps a read-only view
            // of the caller's list, or an empty list when links is null.
            this.actions = new Actions(links);
            // link takes its own copy of the list before wrapping it read-only, so changes the
            // caller makes to links afterwards do not appear in link.
            this.link = links == null ? Collections.<Link>emptyList() : Collections.unmodifiableList(new ArrayList<Link>(links));
        }

        @JsonProperty("next_run_configuration_exists")
        public String getNextRunConfigurationExists() {
            return nextRunConfigurationExists;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getComment() {
            return comment;
        }

        public String getStatus() {
            return status;
        }

        @JsonProperty("stop_reason")
        public String getStopReason() {
            return stopReason;
        }

        @JsonProperty("stop_time")
        public Long getStopTime() {
            return stopTime;
        }

        public String getType() {
            return type;
        }

        public String getStateless() {
            return stateless;
        }

        public String getOrigin() {
            return origin;
        }

        @JsonProperty("start_paused")
        public String getStartPaused() {
            return startPaused;
        }

        @JsonProperty("delete_protected")
        public String getDeleteProtected() {
            return deleteProtected;
        }

        @JsonProperty("cpu_shares")
        public String getCpuShares() {
            return cpuShares;
        }

        @JsonProperty("creation_time")
        public long getCreationTime() {
            return creationTime;
        }

        @JsonProperty("start_time")
        public Long getStartTime() {
            return startTime;
        }

        @JsonProperty("migration_downtime")
        public String getMigrationDowntime() {
            return migrationDowntime;
        }

        @JsonProperty("multi_queues_enabled")
        public String getMultiQueuesEnabled() {
            return multiQueuesEnabled;
        }

        @JsonProperty("storage_error_resume_behaviour")
        public String getStorageErrorResumeBehaviour() {
            return storageErrorResumeBehaviour;
        }

        @JsonProperty("virtio_scsi_multi_queues_enabled")
        public String getVirtioScsiMultiQueuesEnabled() {
            return virtioScsiMultiQueuesEnabled;
        }

        public String getMemory() {
            return memory;
        }

        @JsonProperty("memory_policy")
        public MemoryPolicy getMemoryPolicy() {
            return memoryPolicy;
        }

        public VmCpu getCpu() {
            return cpu;
        }

        public VmOs getOs() {
            return os;
        }

        public Bios getBios() {
            return bios;
        }

        public Display getDisplay() {
            return display;
        }

        public Io getIo() {
            return io;
        }

        public Migration getMigration() {
            return migration;
        }

        public Usb getUsb() {
            return usb;
        }

        public Sso getSso() {
            return sso;
        }

        public Console getConsole() {
            return console;
        }

        @JsonProperty("virtio_scsi")
        public VirtioScsi getVirtioScsi() {
            return virtioScsi;
        }

        @JsonProperty("rng_device")
        public RngDevice getRngDevice() {
            return rngDevice;
        }

        @JsonProperty("time_zone")
        public TimeZone getTimeZone() {
            return timeZone;
        }

        @JsonProperty("high_availability")
        public HighAvailability getHighAvailability() {
            return highAvailability;
        }

        @JsonProperty("placement_policy")
        public PlacementPolicy getPlacementPolicy() {
            return placementPolicy;
        }

        @JsonProperty("large_icon")
        public HrefId getLargeIcon() {
            return largeIcon;
        }

        @JsonProperty("small_icon")
        public HrefId getSmallIcon() {
            return smallIcon;
        }

        @JsonProperty("cpu_profile")
        public HrefId getCpuProfile() {
            return cpuProfile;
        }

        public HrefId getQuota() {
            return quota;
        }

        public String getFqdn() {
            return fqdn;
        }

        @JsonProperty("guest_operating_system")
        public GuestOperatingSystem getGuestOperatingSystem() {
            return guestOperatingSystem;
        }

        @JsonProperty("guest_time_zone")
        public GuestTimeZone getGuestTimeZone() {
            return guestTimeZone;
        }

        public HrefId getHost() {
            return host;
        }

        public HrefId getCluster() {
            return cluster;
        }

        public HrefId getTemplate() {
            return template;
        }

        @JsonProperty("original_template")
        public HrefId getOriginalTemplate() {
            return originalTemplate;
        }

        public String getHref() {
            return href;
        }

        public Actions getActions() {
            return actions;
        }

        public List<Link> getLink() {
            return link;
        }

        public VmInitialization getInitialization() {
            return initialization;
        }

        public VmTags getTags() {
            return tags;
        }

        @JsonProperty("disk_attachments")
        public DiskAttachmentListResponse getDiskAttachments() {
            return diskAttachments;
        }

        public NicListResponse getNics() {
            return nics;
        }
    }

    /**
     * Memory policy settings with ballooning fixed at "true" and both limits taken from the single
     * memory value Vm passes in.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class MemoryPolicy {
        private final String ballooning;
        private final String guaranteed;
        private final String max;

        /**
         * guaranteed and max are set from the same argument, so they are always equal, and both
         * are omitted together when memory is null.
         */
        public MemoryPolicy(String memory) {
            this.ballooning = "true";
            this.guaranteed = memory;
            this.max = memory;
        }

        public String getBallooning() {
            return ballooning;
        }

        public String getGuaranteed() {
            return guaranteed;
        }

        public String getMax() {
            return max;
        }
    }

    /**
     * A time zone holding only its name; Vm always builds it with "Etc/GMT".
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class TimeZone {
        private final String name;

        public TimeZone(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * The time zone reported by the guest, with its name and UTC offset as strings; Vm passes it
     * through and omits it when null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class GuestTimeZone {
        private final String name;
        @JsonProperty("utc_offset")
        private final String utcOffset;

        public GuestTimeZone(String name, String utcOffset) {
            this.name = name;
            this.utcOffset = utcOffset;
        }

        public String getName() {
            return name;
        }

        @JsonProperty("utc_offset")
        public String getUtcOffset() {
            return utcOffset;
        }
    }

    /**
     * The top-level VM list serialized under the key "vm".
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class VmListResponse {
        private final List<Vm> vm;

        /**
         * Null becomes an empty immutable list, so the response always holds "vm": [] or the given
         * VMs, kept as a read-only view of the caller's list.
         */
        public VmListResponse(List<Vm> list) {
            this.vm = list == null ? Collections.<Vm>emptyList() : Collections.unmodifiableList(list);
        }

        public List<Vm> getVm() {
            return vm;
        }
    }
}
