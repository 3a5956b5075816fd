package org.fenlario.adapter.service.vm.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.fenlario.adapter.utils.ovirt.OvfMetadata;

/**
 * The settings of a VM to create, merged by {@link VmConfigFactory} from the create request, its
 * OVF and the platform metadata inside the OVF. Platform, guest OS type and architecture are kept
 * raw; the write service normalizes them.
 */
public final class VmConfig {

    String vmName;
    String description;
    String origin;
    String cloudInitUserData;
    String platform;
    String guestOsType;
    String architecture;
    int cpuNum;
    int cpuSockets;
    int cpuCores;
    int cpuThreads;
    boolean explicitCpuTopology;
    long memorySize;
    /** Bare "UEFI" or "Legacy", or null when no bios type is known. */
    String bootModeTag;
    boolean vmMachineTypeQ35;
    boolean secureBootEnabled;
    String biosType;
    String requestedCpuMode;
    String videoType;
    /** Parallel lists, one entry per disk of the OVF's DiskSection. */
    final List<String> diskIds = new ArrayList<>();
    final List<String> diskAliases = new ArrayList<>();
    final List<String> diskInterfaces = new ArrayList<>();
    final List<String> diskBootables = new ArrayList<>();
    boolean hasOvf;
    boolean hasCustomScript;
    boolean workerMarker;
    String staticIp;
    String staticNetmask;
    String staticGateway;
    /** Field name to the source it was taken from ("cloudInitUserData" for the static network). */
    final Map<String, String> ovfResolutionSources = new LinkedHashMap<>();
    OvfMetadata backupMetadata = new OvfMetadata();
    String ovfXml;

    VmConfig() {
    }

    public String getVmName() { return vmName; }
    public String getDescription() { return description; }
    public String getOrigin() { return origin; }
    public String getCloudInitUserData() { return cloudInitUserData; }
    public String getPlatform() { return platform; }
    public String getGuestOsType() { return guestOsType; }
    public String getArchitecture() { return architecture; }
    public int getCpuNum() { return cpuNum; }
    public int getCpuSockets() { return cpuSockets; }
    public int getCpuCores() { return cpuCores; }
    public int getCpuThreads() { return cpuThreads; }
    public boolean isExplicitCpuTopology() { return explicitCpuTopology; }
    public long getMemorySize() { return memorySize; }
    public String getBootModeTag() { return bootModeTag; }
    public boolean isVmMachineTypeQ35() { return vmMachineTypeQ35; }
    public boolean isSecureBootEnabled() { return secureBootEnabled; }
    public String getBiosType() { return biosType; }
    public String getRequestedCpuMode() { return requestedCpuMode; }
    public String getVideoType() { return videoType; }
    public List<String> getDiskIds() { return diskIds; }
    public List<String> getDiskAliases() { return diskAliases; }
    public List<String> getDiskInterfaces() { return diskInterfaces; }
    public List<String> getDiskBootables() { return diskBootables; }
    public boolean hasOvf() { return hasOvf; }
    public boolean hasCustomScript() { return hasCustomScript; }
    public boolean isWorkerMarker() { return workerMarker; }
    public String getStaticIp() { return staticIp; }
    public String getStaticNetmask() { return staticNetmask; }
    public String getStaticGateway() { return staticGateway; }
    public Map<String, String> getOvfResolutionSources() { return ovfResolutionSources; }
    public OvfMetadata getBackupMetadata() { return backupMetadata; }
    public String getOvfXml() { return ovfXml; }
}
