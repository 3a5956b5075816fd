/*
 * Drives VM, disk, NIC and disk-attachment writes over HTTP, then queries platform records to
 * check the result. It covers where a created VM lands, how power actions and deletes run as jobs,
 * and how a standalone disk is held by a carrier VM. It also covers how attaching a bootable disk
 * swaps the root and builds a cloud-init seed ISO, and how a NIC takes its IP from the VM's
 * cloud-init network config. Each test builds its own VMs and disks through createVm and
 * createDisk, so no test relies on another's state.
 */
package org.fenlario.adapter.api.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.fenlario.adapter.PlatformApiTestSupport;

/**
 * VM writes through the adapter against the platform stand-in: each test makes its own VMs and disks and checks the
 * platform's state with its own queries.
 */
class OvirtVmWriteControllerTest extends PlatformApiTestSupport {

    /**
     * The same host as the placement id in the XML create body, in the dash-less form that the
     * platform record stores.
     */
    private static final String HOST_2 = "9dacccf84fea45ef8841b73c8e32691b";
    private static final String L3_PRIVATE = "f749c603-b204-4180-9185-be35e70b3b85";
    private static final String CLOUD_INIT = "#cloud-config\\nnetwork:\\n  ethernets:\\n    eth0:\\n"
            + "      addresses: [192.168.50.7/24]\\n      gateway4: 192.168.50.1\\n";

    @Test
    void createFromXmlIsStoppedWithPlaceholderRootOnThePlacementHostWhateverTheClusterId() throws Exception {
        // The cluster id names no cluster, yet the VM still lands in CLUSTER, and the placement
        // host becomes its recorded last host.
        HttpResponse<String> created = signedIn(HttpRequest.newBuilder(uri("/ovirt-engine/api/vms"))
                .header("Content-Type", "application/xml").POST(HttpRequest.BodyPublishers.ofString(
                        "<vm><name>w-xml</name><cluster id=\"no-such-cluster\"/><memory>1073741824</memory>"
                                + "<cpu><topology><sockets>1</sockets><cores>2</cores><threads>1</threads></topology></cpu>"
                                + "<placement_policy><hosts><host id=\"9dacccf8-4fea-45ef-8841-b73c8e32691b\"/></hosts></placement_policy>"
                                + "<initialization><custom_script>#cloud-config\nhostname: w-xml\n</custom_script></initialization></vm>")));
        assertEquals(201, created.statusCode(), created.body());
        String id = JSON.readTree(created.body()).path("id").asText();
        assertEquals("down", getJson("/ovirt-engine/api/vms/" + id).path("status").asText());

        JsonNode vm = platform("VmInstance", "uuid=" + raw(id)).get(0);
        assertEquals(CLUSTER, vm.path("clusterUuid").asText());
        assertEquals(HOST_2, vm.path("lastHostUuid").asText());
        // 1 socket × 2 cores × 1 thread gives cpuNum 2.
        assertEquals(2, vm.path("cpuNum").asInt());
        // A VM created without disks gets a placeholder root volume of 1048576 bytes.
        assertEquals(1048576, platform("Volume", "uuid=" + vm.path("rootVolumeUuid").asText()).get(0).path("size").asLong());
    }

    @Test
    void startStopAndShutdownRunAsJobs() throws Exception {
        String id = createVm("w-power", "\"initialization\":{\"configuration\":{\"type\":\"ovf\",\"data\":"
                + "\"<ovf:Envelope xmlns:ovf='http://schemas.dmtf.org/ovf/envelope/1/'><Content><Name>old</Name></Content></ovf:Envelope>\"}}");
        JsonNode started = postOk("/ovirt-engine/api/vms/" + id + "/start", "");
        // The start response carries a job href, and the job already reads finished when fetched
        // right after, with a description naming the VM.
        JsonNode job = getJson(started.path("job").path("href").asText());
        assertEquals("finished", job.path("status").asText(), job.toString());
        assertTrue(job.path("description").asText().contains("Starting VM " + id));
        assertEquals("up", getJson("/ovirt-engine/api/vms/" + id).path("status").asText());
        // Starting runs the VM on its last recorded host, so hostUuid equals lastHostUuid.
        assertEquals(platform("VmInstance", "uuid=" + raw(id)).get(0).path("lastHostUuid").asText(),
                platform("VmInstance", "uuid=" + raw(id)).get(0).path("hostUuid").asText());

        postOk("/ovirt-engine/api/vms/" + id + "/shutdown", "");
        assertEquals("down", getJson("/ovirt-engine/api/vms/" + id).path("status").asText());
        postOk("/ovirt-engine/api/vms/" + id + "/start", "");
        postOk("/ovirt-engine/api/vms/" + id + "/stop", "");
        // After start and then stop, the platform state reads Stopped.
        assertEquals("Stopped", platform("VmInstance", "uuid=" + raw(id)).get(0).path("state").asText());
    }

    @Test
    void deleteRemovesTheVmAndItsRoot() throws Exception {
        String id = createVm("w-delete", "");
        String root = platform("VmInstance", "uuid=" + raw(id)).get(0).path("rootVolumeUuid").asText();
        // The delete body carries a job link; once that job reads finished, the VM and its root
        // volume are expected to be gone.
        JsonNode deleted = JSON.readTree(signedIn(HttpRequest.newBuilder(uri("/ovirt-engine/api/vms/" + id)).DELETE()).body());
        assertEquals("finished", getJson(deleted.path("job").path("href").asText()).path("status").asText());

        assertEquals(0, platform("VmInstance", "uuid=" + raw(id)).size());
        assertEquals(0, platform("Volume", "uuid=" + root).size());
        assertFalse(getJson("/ovirt-engine/api/vms").toString().contains(id));
    }

    @Test
    void diskCreateUpdateDeleteKeepsItsWorkspaceVolumeAndRefusesSizeZero() throws Exception {
        String diskId = createDisk("w-disk", 1 << 20);
        JsonNode volume = platform("Volume", "uuid=" + raw(diskId)).get(0);
        // A disk created on its own is held by a carrier VM whose name starts with
        // ovirt-direct-carrier-.
        String carrier = volume.path("vmInstanceUuid").asText();
        assertTrue(platform("VmInstance", "uuid=" + carrier).get(0).path("name").asText().startsWith("ovirt-direct-carrier-"));

        HttpResponse<String> updated = signedIn(HttpRequest.newBuilder(uri("/ovirt-engine/api/disks/" + diskId))
                .header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"name\":\"renamed\"}")));
        // A rename answers with the disk status locked.
        assertEquals("locked", JSON.readTree(updated.body()).path("status").asText());

        assertEquals(200, signedIn(HttpRequest.newBuilder(uri("/ovirt-engine/api/disks/" + diskId)).DELETE()).statusCode());
        assertEquals(0, platform("Volume", "uuid=" + raw(diskId)).size());
        // Deleting the disk also removes its carrier VM.
        assertEquals(0, platform("VmInstance", "uuid=" + carrier).size());

        // A provisioned_size of 0 is refused with 400.
        HttpResponse<String> empty = signedIn(HttpRequest.newBuilder(uri("/ovirt-engine/api/disks"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
                        "{\"name\":\"w-empty\",\"provisioned_size\":0,\"storage_domains\":{\"storage_domain\":[{\"id\":\""
                                + NFS_STORAGE_DOMAIN + "\"}]}}")));
        assertEquals(400, empty.statusCode());
    }

    @Test
    void dataDiskIsAttachedWithItsInterfaceAndDetached() throws Exception {
        String id = createVm("w-data", "");
        String diskId = createDisk("w-data-disk", 1 << 20);
        // bootable is the string "false" here, not a JSON boolean, and it is still accepted.
        JsonNode attachment = postOk("/ovirt-engine/api/vms/" + id + "/diskattachments",
                "{\"bootable\":\"false\",\"interface\":\"virtio_scsi\",\"disk\":{\"id\":\"" + diskId + "\"}}");
        JsonNode volume = platform("Volume", "uuid=" + raw(diskId)).get(0);
        assertEquals(raw(id), volume.path("vmInstanceUuid").asText());
        assertEquals("Data", volume.path("type").asText());
        // The virtio_scsi interface is recorded as one SystemTag on the volume that matches
        // capability::virtio-scsi%.
        assertEquals(1, platform("SystemTag", "resourceUuid=" + raw(diskId), "tag~=capability::virtio-scsi%").size());
        assertTrue(getJson("/ovirt-engine/api/vms/" + id + "/diskattachments").toString().contains(diskId));

        signedIn(HttpRequest.newBuilder(uri(attachment.path("href").asText())).DELETE());
        // Detaching keeps the volume but clears its VM link.
        assertTrue(platform("Volume", "uuid=" + raw(diskId)).get(0).path("vmInstanceUuid").isNull());
    }

    @Test
    void bootableDiskReplacesThePlaceholderRootAndBringsTheCloudInitSeedIso() throws Exception {
        String id = createVm("w-boot", "\"initialization\":{\"custom_script\":\"" + CLOUD_INIT + "\"}");
        String placeholder = platform("VmInstance", "uuid=" + raw(id)).get(0).path("rootVolumeUuid").asText();
        // 2 << 20 is 2097152 bytes, larger than the 1048576-byte placeholder.
        String diskId = createDisk("w-boot-disk", 2 << 20);
        postOk("/ovirt-engine/api/vms/" + id + "/diskattachments",
                "{\"bootable\":true,\"interface\":\"virtio\",\"disk\":{\"id\":\"" + diskId + "\"}}");

        JsonNode vm = platform("VmInstance", "uuid=" + raw(id)).get(0);
        assertEquals(raw(diskId), vm.path("rootVolumeUuid").asText());
        assertEquals("Root", platform("Volume", "uuid=" + raw(diskId)).get(0).path("type").asText());
        // The placeholder root is deleted, not kept as a data disk.
        assertEquals(0, platform("Volume", "uuid=" + placeholder).size());
        // The cloud-init seed ISO is found through the VM's first CD-ROM.
        JsonNode iso = platform("Image", "uuid=" + vm.path("vmCdRoms").get(0).path("isoUuid").asText()).get(0);
        assertEquals("Ready", iso.path("status").asText());
        assertTrue(iso.path("name").asText().startsWith("cloud-init-seed-" + raw(id)));
        assertTrue(iso.path("size").asLong() > 0);
    }

    @Test
    void nicTakesTheRestoreStaticIpOnItsProfileNetworkAndNeedsAValidProfile() throws Exception {
        String id = createVm("w-nic", "\"initialization\":{\"custom_script\":\"" + CLOUD_INIT + "\"}");
        JsonNode nic = postOk("/ovirt-engine/api/vms/" + id + "/nics",
                "{\"name\":\"nic1\",\"vnic_profile\":{\"id\":\"" + L3_PRIVATE + "\"}}");
        JsonNode platformNic = platform("VmNic", "uuid=" + raw(nic.path("id").asText())).get(0);
        // The IP comes from the addresses line of the VM's cloud-init script.
        assertEquals("192.168.50.7", platformNic.path("ip").asText());
        assertEquals(raw(L3_PRIVATE), platformNic.path("l3NetworkUuid").asText());
        assertTrue(getJson("/ovirt-engine/api/vms/" + id + "/nics").toString().contains(nic.path("id").asText()));

        signedIn(HttpRequest.newBuilder(uri(nic.path("href").asText())).DELETE());
        // Deleting the NIC by its href leaves the VM with no NICs.
        assertEquals(0, platform("VmNic", "vmInstanceUuid=" + raw(id)).size());

        HttpResponse<String> invalid = signedIn(HttpRequest.newBuilder(uri("/ovirt-engine/api/vms/" + id + "/nics"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
                        "{\"name\":\"nic2\",\"vnic_profile\":{\"id\":\"not-a-profile\"}}")));
        // A profile id that is not a GUID gives 400.
        assertEquals(400, invalid.statusCode());
    }
}
