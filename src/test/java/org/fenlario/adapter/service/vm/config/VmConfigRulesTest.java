/*
 * Builds VmConfig objects from CreateVmRequest JSON with VmConfigFactory, turns them into
 * SystemTagPlan tag lists and checks which source wins for each setting. The first test feeds a
 * full OVF whose UserDefinedProperties carry serialized OvfMetadata, so request fields, metadata
 * properties and OVF elements all compete. The other tests cover BIOS and CPU mode tags, CPU
 * topology defaults, and static network settings parsed from a cloud-init or shell script.
 */
package org.fenlario.adapter.service.vm.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.fenlario.adapter.service.vm.dto.OvirtVmWriteDtos.CreateVmRequest;
import org.fenlario.adapter.utils.ovirt.OvfMetadata;
import org.fenlario.adapter.utils.ovirt.OvfUserProperties;
import org.junit.jupiter.api.Test;
import org.springframework.web.util.HtmlUtils;

class VmConfigRulesTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * A 32-character hex string used as the middle field of the staticIp tags.
     */
    private static final String L3 = "0123456789abcdef0123456789abcdef";

    @Test
    void requestWinsThenPlatformMetadataThenOvfElements() throws Exception {
        OvfMetadata metadata = new OvfMetadata();
        metadata.putProperty("platform", "Linux");
        metadata.putProperty("biosType", "i440fx_ovmf");
        metadata.addResource("vm1", "VmInstanceVO").addTag().setField("tag", "bootMode::UEFI");
        // Across both vm1 addResource calls and the NIC resource, the test adds four tags in all.
        OvfMetadata.OvfResource vm = metadata.addResource("vm1", "VmInstanceVO");
        vm.addTag().setField("tag", "driver::virtio");
        vm.addTag().setField("tag", "staticIp::" + L3 + "::10.0.0.9");
        metadata.addResource("nic1", "VmNicVO").addTag().setField("tag", "staticIp::" + L3 + "::10.0.0.9");
        // The OVF gives name old-name, BIOS code 1, 2 sockets of 2 cores with 1 thread, 2048 of
        // memory and two disks; the metadata is HTML-escaped so its text survives inside the XML
        // element.
        String ovf = "<ovf:Envelope xmlns:ovf=\"http://schemas.dmtf.org/ovf/envelope/1/\""
                + " xmlns:rasd=\"urn:rasd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<Section xsi:type=\"ovf:DiskSection_Type\">"
                + "<Disk ovf:diskId=\"d1\" ovf:disk-alias=\"root\" ovf:disk-interface=\"VirtIO\" ovf:boot=\"true\"/>"
                + "<Disk ovf:diskId=\"d2\" ovf:disk-alias=\"data\" ovf:disk-interface=\"IDE\" ovf:boot=\"false\"/></Section>"
                + "<Content xsi:type=\"ovf:VirtualSystem_Type\"><Name>old-name</Name><BiosType>1</BiosType>"
                + "<UserDefinedProperties>" + HtmlUtils.htmlEscape(OvfUserProperties.serialize(metadata)) + "</UserDefinedProperties>"
                + "<Section xsi:type=\"ovf:OperatingSystemSection_Type\"><Description>rhel_8x64</Description></Section>"
                + "<Section xsi:type=\"ovf:VirtualHardwareSection_Type\">"
                + "<Item><rasd:ResourceType>3</rasd:ResourceType><rasd:num_of_sockets>2</rasd:num_of_sockets>"
                + "<rasd:cpu_per_socket>2</rasd:cpu_per_socket><rasd:threads_per_cpu>1</rasd:threads_per_cpu></Item>"
                + "<Item><rasd:ResourceType>4</rasd:ResourceType><rasd:VirtualQuantity>2048</rasd:VirtualQuantity></Item>"
                + "</Section></Content></ovf:Envelope>";
        ObjectNode body = MAPPER.createObjectNode().put("name", "restored");
        body.putObject("initialization").putObject("configuration").put("type", "ovf").put("data", ovf);

        VmConfig config = VmConfigFactory.fromRequest(MAPPER.treeToValue(body, CreateVmRequest.class));
        SystemTagPlan plan = SystemTagPlan.fromConfig(config);

        // The request name beats the OVF Name element.
        assertEquals("restored", config.getVmName());
        assertEquals("rhel_8x64", config.getGuestOsType());
        assertEquals("Linux", config.getPlatform());
        // The OVF quantity 2048 is taken as MiB: 2048 × 1024 × 1024 = 2147483648 bytes.
        assertEquals(2048L * 1024 * 1024, config.getMemorySize());
        assertTrue(config.isExplicitCpuTopology());
        // 2 sockets × 2 cores × 1 thread gives 4 CPUs, and a topology read from the OVF counts as
        // explicit.
        assertEquals(4, config.getCpuNum());
        assertEquals(Arrays.asList("d1", "d2"), config.getDiskIds());
        // Disk order follows the OVF, and interface names come out lower-cased (VirtIO to virtio,
        // IDE to ide).
        assertEquals(Arrays.asList("virtio", "ide"), config.getDiskInterfaces());
        assertEquals(Arrays.asList("true", "false"), config.getDiskBootables());
        // The metadata's i440fx_ovmf beats the OVF's lossy code 1 (Legacy).
        assertEquals("UEFI", config.getBootModeTag());
        assertFalse(config.isVmMachineTypeQ35());
        // The plan holds the derived boot mode, the qxl video tag and the driver tag carried over
        // from the metadata. The metadata's own bootMode and vm staticIp tags are reported as
        // skipped, while the NIC's staticIp goes to the NIC backup list under the name staticIp.
        assertEquals(Arrays.asList("bootMode::UEFI", "resourceConfig::vm::videoType::qxl", "driver::virtio"),
                plan.getSystemTags());
        assertEquals(Arrays.asList("bootMode::UEFI", "staticIp::" + L3 + "::10.0.0.9"), plan.getSkippedSystemTags());
        assertEquals(1, plan.getBackupNicSystemTags().size());
        assertEquals("staticIp", plan.getBackupNicSystemTagConfigs().get(0).get("name"));
        // Four backup tags, the same count as the tags added across both resources.
        assertEquals(4, plan.getBackupSystemTags().size());
        assertFalse(config.isWorkerMarker());
    }

    @Test
    void biosTypeAndCpuModeGiveTheTagsTheReadSideParses() throws Exception {
        // q35_secure_boot yields UEFI boot, the q35 machine type and the secure boot tag, and
        // host_passthrough is written with a hyphen both in the CPU mode and in its resourceConfig
        // tag.
        SystemTagPlan secure = planFor("{\"bios\":{\"type\":\"q35_secure_boot\"},\"cpu\":{\"mode\":\"host_passthrough\"}}");
        assertEquals("host-passthrough", secure.getCpuMode());
        assertEquals(Arrays.asList("bootMode::UEFI", "vmMachineType::q35", SystemTagPlan.SECURE_BOOT_TAG,
                "resourceConfig::kvm::vm.cpuMode::host-passthrough", "resourceConfig::vm::videoType::qxl"),
                secure.getSystemTags());
        assertTrue(SystemTagPlan.SECURE_BOOT_TAG.contains("enable.uefi.secure.boot::true"));

        // q35_sea_bios gives Legacy boot on q35, and the custom CPU mode is written as none.
        SystemTagPlan legacyQ35 = planFor("{\"bios\":{\"type\":\"q35_sea_bios\"},\"cpu\":{\"mode\":\"custom\"}}");
        assertEquals(Arrays.asList("bootMode::Legacy", "vmMachineType::q35",
                "resourceConfig::kvm::vm.cpuMode::none", "resourceConfig::vm::videoType::qxl"), legacyQ35.getSystemTags());

        // cluster_default adds no boot or machine tags and leaves the CPU mode null, so only the
        // qxl video tag remains.
        SystemTagPlan clusterDefault = planFor("{\"bios\":{\"type\":\"cluster_default\"}}");
        assertNull(clusterDefault.getCpuMode());
        assertEquals(Collections.singletonList("resourceConfig::vm::videoType::qxl"), clusterDefault.getSystemTags());
    }

    @Test
    void cpuTopologyIsExplicitOnlyWhenGiven() throws Exception {
        // Only cores is given, so sockets and threads default to 1 and the CPU count is 1 × 3 × 1
        // = 3; the topology still counts as explicit.
        VmConfig partial = configFor("{\"cpu\":{\"topology\":{\"cores\":\"3\"}}}");
        assertTrue(partial.isExplicitCpuTopology());
        assertEquals(Arrays.asList(3, 1, 3, 1), Arrays.asList(partial.getCpuNum(), partial.getCpuSockets(),
                partial.getCpuCores(), partial.getCpuThreads()));

        // Without a CPU section all four counts are 1 and the topology is not explicit; request
        // memory is already in bytes and is kept as is.
        VmConfig none = configFor("{\"memory\":\"4294967296\"}");
        assertFalse(none.isExplicitCpuTopology());
        assertEquals(Arrays.asList(1, 1, 1, 1), Arrays.asList(none.getCpuNum(), none.getCpuSockets(),
                none.getCpuCores(), none.getCpuThreads()));
        assertEquals(4294967296L, none.getMemorySize());
    }

    @Test
    void staticNetworkComesFromTheCloudInitScript() throws Exception {
        String netplan = "write_files:\n- path: /etc/netplan/50.yaml\n  content: |\n    network:\n      ethernets:\n"
                + "        eth0:\n          addresses:\n            - 192.168.7.20/22\n          gateway4: 192.168.4.1\n";
        VmConfig config = configFor(MAPPER.writeValueAsString(Collections.singletonMap("initialization",
                Collections.singletonMap("custom_script", netplan))));
        assertEquals("192.168.7.20", config.getStaticIp());
        assertEquals("255.255.252.0", config.getStaticNetmask());
        assertEquals("192.168.4.1", config.getStaticGateway());
        assertEquals("cloudInitUserData", config.getOvfResolutionSources().get("staticNetmask"));
        // The script had no #cloud-config header, yet the stored user data starts with one.
        assertTrue(config.getCloudInitUserData().startsWith("#cloud-config\n"));
        assertTrue(config.isWorkerMarker());

        // A shell script echoing ifcfg lines supplies address and netmask only. The gateway
        // therefore stays null with no source entry, and the script keeps its #!/bin/sh start with
        // no header added.
        VmConfig ifcfg = configFor(MAPPER.writeValueAsString(Collections.singletonMap("initialization",
                Collections.singletonMap("custom_script", "#!/bin/sh\necho 'IPADDR=10.1.2.3\nNETMASK=255.255.255.128' >> ifcfg-eth0\n"))));
        assertEquals("10.1.2.3", ifcfg.getStaticIp());
        assertEquals("255.255.255.128", ifcfg.getStaticNetmask());
        assertNull(ifcfg.getStaticGateway());
        assertFalse(ifcfg.getOvfResolutionSources().containsKey("staticGateway"));
        assertTrue(ifcfg.getCloudInitUserData().startsWith("#!/bin/sh"));
    }

    private static VmConfig configFor(String json) throws Exception {
        return VmConfigFactory.fromRequest(MAPPER.readValue(json, CreateVmRequest.class));
    }

    private static SystemTagPlan planFor(String json) throws Exception {
        return SystemTagPlan.fromConfig(configFor(json));
    }
}
