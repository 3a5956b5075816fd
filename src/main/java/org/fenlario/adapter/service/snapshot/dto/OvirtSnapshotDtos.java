/*
 * Holds the JSON shapes for snapshot and tag responses, and the request beans bound from
 * snapshot-creation input. Response types are immutable and omit null properties on output. A
 * Snapshot builds its own restore action from its href and refers to its VM through an HrefId. The
 * list wrappers put an empty list in place of null and otherwise expose an unmodifiable view.
 * Request types are mutable beans that ignore unknown input fields and map snake_case keys through
 * JsonProperty.
 */
package org.fenlario.adapter.service.snapshot.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import org.fenlario.adapter.service.vm.dto.OvirtVmDtos;

public final class OvirtSnapshotDtos {

    /**
     * The private constructor blocks instances; the outer class only groups the nested types.
     */
    private OvirtSnapshotDtos() {
    }

    /**
     * NON_NULL drops initialization, description and similar fields when they are null. The link
     * field is always set to an empty list by the constructor, so it serializes as an empty array
     * rather than being omitted.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Snapshot {
        private final String id;
        private final String description;
        /**
         * Because this is a primitive, NON_NULL can never drop it, so an unset date is written as
         * 0.
         */
        private final long date;
        @JsonProperty("snapshot_status") private final String snapshotStatus;
        @JsonProperty("snapshot_type") private final String snapshotType;
        /**
         * Every constructor path fixes this at the string "false", whatever was requested.
         */
        @JsonProperty("persist_memorystate") private final String persistMemorystate;
        private final Actions actions;
        private final HrefId vm;
        private final String href;
        private final List<Object> link;
        private final OvirtVmDtos.VmInitialization initialization;

        /**
         * Chains down to the full constructor and defaults the type to "active".
         */
        public Snapshot(String id, String description, long date, HrefId vm, String href) {
            this(id, description, date, vm, href, "active");
        }

        /**
         * Defaults the status to "ok" and passes no initialization.
         */
        public Snapshot(String id, String description, long date, HrefId vm, String href, String snapshotType) {
            this(id, description, date, vm, href, snapshotType, "ok");
        }

        public Snapshot(String id, String description, long date, HrefId vm, String href, String snapshotType, String snapshotStatus) {
            this(id, description, date, vm, href, snapshotType, snapshotStatus, null);
        }

        /**
         * If snapshotStatus or snapshotType is null, it is replaced by "ok" or "active", so
         * neither property is ever null on output.
         */
        public Snapshot(String id, String description, long date, HrefId vm, String href, String snapshotType, String snapshotStatus, OvirtVmDtos.VmInitialization initialization) {
            this.id = id;
            this.description = description;
            this.date = date;
            this.snapshotStatus = snapshotStatus != null ? snapshotStatus : "ok";
            this.snapshotType = snapshotType != null ? snapshotType : "active";
            this.persistMemorystate = "false";
            // The single restore action is derived from href by appending "/restore"; for example,
            // href "/vms/v1/snapshots/s1" yields "/vms/v1/snapshots/s1/restore" with rel
            // "restore".
            this.actions = new Actions(Collections.singletonList(new ActionLink(href + "/restore", "restore")));
            this.vm = vm;
            this.href = href;
            this.link = Collections.emptyList();
            this.initialization = initialization;
        }

        public String getId() { return id; }
        public String getDescription() { return description; }
        public long getDate() { return date; }
        /**
         * The getter repeats the field's JsonProperty name, so serialization through the getter
         * also writes the snake_case key.
         */
        @JsonProperty("snapshot_status")
        public String getSnapshotStatus() { return snapshotStatus; }
        @JsonProperty("snapshot_type")
        public String getSnapshotType() { return snapshotType; }
        @JsonProperty("persist_memorystate")
        public String getPersistMemorystate() { return persistMemorystate; }
        public Actions getActions() { return actions; }
        public HrefId getVm() { return vm; }
        public String getHref() { return href; }
        public List<Object> getLink() { return link; }
        public OvirtVmDtos.VmInitialization getInitialization() { return initialization; }
    }

    /**
     * Holds one href/rel pair inside an Actions list; a null href or rel is omitted from the
     * output.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class ActionLink {
        private final String href;
        private final String rel;

        public ActionLink(String href, String rel) {
            this.href = href;
            this.rel = rel;
        }

        public String getHref() { return href; }
        public String getRel() { return rel; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Actions {
        private final List<ActionLink> link;

        public Actions(List<ActionLink> link) {
            // Null becomes an empty list. Any other list is wrapped in an unmodifiable view, so
            // callers cannot modify it through the getter, but later changes to the original list
            // still show through.
            this.link = link == null ? Collections.emptyList() : Collections.unmodifiableList(link);
        }

        public List<ActionLink> getLink() { return link; }
    }

    /**
     * A reference written as href plus id, used for the snapshot's vm property.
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

    /**
     * Serializes as an object whose "snapshot" key holds the array of snapshots.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class SnapshotListResponse {
        private final List<Snapshot> snapshot;

        public SnapshotListResponse(List<Snapshot> list) {
            // Null input yields an empty array in the output rather than a missing key.
            this.snapshot = list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
        }

        public List<Snapshot> getSnapshot() { return snapshot; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Tag {
        private final String id;
        private final String name;
        private final String description;

        public Tag(String id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public String getDescription() { return description; }
    }

    /**
     * Wraps tags under the "tag" key; both constructors guarantee the list is never null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class TagListResponse {
        private final List<Tag> tag;

        public TagListResponse(List<Tag> list) {
            this.tag = list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
        }

        public TagListResponse() {
            this.tag = Collections.emptyList();
        }

        public List<Tag> getTag() { return tag; }
    }

    /**
     * A mutable bean for incoming create requests; because unknown JSON fields are ignored, extra
     * properties in the input do not cause binding to fail.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class CreateSnapshotRequest {
        private String description;
        @JsonProperty("persist_memorystate")
        private String persistMemorystate;
        @JsonProperty("disk_attachments")
        private DiskAttachments diskAttachments;

        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        @JsonProperty("persist_memorystate")
        public String getPersistMemorystate() { return persistMemorystate; }
        public void setPersistMemorystate(String persistMemorystate) { this.persistMemorystate = persistMemorystate; }
        @JsonProperty("disk_attachments")
        public DiskAttachments getDiskAttachments() { return diskAttachments; }
        public void setDiskAttachments(DiskAttachments diskAttachments) { this.diskAttachments = diskAttachments; }
    }

    /**
     * disk_attachment is typed as Object, so Jackson binds whatever JSON it finds there, whether a
     * single object or an array, into untyped maps and lists.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class DiskAttachments {
        @JsonProperty("disk_attachment")
        private Object diskAttachment;

        @JsonProperty("disk_attachment")
        public Object getDiskAttachment() { return diskAttachment; }
        public void setDiskAttachment(Object diskAttachment) { this.diskAttachment = diskAttachment; }
    }
}
