/*
 * JSON request and response bodies for the VM write calls, in oVirt's REST shape, bound with
 * Jackson. The request classes are mutable beans. They keep most scalar values, numbers included,
 * as strings, and map snake_case names with @JsonProperty on the field and its accessors. The four
 * response classes are immutable and filled by their constructors with fixed values and hrefs
 * under /ovirt-engine/api. Their null properties are left out of the output. Mac serves both
 * sides.
 */
package org.fenlario.adapter.service.vm.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Holder for the JSON shapes of VM writes (create, actions, disk attachments, NICs); the private
 * constructor keeps it from being instantiated. Requests ignore the fields they do not name.
 */
public final class OvirtVmWriteDtos {

    private OvirtVmWriteDtos() {
    }

    /**
     * A reference by id alone, used for the cluster, the vNIC profile and a snapshot.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class IdRef {
        private String id;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
    }

    /**
     * Body of a VM creation. The raw body and the Commvault marker are not bound from JSON; the
     * receiving side sets them.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class CreateVmRequest {
        private String name;
        private String description;
        private String origin;
        /**
         * Kept as text. VmConfigFactory falls back to other sources when it is not a positive
         * number.
         */
        private String memory;
        private TypeRef os;
        private Cpu cpu;
        private TypeRef bios;
        private Initialization initialization;
        private IdRef cluster;
        /**
         * Annotating the field and the getter binds the setter to the same placement_policy
         * property.
         */
        @JsonProperty("placement_policy") private PlacementPolicy placementPolicy;
        /**
         * Excluded both ways, so a JSON body can never set or echo these.
         */
        @JsonIgnore private String rawJson;
        @JsonIgnore private boolean commvaultRequest;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        public String getOrigin() { return origin; }
        public void setOrigin(String origin) { this.origin = origin; }
        /** Bytes. */
        public String getMemory() { return memory; }
        public void setMemory(String memory) { this.memory = memory; }
        public TypeRef getOs() { return os; }
        public void setOs(TypeRef os) { this.os = os; }
        public Cpu getCpu() { return cpu; }
        public void setCpu(Cpu cpu) { this.cpu = cpu; }
        public TypeRef getBios() { return bios; }
        public void setBios(TypeRef bios) { this.bios = bios; }
        public Initialization getInitialization() { return initialization; }
        public void setInitialization(Initialization initialization) { this.initialization = initialization; }
        public IdRef getCluster() { return cluster; }
        public void setCluster(IdRef cluster) { this.cluster = cluster; }
        @JsonProperty("placement_policy")
        public PlacementPolicy getPlacementPolicy() { return placementPolicy; }
        public void setPlacementPolicy(PlacementPolicy placementPolicy) { this.placementPolicy = placementPolicy; }
        @JsonIgnore
        public String getRawJson() { return rawJson; }
        @JsonIgnore
        public void setRawJson(String rawJson) { this.rawJson = rawJson; }
        @JsonIgnore
        public boolean isCommvaultRequest() { return commvaultRequest; }
        @JsonIgnore
        public void setCommvaultRequest(boolean commvaultRequest) { this.commvaultRequest = commvaultRequest; }
    }

    /** {@code os} and {@code bios} of a VM: {"type": ...}. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class TypeRef {
        /**
         * For bios, VmConfigFactory treats "cluster_default", in any case, as no value.
         */
        private String type;

        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Cpu {
        private String architecture;
        /**
         * In oVirt form, such as host_passthrough; SystemTagPlan turns it into the platform's
         * form.
         */
        private String mode;
        private CpuTopology topology;

        public String getArchitecture() { return architecture; }
        public void setArchitecture(String architecture) { this.architecture = architecture; }
        public String getMode() { return mode; }
        public void setMode(String mode) { this.mode = mode; }
        public CpuTopology getTopology() { return topology; }
        public void setTopology(CpuTopology topology) { this.topology = topology; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class CpuTopology {
        /**
         * Parts are text. When any part is positive, VmConfigFactory counts absent or non-positive
         * parts as 1.
         */
        private String sockets;
        private String cores;
        private String threads;

        public String getSockets() { return sockets; }
        public void setSockets(String sockets) { this.sockets = sockets; }
        public String getCores() { return cores; }
        public void setCores(String cores) { this.cores = cores; }
        public String getThreads() { return threads; }
        public void setThreads(String threads) { this.threads = threads; }
    }

    /** Cloud-init custom script, and the VM configuration (an OVF when its type is "ovf"). */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Initialization {
        /**
         * VmConfigFactory turns this into cloud-init user data and reads static addressing from
         * it.
         */
        @JsonProperty("custom_script") private String customScript;
        private Configuration configuration;

        @JsonProperty("custom_script")
        public String getCustomScript() { return customScript; }
        @JsonProperty("custom_script")
        public void setCustomScript(String customScript) { this.customScript = customScript; }
        public Configuration getConfiguration() { return configuration; }
        public void setConfiguration(Configuration configuration) { this.configuration = configuration; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Configuration {
        /**
         * VmConfigFactory parses data as OVF XML only when type is "ovf", in any case.
         */
        private String type;
        private String data;

        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public String getData() { return data; }
        public void setData(String data) { this.data = data; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class PlacementPolicy {
        /**
         * Holds both JSON shapes, a single host object and a hosts object with a host array.
         */
        private Hosts hosts;
        private Host host;

        public Hosts getHosts() { return hosts; }
        public void setHosts(Hosts hosts) { this.hosts = hosts; }
        public Host getHost() { return host; }
        public void setHost(Host host) { this.host = host; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Hosts {
        private List<Host> host;

        public List<Host> getHost() { return host; }
        public void setHost(List<Host> host) { this.host = host; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Host {
        private String id;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class CreateDiskAttachmentRequest {
        private AttachedDisk disk;
        /**
         * interface is a Java keyword, so the property is named iface and mapped back to
         * "interface".
         */
        @JsonProperty("interface") private String iface;
        /**
         * A Boolean object, so an absent value stays null, distinct from false.
         */
        private Boolean bootable;

        public AttachedDisk getDisk() { return disk; }
        public void setDisk(AttachedDisk disk) { this.disk = disk; }
        @JsonProperty("interface")
        public String getIface() { return iface; }
        @JsonProperty("interface")
        public void setIface(String iface) { this.iface = iface; }
        public Boolean getBootable() { return bootable; }
        public void setBootable(Boolean bootable) { this.bootable = bootable; }
    }

    /** The disk of an attachment request; a snapshot id asks for a snapshot disk. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class AttachedDisk {
        private String id;
        private String name;
        private String format;
        @JsonProperty("provisioned_size") private String provisionedSize;
        /**
         * When set, this asks for a snapshot disk.
         */
        private IdRef snapshot;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getFormat() { return format; }
        public void setFormat(String format) { this.format = format; }
        @JsonProperty("provisioned_size")
        public String getProvisionedSize() { return provisionedSize; }
        @JsonProperty("provisioned_size")
        public void setProvisionedSize(String provisionedSize) { this.provisionedSize = provisionedSize; }
        public IdRef getSnapshot() { return snapshot; }
        public void setSnapshot(IdRef snapshot) { this.snapshot = snapshot; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class CreateNicRequest {
        private String name;
        /**
         * Mapped from the JSON name vnic_profile.
         */
        @JsonProperty("vnic_profile") private IdRef vnicProfile;
        private Mac mac;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        @JsonProperty("vnic_profile")
        public IdRef getVnicProfile() { return vnicProfile; }
        @JsonProperty("vnic_profile")
        public void setVnicProfile(IdRef vnicProfile) { this.vnicProfile = vnicProfile; }
        public Mac getMac() { return mac; }
        public void setMac(Mac mac) { this.mac = mac; }
    }

    /**
     * Because of NON_NULL, a null address is left out, and a Mac without one serializes as {}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Mac {
        private String address;

        /**
         * Jackson needs this no-argument constructor to deserialize requests.
         */
        public Mac() {
        }

        public Mac(String address) {
            this.address = address;
        }

        public String getAddress() { return address; }
        public void setAddress(String address) { this.address = address; }
    }

    /**
     * Answer to a VM action: complete, with the job that ran it and the VM.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class ActionResponse {
        private final String status;
        private final OvirtVmDtos.HrefId job;
        private final OvirtVmDtos.HrefId vm;

        public ActionResponse(String jobId, String vmHref) {
            // Always "complete", whatever the action.
            this.status = "complete";
            // Example: jobId "j1" gives href "/ovirt-engine/api/jobs/j1", with "j1" as the id.
            this.job = new OvirtVmDtos.HrefId("/ovirt-engine/api/jobs/" + jobId, jobId);
            // The VM is referenced by href alone, with its id passed as null.
            this.vm = new OvirtVmDtos.HrefId(vmHref, null);
        }

        public String getStatus() { return status; }
        public OvirtVmDtos.HrefId getJob() { return job; }
        public OvirtVmDtos.HrefId getVm() { return vm; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class DiskResponse {
        private final String id;
        private final String href;
        @JsonProperty("provisioned_size") private final String provisionedSize;

        public DiskResponse(String id, String provisionedSize) {
            this.id = id;
            // The href is derived from the id, so the two always agree.
            this.href = "/ovirt-engine/api/disks/" + id;
            this.provisionedSize = provisionedSize;
        }

        public String getId() { return id; }
        public String getHref() { return href; }
        @JsonProperty("provisioned_size")
        public String getProvisionedSize() { return provisionedSize; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class DiskAttachmentResponse {
        private final String id;
        private final String active;
        private final String bootable;
        @JsonProperty("interface") private final String iface;
        private final DiskResponse disk;
        private final OvirtVmDtos.HrefId vm;
        private final String href;

        public DiskAttachmentResponse(String id, String bootable, String iface, DiskResponse disk, String vmId, String href) {
            this.id = id;
            // Always "true". Booleans in these responses are strings.
            this.active = "true";
            this.bootable = bootable;
            this.iface = iface;
            this.disk = disk;
            // The VM href is built from vmId, while the attachment's own href is used exactly as
            // passed.
            this.vm = new OvirtVmDtos.HrefId("/ovirt-engine/api/vms/" + vmId, vmId);
            this.href = href;
        }

        public String getId() { return id; }
        public String getActive() { return active; }
        public String getBootable() { return bootable; }
        @JsonProperty("interface")
        public String getIface() { return iface; }
        public DiskResponse getDisk() { return disk; }
        public OvirtVmDtos.HrefId getVm() { return vm; }
        public String getHref() { return href; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class NicResponse {
        private final String id;
        private final String name;
        @JsonProperty("interface") private final String iface;
        private final String linked;
        private final String plugged;
        private final Mac mac;
        @JsonProperty("vnic_profile") private final OvirtVmDtos.HrefId vnicProfile;
        private final OvirtVmDtos.HrefId vm;
        private final String href;

        public NicResponse(String id, String name, String mac, OvirtVmDtos.HrefId vnicProfile, String vmId, String href) {
            this.id = id;
            this.name = name;
            // Interface, linked and plugged are fixed values, not taken from the request.
            this.iface = "virtio";
            this.linked = "true";
            this.plugged = "true";
            // Always wraps the address in a new Mac, even a null one, so the response always
            // carries a mac object.
            this.mac = new Mac(mac);
            this.vnicProfile = vnicProfile;
            this.vm = new OvirtVmDtos.HrefId("/ovirt-engine/api/vms/" + vmId, vmId);
            this.href = href;
        }

        public String getId() { return id; }
        public String getName() { return name; }
        @JsonProperty("interface")
        public String getIface() { return iface; }
        public String getLinked() { return linked; }
        public String getPlugged() { return plugged; }
        public Mac getMac() { return mac; }
        @JsonProperty("vnic_profile")
        public OvirtVmDtos.HrefId getVnicProfile() { return vnicProfile; }
        public OvirtVmDtos.HrefId getVm() { return vm; }
        public String getHref() { return href; }
    }
}
