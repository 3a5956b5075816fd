// Stand-in for the platform management server: VMs, volumes, NICs, images (with slice uploads), system tags, HA level and monitor number.
package org.fenlario.stub.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import static org.fenlario.stub.platform.PlatformServer.MAPPER;

/**
 * The VM, volume, network and image actions, working on the inventory and the volume files. A volume file is
 * {@code <uuid>.qcow2} in the data folder (made on first use); an image's file is {@code <uuid>.image}, written by
 * the slice uploads that {@code PUT} to {@code /imagestore/upload/<image uuid>}. Deleted volumes move to the kind
 * {@code DeletedVolume}, out of the queries, until expunged.
 */
class VmActions {

    private static final String UPLOAD_PATH = "/imagestore/upload/";

    private final PlatformServer server;
    private final Inventory inventory;

    private VmActions(PlatformServer server) {
        this.server = server;
        this.inventory = server.inventory;
    }

    static void install(PlatformServer server) {
        VmActions a = new VmActions(server);
        server.register("CreateVmInstanceAction", (body, session) -> a.vmResult(a.createVm(body)));
        server.register("StartVmInstanceAction", (body, session) -> a.vmResult(a.start(a.vm(body.path("uuid").asText()))));
        server.register("StopVmInstanceAction", (body, session) -> a.vmResult(a.stop(a.vm(body.path("uuid").asText()), "Stopped")));
        server.register("DestroyVmInstanceAction", (body, session) -> a.vmResult(a.stop(a.vm(body.path("uuid").asText()), "Destroyed")));
        server.register("ExpungeVmInstanceAction", (body, session) -> a.expungeVm(a.vm(body.path("uuid").asText())));
        server.register("SetVmBootVolumeAction", (body, session) -> a.setBootVolume(body));
        server.register("SetVmMonitorNumberAction", (body, session) -> a.vmResult(a.vm(body.path("uuid").asText())
                .put("monitorNumber", body.path("monitorNumber").asInt())));
        server.register("DeleteVmInstanceHaLevelAction", (body, session) -> a.deleteHaLevel(a.vm(body.path("uuid").asText())));
        server.register("AttachL3NetworkToVmAction", (body, session) -> a.vmResult(a.attachL3(body)));
        server.register("DetachL3NetworkFromVmAction", (body, session) -> a.vmResult(a.detachL3(body.path("vmNicUuid").asText())));
        server.register("CreateDataVolumeAction", (body, session) -> PlatformServer.inventoryResult(a.createVolume(body, body.path("diskSize").asLong(), null)));
        server.register("CreateDataVolumeFromVolumeTemplateAction", (body, session) -> PlatformServer.inventoryResult(a.fromTemplate(body)));
        server.register("CreateDataVolumeFromVolumeSnapshotAction", (body, session) -> PlatformServer.inventoryResult(a.fromSnapshot(body)));
        server.register("AttachDataVolumeToVmAction", (body, session) -> PlatformServer.inventoryResult(a.attachVolume(body)));
        server.register("DetachDataVolumeFromVmAction", (body, session) -> PlatformServer.inventoryResult(a.detachVolume(body)));
        server.register("DeleteDataVolumeAction", (body, session) -> a.deleteVolume(body.path("uuid").asText()));
        server.register("ExpungeDataVolumeAction", (body, session) -> a.expungeVolume(body.path("uuid").asText()));
        server.register("LocalStorageMigrateVolumeAction", (body, session) -> PlatformServer.inventoryResult(a.migrate(body)));
        server.register("AddImageAction", (body, session) -> PlatformServer.inventoryResult(a.addImage(body)));
        server.register("GetUploadImageJobDetailsAction", (body, session) -> a.uploadJobDetails(body.path("imageId").asText()));
        server.register("UpdateImageAction", (body, session) -> PlatformServer.inventoryResult(server.inventory.find("Image", body.path("uuid").asText())
                .put("mediaType", body.path("mediaType").asText())));
        server.register("DeleteImageAction", (body, session) -> PlatformServer.inventoryResult(server.inventory.find("Image", body.path("uuid").asText())
                .put("status", "Deleted")));
        server.register("ExpungeImageAction", (body, session) -> a.expungeImage(body.path("imageUuid").asText()));
        server.register("AttachIsoToVmInstanceAction", (body, session) -> a.vmResult(a.attachIso(body)));
        server.register("CreateSystemTagAction", (body, session) -> PlatformServer.inventoryResult(a.systemTag(body.path("resourceUuid").asText(),
                body.path("resourceType").asText(), body.path("tag").asText())));
        server.http.createContext(UPLOAD_PATH, a::upload);
    }

    // ---- VMs

    private ObjectNode createVm(JsonNode body) {
        String hostUuid = body.path("hostUuid").asText(null);
        String clusterUuid = body.path("clusterUuid").asText(null);
        if (clusterUuid == null) {
            clusterUuid = hostUuid != null ? inventory.find("Host", hostUuid).path("clusterUuid").asText()
                    : first("Cluster", "state=Enabled").path("uuid").asText();
        }
        ObjectNode cluster = inventory.find("Cluster", clusterUuid);
        if (hostUuid == null) {
            hostUuid = first("Host", "clusterUuid=" + clusterUuid, "state=Enabled", "status=Connected").path("uuid").asText();
        }
        ObjectNode image = body.hasNonNull("imageUuid") ? inventory.find("Image", body.get("imageUuid").asText()) : null;
        boolean stopped = "CreateStopped".equals(body.path("strategy").asText());
        String uuid = body.hasNonNull("resourceUuid") ? body.get("resourceUuid").asText() : Inventory.newUuid();
        if (!inventory.select("VmInstance", List.of("uuid=" + uuid)).isEmpty()) {
            throw new PlatformServer.ApiException("SYS.1005", "VM " + uuid + " already exists");
        }
        ObjectNode vm = MAPPER.createObjectNode().put("uuid", uuid).put("name", body.path("name").asText())
                .put("zoneUuid", cluster.path("zoneUuid").asText()).put("clusterUuid", clusterUuid)
                .put("hostUuid", stopped ? null : hostUuid).put("lastHostUuid", hostUuid)
                .put("imageUuid", image != null ? image.path("uuid").asText() : null).put("type", "UserVm")
                .put("hypervisorType", "KVM").put("state", stopped ? "Stopped" : "Running")
                .put("platform", body.path("platform").asText(image != null ? image.path("platform").asText("Linux") : "Linux"))
                .put("guestOsType", body.path("guestOsType").asText(null)).put("architecture", body.path("architecture").asText("x86_64"))
                .put("cpuNum", body.path("cpuNum").asInt(1)).put("memorySize", body.path("memorySize").asLong(1L << 30))
                .put("createDate", now()).put("lastOpDate", now());
        inventory.list("VmInstance").add(vm);
        JsonNode bootDisk = MAPPER.createObjectNode();
        for (JsonNode disk : body.path("diskAOs")) {
            bootDisk = disk.path("boot").asBoolean() ? disk : bootDisk;
        }
        long size = body.path("rootDiskSize").asLong(bootDisk.path("size").asLong(image != null ? image.path("size").asLong() : 0));
        ObjectNode spec = MAPPER.createObjectNode().put("name", bootDisk.path("name").asText("ROOT-for-" + vm.path("name").asText()))
                .put("primaryStorageUuid", bootDisk.path("primaryStorageUuid").asText(
                        first("PrimaryStorage", "attachedClusterUuids=" + clusterUuid, "state=Enabled").path("uuid").asText()));
        spec.putArray("systemTags").add("localStorage::hostUuid::" + hostUuid);
        ObjectNode root = createVolume(spec, size, image != null ? imageFile(image) : null).put("type", "Root")
                .put("vmInstanceUuid", uuid).put("deviceId", 0).put("rootImageUuid", vm.path("imageUuid").asText(null));
        vm.put("rootVolumeUuid", root.path("uuid").asText());
        body.path("systemTags").forEach(t -> systemTag(uuid, "VmInstanceVO", t.asText()));
        body.path("l3NetworkUuids").forEach(l3 -> attachL3(MAPPER.createObjectNode().put("vmInstanceUuid", uuid)
                .put("l3NetworkUuid", l3.asText())));
        return vm;
    }

    private ObjectNode start(ObjectNode vm) {
        if ("Destroyed".equals(vm.path("state").asText())) {
            throw new PlatformServer.ApiException("SYS.1005", "VM " + vm.path("uuid").asText() + " is destroyed");
        }
        String host = vm.hasNonNull("lastHostUuid") ? vm.get("lastHostUuid").asText()
                : first("Host", "clusterUuid=" + vm.path("clusterUuid").asText(), "state=Enabled").path("uuid").asText();
        return vm.put("state", "Running").put("hostUuid", host).put("lastHostUuid", host).put("lastOpDate", now());
    }

    private ObjectNode stop(ObjectNode vm, String state) {
        if ("Destroyed".equals(vm.path("state").asText())) {
            throw new PlatformServer.ApiException("SYS.1005", "VM " + vm.path("uuid").asText() + " is destroyed");
        }
        if (vm.hasNonNull("hostUuid")) {
            vm.put("lastHostUuid", vm.get("hostUuid").asText());
        }
        return vm.put("state", state).putNull("hostUuid").put("lastOpDate", now());
    }

    /** Removes a destroyed VM with its root volume, NICs and system tags; its data volumes are detached. */
    private ObjectNode expungeVm(ObjectNode vm) {
        String uuid = vm.path("uuid").asText();
        if (!"Destroyed".equals(vm.path("state").asText())) {
            throw new PlatformServer.ApiException("SYS.1005", "VM " + uuid + " must be destroyed before it is expunged");
        }
        for (ObjectNode volume : stored("Volume", "vmInstanceUuid=" + uuid)) {
            if ("Root".equals(volume.path("type").asText())) {
                removeVolume(volume);
            } else {
                volume.putNull("vmInstanceUuid").putNull("deviceId");
            }
        }
        inventory.list("VmNic").removeAll(stored("VmNic", "vmInstanceUuid=" + uuid));
        inventory.list("SystemTag").removeAll(stored("SystemTag", "resourceUuid=" + uuid));
        inventory.list("VmInstance").remove(vm);
        return MAPPER.createObjectNode();
    }

    /** The volume becomes the VM's root; the old root stays attached as a data volume on the volume's device. */
    private ObjectNode setBootVolume(JsonNode body) {
        ObjectNode vm = vm(body.path("vmInstanceUuid").asText());
        ObjectNode volume = attachedVolume(body.path("volumeUuid").asText(), vm.path("uuid").asText());
        stored("Volume", "vmInstanceUuid=" + vm.path("uuid").asText(), "type=Root")
                .forEach(old -> old.put("type", "Data").set("deviceId", volume.get("deviceId")));
        volume.put("type", "Root").put("deviceId", 0);
        return vmResult(vm.put("rootVolumeUuid", volume.path("uuid").asText()));
    }

    private ObjectNode deleteHaLevel(ObjectNode vm) {
        inventory.list("SystemTag").removeAll(stored("SystemTag", "resourceUuid=" + vm.path("uuid").asText(), "tag~=ha::%"));
        return MAPPER.createObjectNode();
    }

    /** A NIC on the L3 network with the static IP asked for (netmask and gateway from the NIC tags) or the lowest free one. */
    private ObjectNode attachL3(JsonNode body) {
        ObjectNode vm = vm(body.path("vmInstanceUuid").asText());
        String l3 = inventory.find("L3Network", body.path("l3NetworkUuid").asText()).path("uuid").asText();
        List<String> used = stored("VmNic", "l3NetworkUuid=" + l3).stream().map(n -> n.path("ip").asText()).collect(Collectors.toList());
        String ip = body.hasNonNull("staticIp") ? body.get("staticIp").asText()
                : Stream.iterate(10, n -> n + 1).map(n -> "10.0.0." + n).filter(a -> !used.contains(a)).findFirst().orElseThrow();
        if (used.contains(ip)) {
            throw new PlatformServer.ApiException("SYS.1005", "IP " + ip + " is already used on L3 network " + l3);
        }
        String nicUuid = Inventory.newUuid();
        int deviceId = stored("VmNic", "vmInstanceUuid=" + vm.path("uuid").asText()).stream()
                .mapToInt(n -> n.path("deviceId").asInt() + 1).max().orElse(0);
        // Without NIC system tags, the netmask and gateway fall back to fixed values in this stub,
        // where the platform takes them from the L3 network's IP range.
        ObjectNode nic = MAPPER.createObjectNode().put("uuid", nicUuid).put("vmInstanceUuid", vm.path("uuid").asText())
                .put("l3NetworkUuid", l3).put("ip", ip).put("netmask", nicTag(body, "ipv4Netmask::" + l3 + "::", "255.255.255.0"))
                .put("gateway", nicTag(body, "ipv4Gateway::" + l3 + "::", "10.0.0.1"))
                .put("mac", String.format("fa:16:3e:%02x:%02x:%02x", ThreadLocalRandom.current().nextInt(256),
                        ThreadLocalRandom.current().nextInt(256), ThreadLocalRandom.current().nextInt(256)))
                .put("internalName", "vnic" + deviceId).put("deviceId", deviceId).put("driverType", "virtio")
                .put("type", "VNIC").put("createDate", now()).put("lastOpDate", now());
        nic.putArray("usedIps").addObject().put("ip", ip).put("ipVersion", 4).put("l3NetworkUuid", l3)
                .put("vmNicUuid", nicUuid).put("netmask", nic.path("netmask").asText()).put("gateway", nic.path("gateway").asText());
        inventory.list("VmNic").add(nic);
        if (!vm.hasNonNull("defaultL3NetworkUuid")) {
            vm.put("defaultL3NetworkUuid", l3);
        }
        return vm;
    }

    private static String nicTag(JsonNode body, String prefix, String fallback) {
        for (JsonNode tag : body.path("systemTags")) {
            if (tag.asText().startsWith(prefix)) {
                return tag.asText().substring(prefix.length());
            }
        }
        return fallback;
    }

    private ObjectNode detachL3(String nicUuid) {
        ObjectNode nic = inventory.find("VmNic", nicUuid);
        inventory.list("VmNic").remove(nic);
        ObjectNode vm = vm(nic.path("vmInstanceUuid").asText());
        if (nic.path("l3NetworkUuid").asText().equals(vm.path("defaultL3NetworkUuid").asText())) {
            vm.set("defaultL3NetworkUuid", stored("VmNic", "vmInstanceUuid=" + vm.path("uuid").asText()).stream()
                    .findFirst().map(n -> n.get("l3NetworkUuid")).orElse(null));
        }
        return vm;
    }

    private ObjectNode attachIso(JsonNode body) {
        ObjectNode vm = vm(body.path("vmInstanceUuid").asText());
        ObjectNode iso = inventory.find("Image", body.path("isoUuid").asText());
        if (!"ISO".equals(iso.path("mediaType").asText()) || !"Ready".equals(iso.path("status").asText())) {
            throw new PlatformServer.ApiException("SYS.1005", "image " + iso.path("uuid").asText() + " is not a ready ISO");
        }
        vm.withArray("vmCdRoms").addObject().put("isoUuid", iso.path("uuid").asText()).put("deviceId", vm.withArray("vmCdRoms").size());
        return vm;
    }

    // ---- Volumes

    /** A Ready volume record of the name, size, primary storage and system tags of the body; its file is a copy of the source when one is given. */
    private ObjectNode createVolume(JsonNode body, long size, Path source) {
        String primaryStorageUuid = inventory.find("PrimaryStorage", body.path("primaryStorageUuid").asText()).path("uuid").asText();
        String uuid = Inventory.newUuid();
        ObjectNode volume = MAPPER.createObjectNode().put("uuid", uuid).put("name", body.path("name").asText())
                .put("primaryStorageUuid", primaryStorageUuid).put("type", "Data").put("format", "qcow2")
                .put("size", size).put("actualSize", 0).put("state", "Enabled").put("status", "Ready").put("isShareable", false)
                .put("installPath", server.volumeFiles.dataDir().resolve(uuid + ".qcow2").toString())
                .put("createDate", now()).put("lastOpDate", now());
        if (source != null && Files.exists(source)) {
            VolumeFiles.run("qemu-img", "convert", "-q", "-O", "qcow2", source.toString(), volume.path("installPath").asText());
        }
        inventory.list("Volume").add(volume);
        boolean local = "LocalStorage".equals(inventory.find("PrimaryStorage", primaryStorageUuid).path("type").asText());
        for (JsonNode tag : body.path("systemTags")) {
            if (tag.asText().startsWith("localStorage::hostUuid::") && local) {
                inventory.list("LocalStorageResourceRef").add(MAPPER.createObjectNode().put("primaryStorageUuid", primaryStorageUuid)
                        .put("hostUuid", tag.asText().substring("localStorage::hostUuid::".length())).put("resourceUuid", uuid)
                        .put("resourceType", "VolumeVO").put("size", size).put("createDate", now()));
            }
            if (local || !tag.asText().startsWith("localStorage::")) {
                systemTag(uuid, "VolumeVO", tag.asText());
            }
        }
        return volume;
    }

    private ObjectNode fromTemplate(JsonNode body) {
        ObjectNode image = inventory.find("Image", body.path("imageUuid").asText());
        if (!"Ready".equals(image.path("status").asText()) || "ISO".equals(image.path("mediaType").asText())) {
            throw new PlatformServer.ApiException("SYS.1005", "image " + image.path("uuid").asText() + " is not a ready volume template");
        }
        return createVolume(body, image.path("size").asLong(), imageFile(image));
    }

    /** A copy of the snapshot's file, or else of its volume's file; with the volume's size and, when none is named, its primary storage. */
    private ObjectNode fromSnapshot(JsonNode body) {
        ObjectNode snapshot = inventory.find("VolumeSnapshot", body.path("volumeSnapshotUuid").asText());
        ObjectNode source = stored("Volume", "uuid=" + snapshot.path("volumeUuid").asText()).stream().findFirst()
                .orElse(MAPPER.createObjectNode().put("size", snapshot.path("size").asLong()));
        ObjectNode spec = ((ObjectNode) body.deepCopy()).put("primaryStorageUuid",
                body.path("primaryStorageUuid").asText(snapshot.path("primaryStorageUuid").asText()));
        Path file = server.volumeFiles.dataDir().resolve(snapshot.path("uuid").asText() + ".qcow2");
        return createVolume(spec, source.path("size").asLong(), Files.exists(file) ? file
                : server.volumeFiles.dataDir().resolve(source.path("uuid").asText() + ".qcow2"));
    }

    private ObjectNode attachVolume(JsonNode body) {
        ObjectNode volume = inventory.find("Volume", body.path("volumeUuid").asText());
        ObjectNode vm = vm(body.path("vmInstanceUuid").asText());
        if (volume.hasNonNull("vmInstanceUuid") || !"Data".equals(volume.path("type").asText())
                || "Destroyed".equals(vm.path("state").asText())) {
            throw new PlatformServer.ApiException("SYS.1005", "volume " + volume.path("uuid").asText()
                    + " cannot be attached to VM " + vm.path("uuid").asText());
        }
        int deviceId = stored("Volume", "vmInstanceUuid=" + vm.path("uuid").asText()).stream()
                .mapToInt(v -> v.path("deviceId").asInt() + 1).max().orElse(0);
        return volume.put("vmInstanceUuid", vm.path("uuid").asText()).put("deviceId", deviceId).put("lastOpDate", now());
    }

    private ObjectNode detachVolume(JsonNode body) {
        ObjectNode volume = inventory.find("Volume", body.path("uuid").asText());
        String vmUuid = body.path("vmUuid").asText(volume.path("vmInstanceUuid").asText());
        attachedVolume(volume.path("uuid").asText(), vmUuid);
        if ("Root".equals(volume.path("type").asText())) {
            throw new PlatformServer.ApiException("SYS.1005", "the root volume of VM " + vmUuid + " cannot be detached");
        }
        return volume.putNull("vmInstanceUuid").putNull("deviceId").put("lastOpDate", now());
    }

    private ObjectNode deleteVolume(String uuid) {
        ObjectNode volume = inventory.find("Volume", uuid);
        if ("Root".equals(volume.path("type").asText()) && volume.hasNonNull("vmInstanceUuid")) {
            throw new PlatformServer.ApiException("SYS.1005", "root volume " + uuid + " cannot be deleted");
        }
        inventory.list("Volume").remove(volume);
        inventory.list("DeletedVolume").add(volume.put("status", "Deleted").putNull("vmInstanceUuid").putNull("deviceId"));
        return MAPPER.createObjectNode();
    }

    private ObjectNode expungeVolume(String uuid) {
        removeVolume(inventory.find("DeletedVolume", uuid));
        return MAPPER.createObjectNode();
    }

    private void removeVolume(ObjectNode volume) {
        String uuid = volume.path("uuid").asText();
        inventory.list("Volume").remove(volume);
        inventory.list("DeletedVolume").remove(volume);
        inventory.list("SystemTag").removeAll(stored("SystemTag", "resourceUuid=" + uuid));
        inventory.list("LocalStorageResourceRef").removeAll(stored("LocalStorageResourceRef", "resourceUuid=" + uuid));
        delete(server.volumeFiles.dataDir().resolve(uuid + ".qcow2"));
    }

    private ObjectNode migrate(JsonNode body) {
        ObjectNode volume = inventory.find("Volume", body.path("volumeUuid").asText());
        String host = inventory.find("Host", body.path("destHostUuid").asText()).path("uuid").asText();
        String uuid = volume.path("uuid").asText();
        List<ObjectNode> refs = stored("LocalStorageResourceRef", "resourceUuid=" + uuid);
        if (refs.isEmpty()) {
            throw new PlatformServer.ApiException("SYS.1005", "volume " + uuid + " is not on local storage");
        }
        refs.forEach(r -> r.put("hostUuid", host));
        stored("SystemTag", "resourceUuid=" + uuid, "tag~=localStorage::hostUuid::%")
                .forEach(t -> t.put("tag", "localStorage::hostUuid::" + host));
        return volume;
    }

    // ---- Images

    /** An {@code upload://} image waits for its slices (the upload URL is in its job details); any other URL gives a Ready image. */
    private ObjectNode addImage(JsonNode body) {
        String uuid = Inventory.newUuid();
        boolean upload = "upload://".equals(body.path("url").asText());
        ObjectNode image = MAPPER.createObjectNode().put("uuid", uuid).put("name", body.path("name").asText())
                .put("url", body.path("url").asText()).put("format", body.path("format").asText())
                .put("mediaType", body.path("mediaType").asText()).put("platform", body.path("platform").asText(null))
                .put("state", "Enabled").put("status", upload ? "Downloading" : "Ready").put("size", 0).put("actualSize", 0)
                .put("createDate", now()).put("lastOpDate", now());
        for (JsonNode backupStorage : body.path("backupStorageUuids")) {
            image.withArray("backupStorageRefs").addObject().put("imageUuid", uuid)
                    .put("backupStorageUuid", inventory.find("BackupStorage", backupStorage.asText()).path("uuid").asText())
                    .put("status", image.path("status").asText());
        }
        inventory.list("Image").add(image);
        return image;
    }

    private ObjectNode uploadJobDetails(String imageUuid) {
        ObjectNode image = inventory.find("Image", imageUuid);
        ObjectNode result = MAPPER.createObjectNode();
        if ("Downloading".equals(image.path("status").asText())) {
            result.withArray("existingJobDetails").addObject().put("imageUuid", imageUuid).put("imageUploadUrl", "http://"
                    + server.http.getAddress().getHostString() + ":" + server.port() + UPLOAD_PATH + imageUuid);
        }
        return result;
    }

    /** One slice: its bytes at X-SLICE-OFFSET of the image file; the slice that reaches X-IMAGE-SIZE makes the image Ready. */
    private void upload(HttpExchange exchange) throws IOException {
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] bytes = in.readAllBytes();
            ObjectNode image = stored("Image", "uuid=" + exchange.getRequestURI().getPath().substring(UPLOAD_PATH.length()),
                    "status=Downloading").stream().findFirst().orElse(null);
            if (image == null || !"PUT".equals(exchange.getRequestMethod())) {
                status = 404;
            } else {
                long offset = Long.parseLong(exchange.getRequestHeaders().getFirst("X-SLICE-OFFSET"));
                long size = Long.parseLong(exchange.getRequestHeaders().getFirst("X-IMAGE-SIZE"));
                Path file = imageFile(image);
                try (FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
                    channel.write(ByteBuffer.wrap(bytes), offset);
                }
                if (offset + bytes.length >= size) {
                    image.put("status", "Ready").put("size", size).put("actualSize", size);
                    image.withArray("backupStorageRefs").forEach(r -> ((ObjectNode) r).put("status", "Ready")
                            .put("installPath", file.toString()));
                }
            }
        } catch (RuntimeException e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private ObjectNode expungeImage(String uuid) {
        ObjectNode image = inventory.find("Image", uuid);
        inventory.list("Image").remove(image);
        delete(imageFile(image));
        return MAPPER.createObjectNode();
    }

    private Path imageFile(JsonNode image) {
        return server.volumeFiles.dataDir().resolve(image.path("uuid").asText() + ".image");
    }

    // ---- Shared

    private ObjectNode systemTag(String resourceUuid, String resourceType, String tag) {
        ObjectNode systemTag = MAPPER.createObjectNode().put("uuid", Inventory.newUuid()).put("resourceUuid", resourceUuid)
                .put("resourceType", resourceType).put("tag", tag).put("type", "System").put("inherent", false)
                .put("createDate", now()).put("lastOpDate", now());
        inventory.list("SystemTag").add(systemTag);
        return systemTag;
    }

    private ObjectNode vm(String uuid) {
        return inventory.find("VmInstance", uuid);
    }

    private ObjectNode attachedVolume(String volumeUuid, String vmUuid) {
        ObjectNode volume = inventory.find("Volume", volumeUuid);
        if (!vmUuid.equals(volume.path("vmInstanceUuid").asText())) {
            throw new PlatformServer.ApiException("SYS.1005", "volume " + volumeUuid + " is not attached to VM " + vmUuid);
        }
        return volume;
    }

    private ObjectNode vmResult(ObjectNode vm) {
        return PlatformServer.inventoryResult(inventory.select("VmInstance", List.of("uuid=" + vm.path("uuid").asText())).get(0));
    }

    private ObjectNode first(String kind, String... conditions) {
        return inventory.select(kind, List.of(conditions)).stream().findFirst()
                .orElseThrow(() -> new PlatformServer.ApiException("SYS.1002", kind + " " + List.of(conditions) + " not found"));
    }

    /** The stored (live) objects of a kind whose views meet the conditions. */
    private List<ObjectNode> stored(String kind, String... conditions) {
        List<ObjectNode> views = inventory.select(kind, null);
        List<ObjectNode> matching = inventory.select(kind, List.of(conditions));
        List<ObjectNode> live = inventory.list(kind);
        return IntStream.range(0, live.size()).filter(i -> matching.contains(views.get(i))).mapToObj(live::get)
                .collect(Collectors.toList());
    }

    private static void delete(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String now() {
        return Instant.now().toString();
    }
}
