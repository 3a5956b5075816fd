// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

import java.util.List;

public class CreateVmInstanceAction extends AbstractAction {
    public String name;
    public String imageUuid;
    public String instanceOfferingUuid;
    public List<String> l3NetworkUuids;
    public String clusterUuid;
    public String hostUuid;
    public String strategy;
    public String resourceUuid;
    public Integer cpuNum;
    public Long memorySize;
    public List<?> diskAOs;
    public Long rootDiskSize;
    public String platform;
    public String guestOsType;
    public String architecture;
}
