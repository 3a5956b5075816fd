/*
 * Jackson-bound JSON shapes for oVirt VM backup and checkpoint calls: one request type is read
 * from the client, and the response types are built by constructors and then serialized. Responses
 * build each href from ids under /ovirt-engine/api and nest list wrappers, so a backup list
 * serializes as {"backup":[...]} and disks as {"disks":{"disk":[...]}}. Responses use NON_NULL, so
 * null references and strings drop out of the JSON, while primitive dates and empty lists are
 * still written.
 */
package org.fenlario.adapter.service.backup.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Holder for the backup and checkpoint JSON shapes; the private constructor keeps it from being
 * instantiated.
 */
public final class OvirtBackupDtos {

    private OvirtBackupDtos() {
    }

    /**
     * Body of a backup creation: optional from_checkpoint_id, description and disks (one
     * {"id":..} object or an array of them). Unknown fields are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class CreateBackupRequest {
        /**
         * The snake_case name is declared on both field and getter, so Jackson reads and writes
         * from_checkpoint_id under the same JSON name.
         */
        @JsonProperty("from_checkpoint_id") private String fromCheckpointId;
        private String description;
        /**
         * Holds the wrapper object of the "disks" key; the actual disk entries sit one level
         * deeper, under "disk".
         */
        private BackupDisks disks;

        @JsonProperty("from_checkpoint_id")
        public String getFromCheckpointId() { return fromCheckpointId; }
        public void setFromCheckpointId(String fromCheckpointId) { this.fromCheckpointId = fromCheckpointId; }
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        public BackupDisks getDisks() { return disks; }
        public void setDisks(BackupDisks disks) { this.disks = disks; }
    }

    /**
     * disk is typed Object because the client may send either a single {"id":..} object or an
     * array of them. Jackson binds an untyped value to a Map for an object and a List for an
     * array, so readers must check which one they got.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class BackupDisks {
        private Object disk;

        public Object getDisk() { return disk; }
        public void setDisk(Object disk) { this.disk = disk; }
    }

    /**
     * A link to another resource; a null href or id is left out of the JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class HrefId {
        private final String href;
        private final String id;

        public HrefId(String href, String id) {
            this.href = href;
            this.id = id;
        }

        public String getHref() { return href; }
        public String getId() { return id; }
    }

    /** A disk of a backup or checkpoint. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class DiskRef {
        private final String id;
        private final String href;
        @JsonProperty("checkpoint_id") private final String checkpointId;

        /**
         * The href is derived from the disk GUID, so "abc" gives "/ovirt-engine/api/disks/abc". A
         * null checkpointId omits checkpoint_id.
         */
        public DiskRef(String diskGuid, String checkpointId) {
            this.id = diskGuid;
            this.href = "/ovirt-engine/api/disks/" + diskGuid;
            this.checkpointId = checkpointId;
        }

        public String getId() { return id; }
        public String getHref() { return href; }
        @JsonProperty("checkpoint_id")
        public String getCheckpointId() { return checkpointId; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Disks {
        private final List<DiskRef> disk;

        public Disks(List<DiskRef> disk) {
            // The list is wrapped as unmodifiable, so callers cannot change it after construction.
            // Collections.unmodifiableList throws on null, which is why BackupResponse and
            // CheckpointResponse build a Disks only for a non-null list.
            this.disk = Collections.unmodifiableList(disk);
        }

        public List<DiskRef> getDisk() { return disk; }
    }

    /**
     * A VM backup. With hideCheckpoint the to_checkpoint_id is left out; null disks leave out
     * the disks block, a null host the host reference.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class BackupResponse {
        private final String id;
        private final String href;
        private final String phase;
        /**
         * The dates are primitive longs, so NON_NULL never drops them; a value of 0 is still
         * written.
         */
        @JsonProperty("creation_date") private final long creationDate;
        @JsonProperty("modification_date") private final long modificationDate;
        @JsonProperty("to_checkpoint_id") private final String toCheckpointId;
        @JsonProperty("from_checkpoint_id") private final String fromCheckpointId;
        private final Disks disks;
        private final String description;
        private final HrefId host;
        private final HrefId vm;

        /** A backup with nothing known but its phase, e.g. a failed one. */
        public BackupResponse(String id, String vmId, String phase, long created, long updated) {
            // Passes null for both checkpoints, disks, description and host, and true for
            // hideCheckpoint. The JSON then has only id, href, phase, both dates and the vm
            // reference.
            this(id, vmId, phase, created, updated, null, null, null, null, null, true);
        }

        public BackupResponse(String id, String vmId, String phase, long createdAt, long updatedAt,
                              String toCheckpointId, String fromCheckpointId, List<DiskRef> disks,
                              String description, String hostId, boolean hideCheckpoint) {
            this.id = id;
            // The href nests the backup under its VM: vmId "v1" and id "b1" give
            // "/ovirt-engine/api/vms/v1/backups/b1".
            this.href = "/ovirt-engine/api/vms/" + vmId + "/backups/" + id;
            this.phase = phase;
            this.creationDate = createdAt;
            this.modificationDate = updatedAt;
            this.toCheckpointId = hideCheckpoint ? null : toCheckpointId;
            // from_checkpoint_id is kept whatever hideCheckpoint says; only to_checkpoint_id is
            // hidden.
            this.fromCheckpointId = fromCheckpointId;
            // Only null omits the disks block. An empty list still serializes as
            // "disks":{"disk":[]}.
            this.disks = disks == null ? null : new Disks(disks);
            this.description = description;
            this.host = hostId == null ? null : new HrefId("/ovirt-engine/api/hosts/" + hostId, hostId);
            // The vm reference is always built, unlike host, so every backup links back to its VM.
            this.vm = new HrefId("/ovirt-engine/api/vms/" + vmId, vmId);
        }

        public String getId() { return id; }
        public String getHref() { return href; }
        public String getPhase() { return phase; }
        @JsonProperty("creation_date")
        public long getCreationDate() { return creationDate; }
        @JsonProperty("modification_date")
        public long getModificationDate() { return modificationDate; }
        @JsonProperty("to_checkpoint_id")
        public String getToCheckpointId() { return toCheckpointId; }
        @JsonProperty("from_checkpoint_id")
        public String getFromCheckpointId() { return fromCheckpointId; }
        public Disks getDisks() { return disks; }
        public String getDescription() { return description; }
        public HrefId getHost() { return host; }
        public HrefId getVm() { return vm; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class BackupListResponse {
        private final List<BackupResponse> backup;

        public BackupListResponse(List<BackupResponse> list) {
            // A null list becomes an empty list rather than null, so the JSON always carries
            // "backup", as [] when there are none.
            this.backup = list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
        }

        public List<BackupResponse> getBackup() { return backup; }
    }

    /**
     * A VM checkpoint; its state is "invalid" when the backup that made it failed, else
     * "created".
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class CheckpointResponse {
        private final String id;
        private final String href;
        @JsonProperty("creation_date") private final long creationDate;
        @JsonProperty("parent_id") private final String parentId;
        private final String state;
        private final Disks disks;
        private final HrefId vm;

        public CheckpointResponse(String id, String vmId, long createdAt, String backupType, String phase,
                                  String parentId, List<DiskRef> disks) {
            this.id = id;
            this.href = "/ovirt-engine/api/vms/" + vmId + "/checkpoints/" + id;
            this.creationDate = createdAt;
            this.parentId = parentId;
            // The phase is compared case-insensitively, so "FAILED" also gives "invalid". A null
            // phase or any other value gives "created".
            this.state = "failed".equalsIgnoreCase(phase) ? "invalid" : "created";
            this.disks = disks == null ? null : new Disks(disks);
            this.vm = new HrefId("/ovirt-engine/api/vms/" + vmId, vmId);
        }

        /** The last argument is the checkpoint the backup started from, i.e. the parent again. */
        public CheckpointResponse(String id, String vmId, long createdAt, String backupType, String phase,
                                  String parentId, List<DiskRef> disks, String fromCheckpointId) {
            // An explicit parentId wins; fromCheckpointId is used only when parentId is null.
            this(id, vmId, createdAt, backupType, phase, parentId != null ? parentId : fromCheckpointId, disks);
        }

        public String getId() { return id; }
        public String getHref() { return href; }
        @JsonProperty("creation_date")
        public long getCreationDate() { return creationDate; }
        @JsonProperty("parent_id")
        public String getParentId() { return parentId; }
        public String getState() { return state; }
        public Disks getDisks() { return disks; }
        public HrefId getVm() { return vm; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class CheckpointListResponse {
        private final List<CheckpointResponse> checkpoint;

        public CheckpointListResponse(List<CheckpointResponse> list) {
            // A null list becomes empty, so "checkpoint":[] is written rather than the key being
            // omitted.
            this.checkpoint = list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
        }

        public List<CheckpointResponse> getCheckpoint() { return checkpoint; }
    }
}
