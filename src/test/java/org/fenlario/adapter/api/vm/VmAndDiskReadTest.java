/*
 * Reads VMs, disks, attachments, NICs and reported devices over HTTP against seeded data. It uses
 * plain lists, searches, max limits, follow, all_content, and the per-scope paths of data center,
 * cluster, host and storage domain. Other tests add VMs and disks, so lists are checked with
 * contains and doesNotContain rather than by exact size, except where max fixes the size. The
 * seeded ids are kept as constants so each scope can be addressed directly.
 */
package org.fenlario.adapter.api.vm;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.fenlario.adapter.PlatformApiTestSupport;

/**
 * VMs, their disks and NICs, the VMs of a scope and disks, from the stand-in's seed: vm-running and
 * vm-paused on host-1, vm-stopped last on host-2; volumes on the local storage of either host and
 * on NFS; NICs on both networks. Other tests add VMs and disks, so whole lists are read with contains.
 */
class VmAndDiskReadTest extends PlatformApiTestSupport {

    /**
     * Prefix joined to each path read through getJson or signedIn.
     */
    static final String API = "/ovirt-engine/api";
    static final String ZONE = "4b239bd2-4274-4686-b6ad-b33ee9eef707";
    static final String CLUSTER = "460ff27e-c78d-4345-8ad0-77c2ca55ed69";
    static final String HOST_1 = "77631fe1-4fab-42b8-bf30-4489f931047c";
    static final String HOST_2 = "9dacccf8-4fea-45ef-8841-b73c8e32691b";
    static final String NFS = "bb04c92f-99f3-44d8-948a-e48a49744e0f";
    /**
     * The local storage of host 2, which holds vm-stopped-data.
     */
    static final String LOCAL_ON_HOST_2 = "1e75d44a-ca80-3eb4-be4d-f3ff8bda8727";
    static final String VM_RUNNING = "276918a1-a822-4fd7-9787-15c1556367af";
    static final String VM_STOPPED = "68be161b-7b5f-4f26-b0da-5e1adfc21496";
    /**
     * Ids of the data disks of vm-stopped and vm-running; reading one under the other VM's path
     * gives 404.
     */
    static final String STOPPED_DATA = "e6bb28ae-a902-45ec-9f87-af894016050b";
    static final String RUNNING_DATA = "c84e12da-4438-48ea-aa13-f1b020f525a4";

    @Test
    void vmsBySearchMaxAndFollow() throws Exception {
        assertThat(names("/vms", "vm")).contains("vm-running", "vm-stopped", "vm-paused");
        // status%3Ddown is the URL-encoded search status=down.
        assertThat(names("/vms?search=status%3Ddown", "vm")).contains("vm-stopped").doesNotContain("vm-running", "vm-paused");
        assertThat(names("/vms?search=host%3Dhost-1", "vm")).contains("vm-running", "vm-paused").doesNotContain("vm-stopped");
        assertThat(names("/vms?max=1", "vm")).hasSize(1);
        // follow=tags embeds each VM's tags in the listing, so the first tag of vm-running can be
        // read without another request.
        JsonNode running = getJson(API + "/vms?search=name%3Dvm-running&follow=tags").path("vm").path(0);
        assertThat(running.path("tags").path("tag").path(0).path("name").asText()).isEqualTo("production");

        // Asking for XML returns each VM with href and id as attributes rather than child
        // elements.
        HttpResponse<String> xml = signedIn(HttpRequest.newBuilder(uri(API + "/vms?search=name%3Dvm-paused"))
                .header("Accept", "application/xml"));
        assertThat(xml.body()).contains("<vms><vm href=\"/ovirt-engine/api/vms/c450181d-3390-422d-9c33-cf61fb93f2b4\" "
                + "id=\"c450181d-3390-422d-9c33-cf61fb93f2b4\"><name>vm-paused</name>");
    }

    @Test
    void aVmWithAllContentAndItsDisksNicsAndReportedDevices() throws Exception {
        // all_content=true adds initialization; the vm-running read below, made without it, has
        // none.
        JsonNode vm = getJson(API + "/vms/" + VM_STOPPED + "?all_content=true");
        assertThat(vm.path("status").asText()).isEqualTo("down");
        assertThat(vm.path("bios").path("type").asText()).isEqualTo("q35_ovmf");
        assertThat(vm.path("initialization").path("configuration").path("data").asText()).contains(STOPPED_DATA);
        assertThat(getJson(API + "/vms/" + VM_RUNNING).has("initialization")).isFalse();

        List<String> domains = new ArrayList<>();
        getJson(API + "/vms/" + VM_RUNNING + "/diskattachments").path("disk_attachment")
                .forEach(a -> domains.add(a.path("disk").path("storage_domains").path("storage_domain").path(0).path("name").asText()));
        // vm-running has one disk on host 1's local storage and one on NFS.
        assertThat(domains).containsExactlyInAnyOrder("local-ps-host-1", "nfs-ps");
        JsonNode attachment = getJson(API + "/vms/" + VM_STOPPED + "/diskattachments/" + STOPPED_DATA);
        assertThat(attachment.path("bootable").asText()).isEqualTo("false");
        // RUNNING_DATA belongs to vm-running, so reading it as an attachment of vm-stopped is
        // refused with 404.
        assertThat(signedIn(HttpRequest.newBuilder(uri(API + "/vms/" + VM_STOPPED + "/diskattachments/" + RUNNING_DATA)))
                .statusCode()).isEqualTo(404);

        assertThat(getJson(API + "/vms/" + VM_STOPPED + "/nics").path("nic").path(0).path("network").path("name").asText())
                .isEqualTo("l3-private");
        assertThat(getJson(API + "/vms/" + VM_RUNNING + "/reporteddevices").path("reported_device").path(0).path("mac")
                .path("address").asText()).isEqualTo("fa:16:3e:00:00:01");
    }

    @Test
    void vmsOfADataCenterClusterHostAndStorageDomain() throws Exception {
        assertThat(names("/datacenters/" + ZONE + "/vms?search=status%3Dup", "vm")).contains("vm-running").doesNotContain("vm-stopped");
        // vm-p* matches by prefix, keeping vm-paused and dropping the other two.
        assertThat(names("/clusters/" + CLUSTER + "/vms?search=name%3Dvm-p*", "vm")).contains("vm-paused")
                .doesNotContain("vm-running", "vm-stopped");
        assertThat(names("/hosts/" + HOST_2 + "/vms", "vm")).contains("vm-stopped").doesNotContain("vm-running", "vm-paused");
        // Scope and search combine: host 1 carries vm-running and vm-paused, and status=paused
        // leaves only vm-paused.
        assertThat(names("/hosts/" + HOST_1 + "/vms?search=status%3Dpaused", "vm")).contains("vm-paused").doesNotContain("vm-running");
        assertThat(names("/storagedomains/" + LOCAL_ON_HOST_2 + "/vms", "vm")).contains("vm-stopped").doesNotContain("vm-running", "vm-paused");
        // The NFS domain holds disks of vm-running and vm-paused, so both match, while vm-stopped
        // does not.
        assertThat(names("/storagedomains/" + NFS + "/vms?search=name%3Dvm-*", "vm")).contains("vm-running", "vm-paused").doesNotContain("vm-stopped");
        assertThat(names("/datacenters/" + ZONE + "/storagedomains/" + NFS + "/vms?search=status%3Dpaused", "vm"))
                .contains("vm-paused").doesNotContain("vm-running");
    }

    @Test
    void disksBySearchMaxAndStorageDomain() throws Exception {
        assertThat(names("/disks", "disk")).contains("vm-running-root", "vm-running-data", "vm-stopped-root", "vm-paused-root");
        assertThat(names("/disks?search=name%3Dvm-stopped*", "disk")).contains("vm-stopped-root", "vm-stopped-data").doesNotContain("vm-running-root");
        assertThat(names("/disks?max=2", "disk")).hasSize(2);
        JsonNode disk = getJson(API + "/disks/" + RUNNING_DATA);
        // 10737418240 bytes is 10 × 1073741824, that is 10 GiB, reported as text.
        assertThat(disk.path("provisioned_size").asText()).isEqualTo("10737418240");
        assertThat(disk.path("storage_domains").path("storage_domain").path(0).path("id").asText()).isEqualTo(NFS);
        // *data matches by suffix within the local domain of host 2.
        assertThat(names("/storagedomains/" + LOCAL_ON_HOST_2 + "/disks?search=name%3D*data", "disk")).contains("vm-stopped-data")
                .doesNotContain("vm-stopped-root", "vm-running-data");
        assertThat(names("/datacenters/" + ZONE + "/storagedomains/" + NFS + "/disks", "disk"))
                .contains("vm-running-data", "vm-paused-root").doesNotContain("vm-running-root");
    }

    @Test
    void unknownMalformedAndAnonymousReads() throws Exception {
        // A well-formed GUID that no seeded object has, so both reads give 404 rather than 400.
        String unknown = "00000000-0000-0000-0000-000000000001";
        assertThat(signedIn(HttpRequest.newBuilder(uri(API + "/vms/" + unknown))).statusCode()).isEqualTo(404);
        assertThat(signedIn(HttpRequest.newBuilder(uri(API + "/disks/" + unknown))).statusCode()).isEqualTo(404);
        assertThat(signedIn(HttpRequest.newBuilder(uri(API + "/vms/not-a-guid/nics"))).statusCode()).isEqualTo(400);
        assertThat(signedIn(HttpRequest.newBuilder(uri(API + "/disks/not-a-guid"))).statusCode()).isEqualTo(400);
        // Without a sign-in, even the list read is refused with 401.
        assertThat(get(API + "/vms", "application/json").statusCode()).isEqualTo(401);
    }
}
