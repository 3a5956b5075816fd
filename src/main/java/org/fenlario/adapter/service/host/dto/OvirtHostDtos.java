/*
 * Defines immutable DTOs that serialize a host resource and a list of hosts into a REST-style JSON
 * response. A Host is built from caller-supplied identity, CPU, memory, OS, certificate, hardware
 * and cluster values. Its constructor fills every other nested block and status field with fixed
 * constants. HostListResponse wraps the hosts under the key "host". Every nested class omits null
 * properties and declares its snake_case JSON names on both field and getter. No class has
 * setters, so all state is set at construction.
 */
package org.fenlario.adapter.service.host.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * oVirt REST API 响应格式的 Host DTO 定义
 */
public final class OvirtHostDtos {

    /**
     * Pure holder for the nested DTO classes; the private constructor prevents instances of the
     * outer class.
     */
    private OvirtHostDtos() {
    }

    /**
     * 通用 href+id 引用
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class HrefId {
        private final String href;
        private final String id;

        /**
         * Either argument may be null. Because of NON_NULL, a null href or id is left out of the
         * JSON rather than written as null.
         */
        public HrefId(String href, String id) {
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
     * CPU 拓扑
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class CpuTopology {
        private final String cores;
        private final String sockets;
        private final String threads;

        /**
         * Core, socket and thread counts are kept as strings, so they serialize as JSON strings
         * rather than numbers. Nothing checks that they are numeric or consistent with each other.
         */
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
     * CPU 信息
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class HostCpu {
        private final String name;
        /**
         * Speed is a primitive int, so it can never be null and NON_NULL never drops it. A caller
         * with no speed value will still emit 0.
         */
        private final int speed;
        private final CpuTopology topology;
        private final String type;

        public HostCpu(String name, int speed, CpuTopology topology, String type) {
            this.name = name;
            this.speed = speed;
            this.topology = topology;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public int getSpeed() {
            return speed;
        }

        public CpuTopology getTopology() {
            return topology;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * OS 版本
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class OsVersion {
        /**
         * The snake_case key is declared here and again on the getter, so the field and the
         * accessor map to the same JSON property, "full_version".
         */
        @JsonProperty("full_version")
        private final String fullVersion;
        private final String major;
        private final String minor;

        public OsVersion(String fullVersion, String major, String minor) {
            this.fullVersion = fullVersion;
            this.major = major;
            this.minor = minor;
        }

        @JsonProperty("full_version")
        public String getFullVersion() {
            return fullVersion;
        }

        public String getMajor() {
            return major;
        }

        public String getMinor() {
            return minor;
        }
    }

    /**
     * OS 信息
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Os {
        private final String type;
        private final OsVersion version;
        @JsonProperty("custom_kernel_cmdline")
        private final String customKernelCmdline;
        @JsonProperty("reported_kernel_cmdline")
        private final String reportedKernelCmdline;

        /**
         * Only type and version come from the caller. Both kernel command-line fields are set to
         * empty, non-null strings, so NON_NULL keeps their keys in every serialized Os.
         */
        public Os(String type, OsVersion version) {
            this.type = type;
            this.version = version;
            this.customKernelCmdline = "";
            this.reportedKernelCmdline = "";
        }

        public String getType() {
            return type;
        }

        public OsVersion getVersion() {
            return version;
        }

        @JsonProperty("custom_kernel_cmdline")
        public String getCustomKernelCmdline() {
            return customKernelCmdline;
        }

        @JsonProperty("reported_kernel_cmdline")
        public String getReportedKernelCmdline() {
            return reportedKernelCmdline;
        }
    }

    /**
     * 证书信息
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Certificate {
        private final String organization;
        private final String subject;

        public Certificate(String organization, String subject) {
            this.organization = organization;
            this.subject = subject;
        }

        public String getOrganization() {
            return organization;
        }

        public String getSubject() {
            return subject;
        }
    }

    /**
     * 支持的 RNG 源
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class SupportedRngSources {
        @JsonProperty("supported_rng_source")
        private final List<String> supportedRngSource;

        public SupportedRngSources(List<String> supportedRngSource) {
            // A null argument becomes an empty list, so "supported_rng_source" is still written,
            // as []. A non-null list is wrapped in an unmodifiable view, not copied. Later changes
            // the caller makes to that list show up in the output, and mutating through the getter
            // throws UnsupportedOperationException.
            this.supportedRngSource = supportedRngSource == null ? Collections.emptyList() : Collections.unmodifiableList(supportedRngSource);
        }

        @JsonProperty("supported_rng_source")
        public List<String> getSupportedRngSource() {
            return supportedRngSource;
        }
    }

    /**
     * 硬件信息
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class HardwareInformation {
        private final String family;
        private final String manufacturer;
        @JsonProperty("product_name")
        private final String productName;
        @JsonProperty("serial_number")
        private final String serialNumber;
        @JsonProperty("supported_rng_sources")
        private final SupportedRngSources supportedRngSources;
        private final String uuid;
        private final String version;

        /**
         * The six descriptive fields come from the caller and may be null, in which case they are
         * omitted. The RNG sources are not a parameter and cannot be set from outside.
         */
        public HardwareInformation(String family, String manufacturer, String productName, String serialNumber, String uuid, String version) {
            this.family = family;
            this.manufacturer = manufacturer;
            this.productName = productName;
            this.serialNumber = serialNumber;
            this.uuid = uuid;
            this.version = version;
            // A new list is built for each instance, so no two HardwareInformation objects share a
            // list. The result always holds exactly "random" then "hwrng", in that order.
            List<String> rng = new ArrayList<>();
            rng.add("random");
            rng.add("hwrng");
            this.supportedRngSources = new SupportedRngSources(rng);
        }

        public String getFamily() {
            return family;
        }

        public String getManufacturer() {
            return manufacturer;
        }

        @JsonProperty("product_name")
        public String getProductName() {
            return productName;
        }

        @JsonProperty("serial_number")
        public String getSerialNumber() {
            return serialNumber;
        }

        @JsonProperty("supported_rng_sources")
        public SupportedRngSources getSupportedRngSources() {
            return supportedRngSources;
        }

        public String getUuid() {
            return uuid;
        }

        public String getVersion() {
            return version;
        }
    }

    /**
     * SPM 信息
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Spm {
        /**
         * Priority and status are plain strings with no validation. Host only ever creates this
         * with fixed values.
         */
        private final String priority;
        private final String status;

        public Spm(String priority, String status) {
            this.priority = priority;
            this.status = status;
        }

        public String getPriority() {
            return priority;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * SSH 信息
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Ssh {
        private final String port;

        /**
         * The port is a string, so it serializes as a JSON string. Host always passes "22".
         */
        public Ssh(String port) {
            this.port = port;
        }

        public String getPort() {
            return port;
        }
    }

    /**
     * 电源管理
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class PowerManagement {
        private final String enabled;
        @JsonProperty("automatic_pm_enabled")
        private final String automaticPmEnabled;
        @JsonProperty("kdump_detection")
        private final String kdumpDetection;

        /**
         * No-arg constructor with fixed values. All three flags are the strings "false" or "true",
         * not JSON booleans, so consumers see quoted values.
         */
        public PowerManagement() {
            this.enabled = "false";
            this.automaticPmEnabled = "true";
            this.kdumpDetection = "true";
        }

        public String getEnabled() {
            return enabled;
        }

        @JsonProperty("automatic_pm_enabled")
        public String getAutomaticPmEnabled() {
            return automaticPmEnabled;
        }

        @JsonProperty("kdump_detection")
        public String getKdumpDetection() {
            return kdumpDetection;
        }
    }

    /**
     * SELinux
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class SeLinux {
        private final String mode;

        /**
         * Mode is taken as given. Host always passes "disabled".
         */
        public SeLinux(String mode) {
            this.mode = mode;
        }

        public String getMode() {
            return mode;
        }
    }

    /**
     * KSM
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Ksm {
        private final String enabled;

        /**
         * The enabled flag is a string, not a boolean. Host always passes "false".
         */
        public Ksm(String enabled) {
            this.enabled = enabled;
        }

        public String getEnabled() {
            return enabled;
        }
    }

    /**
     * Device Passthrough
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class DevicePassthrough {
        private final String enabled;

        /**
         * Same string-flag pattern as Ksm. Host always constructs this with "false".
         */
        public DevicePassthrough(String enabled) {
            this.enabled = enabled;
        }

        public String getEnabled() {
            return enabled;
        }
    }

    /**
     * Libvirt 版本
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class LibvirtVersion {
        private final String build;
        @JsonProperty("full_version")
        private final String fullVersion;
        private final String major;
        private final String minor;
        private final String revision;

        /**
         * Every field is a constant. The full_version string and the separate major, minor, build
         * and revision parts are set independently and nothing derives one from another. Changing
         * any of them means editing the others by hand to keep them consistent.
         */
        public LibvirtVersion() {
            this.build = "0";
            this.fullVersion = "libvirt-8.0.0";
            this.major = "8";
            this.minor = "0";
            this.revision = "0";
        }

        public String getBuild() {
            return build;
        }

        @JsonProperty("full_version")
        public String getFullVersion() {
            return fullVersion;
        }

        public String getMajor() {
            return major;
        }

        public String getMinor() {
            return minor;
        }

        public String getRevision() {
            return revision;
        }
    }

    /**
     * iSCSI
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Iscsi {
        private final String initiator;

        /**
         * Host passes an empty string here. Since it is not null, NON_NULL still writes an
         * "initiator" key with an empty value.
         */
        public Iscsi(String initiator) {
            this.initiator = initiator;
        }

        public String getInitiator() {
            return initiator;
        }
    }

    /**
     * oVirt Host 响应
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Host {
        /**
         * The first eleven caller-supplied fields plus cluster may be null and are then omitted.
         * The fixed-value fields below are always non-null, so they always appear in the output.
         */
        private final String id;
        private final String name;
        private final String address;
        private final String status;
        private final String href;
        private final HostCpu cpu;
        private final String memory;
        @JsonProperty("max_scheduling_memory")
        private final String maxSchedulingMemory;
        private final Os os;
        private final Certificate certificate;
        @JsonProperty("hardware_information")
        private final HardwareInformation hardwareInformation;
        private final Spm spm;
        private final Ssh ssh;
        private final String port;
        private final String protocol;
        @JsonProperty("external_status")
        private final String externalStatus;
        @JsonProperty("auto_numa_status")
        private final String autoNumaStatus;
        @JsonProperty("kdump_status")
        private final String kdumpStatus;
        private final Ksm ksm;
        @JsonProperty("numa_supported")
        private final String numaSupported;
        @JsonProperty("power_management")
        private final PowerManagement powerManagement;
        @JsonProperty("se_linux")
        private final SeLinux seLinux;
        @JsonProperty("device_passthrough")
        private final DevicePassthrough devicePassthrough;
        @JsonProperty("reinstallation_required")
        private final String reinstallationRequired;
        @JsonProperty("libvirt_version")
        private final LibvirtVersion libvirtVersion;
        private final Iscsi iscsi;
        private final HrefId cluster;

        /**
         * Many parameters share the String type: id, name, address, status, memory,
         * maxSchedulingMemory and the trailing href. The compiler cannot catch a swapped argument
         * among them. Note that href is the last parameter even though it is stored right after
         * status, and cluster comes just before it.
         */
        public Host(String id, String name, String address, String status,
                    HostCpu cpu, String memory, String maxSchedulingMemory,
                    Os os, Certificate certificate,
                    HardwareInformation hardwareInformation,
                    HrefId cluster, String href) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.status = status;
            // The href is taken from the final constructor argument, not from the fourth position
            // its field order suggests.
            this.href = href;
            this.cpu = cpu;
            this.memory = memory;
            this.maxSchedulingMemory = maxSchedulingMemory;
            this.os = os;
            this.certificate = certificate;
            this.hardwareInformation = hardwareInformation;
            // From here on, every value is a constant independent of the arguments, so every Host
            // in a response reports identical SPM, SSH, port, protocol, status, KSM, NUMA,
            // power-management, SELinux, passthrough, reinstall, libvirt and iSCSI data. Each call
            // builds fresh nested objects rather than sharing instances.
            this.spm = new Spm("5", "none");
            this.ssh = new Ssh("22");
            this.port = "54321";
            this.protocol = "stomp";
            // These status and support flags are strings, so values such as "false" serialize
            // quoted, not as JSON booleans.
            this.externalStatus = "ok";
            this.autoNumaStatus = "unknown";
            this.kdumpStatus = "disabled";
            this.ksm = new Ksm("false");
            this.numaSupported = "false";
            this.powerManagement = new PowerManagement();
            this.seLinux = new SeLinux("disabled");
            this.devicePassthrough = new DevicePassthrough("false");
            this.reinstallationRequired = "false";
            this.libvirtVersion = new LibvirtVersion();
            this.iscsi = new Iscsi("");
            // Cluster is stored as supplied. A null cluster is dropped from the JSON by NON_NULL
            // instead of being written as null.
            this.cluster = cluster;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public String getStatus() {
            return status;
        }

        public String getHref() {
            return href;
        }

        public HostCpu getCpu() {
            return cpu;
        }

        public String getMemory() {
            return memory;
        }

        @JsonProperty("max_scheduling_memory")
        public String getMaxSchedulingMemory() {
            return maxSchedulingMemory;
        }

        public Os getOs() {
            return os;
        }

        public Certificate getCertificate() {
            return certificate;
        }

        @JsonProperty("hardware_information")
        public HardwareInformation getHardwareInformation() {
            return hardwareInformation;
        }

        public Spm getSpm() {
            return spm;
        }

        public Ssh getSsh() {
            return ssh;
        }

        public String getPort() {
            return port;
        }

        public String getProtocol() {
            return protocol;
        }

        @JsonProperty("external_status")
        public String getExternalStatus() {
            return externalStatus;
        }

        @JsonProperty("auto_numa_status")
        public String getAutoNumaStatus() {
            return autoNumaStatus;
        }

        @JsonProperty("kdump_status")
        public String getKdumpStatus() {
            return kdumpStatus;
        }

        public Ksm getKsm() {
            return ksm;
        }

        @JsonProperty("numa_supported")
        public String getNumaSupported() {
            return numaSupported;
        }

        @JsonProperty("power_management")
        public PowerManagement getPowerManagement() {
            return powerManagement;
        }

        @JsonProperty("se_linux")
        public SeLinux getSeLinux() {
            return seLinux;
        }

        @JsonProperty("device_passthrough")
        public DevicePassthrough getDevicePassthrough() {
            return devicePassthrough;
        }

        @JsonProperty("reinstallation_required")
        public String getReinstallationRequired() {
            return reinstallationRequired;
        }

        @JsonProperty("libvirt_version")
        public LibvirtVersion getLibvirtVersion() {
            return libvirtVersion;
        }

        public Iscsi getIscsi() {
            return iscsi;
        }

        public HrefId getCluster() {
            return cluster;
        }
    }

    /**
     * Host 列表响应
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class HostListResponse {
        @JsonProperty("host")
        private final List<Host> host;

        /**
         * A null argument becomes an empty list, so the response always carries a "host" key, for
         * example "host": [] when there are no hosts. A non-null list is wrapped as an
         * unmodifiable view. Hosts the caller adds to or removes from the original list after
         * construction therefore change what is serialized, while mutation through getHost throws
         * UnsupportedOperationException.
         */
        public HostListResponse(List<Host> host) {
            this.host = host == null ? Collections.emptyList() : Collections.unmodifiableList(host);
        }

        @JsonProperty("host")
        public List<Host> getHost() {
            return host;
        }
    }
}
