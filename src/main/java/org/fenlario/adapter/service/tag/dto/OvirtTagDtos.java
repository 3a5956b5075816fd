/*
 * Defines the tag JSON: a Tag that may point to a parent tag and to a VM, the TagRef href/id pair
 * used for both, a list wrapper, and the request body for creating or attaching a tag. Responses
 * are immutable, and NON_NULL drops an absent parent, vm or field. Jackson fills the request
 * through its setters, and the resolve methods read the stored values back without any defaulting.
 */
package org.fenlario.adapter.service.tag.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collections;
import java.util.List;

/**
 * Holder for the tag JSON shapes; the private constructor keeps it from being instantiated.
 */
public final class OvirtTagDtos {

    private OvirtTagDtos() {
    }

    /**
     * Either value may be null and is then left out.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class TagRef {
        private final String href;
        private final String id;

        public TagRef(String href, String id) {
            this.href = href;
            this.id = id;
        }

        public String getHref() { return href; }
        public String getId() { return id; }
    }

    /**
     * A global tag, or with a vm reference the tag as attached to that VM. The root tag has no
     * parent.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Tag {
        private final TagRef parent;
        private final TagRef vm;
        private final String name;
        private final String description;
        private final String href;
        private final String id;

        public Tag(TagRef parent, String name, String description, String href, String id) {
            // Passes a null vm, so the key is omitted and the JSON has the shape of a global tag.
            this(parent, null, name, description, href, id);
        }

        public Tag(TagRef parent, TagRef vm, String name, String description, String href, String id) {
            this.parent = parent;
            this.vm = vm;
            this.name = name;
            this.description = description;
            this.href = href;
            this.id = id;
        }

        public TagRef getParent() { return parent; }
        public TagRef getVm() { return vm; }
        public String getName() { return name; }
        public String getDescription() { return description; }
        public String getHref() { return href; }
        public String getId() { return id; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class TagListResponse {
        private final List<Tag> tag;

        public TagListResponse(List<Tag> list) {
            // A null list still yields "tag": [].
            this.tag = list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
        }

        public List<Tag> getTag() { return tag; }
    }

    /**
     * Body of a tag creation or of attaching a tag to a VM (by id, href or name). Unknown fields
     * such as parent are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class CreateTagRequest {
        /**
         * All fields start null and stay null unless the body carries them.
         */
        private String id;
        private String href;
        private String name;
        private String description;
        private String color;

        /**
         * Each resolve method returns the bound value as it is, or null when the body lacked it;
         * nothing here prefers id over href or name.
         */
        public String resolveId() { return id; }
        public String resolveHref() { return href; }
        public String resolveName() { return name; }
        public String resolveDescription() { return description; }
        public String resolveColor() { return color; }

        /**
         * Jackson uses these setters to bind the body's id, href, name, description and color.
         */
        public void setId(String id) { this.id = id; }
        public void setHref(String href) { this.href = href; }
        public void setName(String name) { this.name = name; }
        public void setDescription(String description) { this.description = description; }
        public void setColor(String color) { this.color = color; }
    }
}
