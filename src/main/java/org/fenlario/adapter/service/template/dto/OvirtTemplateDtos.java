/*
 * Immutable, output-only response objects that Jackson turns into oVirt-style template JSON,
 * reading values through the getters. TemplateListResponse wraps a list of Template. Each Template
 * is built from just an id, name and status, and the constructor fills every other field,
 * including the nested Cpu/Topology, Os and Version objects, with fixed defaults. NON_NULL on each
 * class drops null fields from the output, and numeric values are carried as strings throughout.
 */
package org.fenlario.adapter.service.template.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * oVirt REST API DTO 定义 — 镜像/模板相关
 */
public final class OvirtTemplateDtos {
    /**
     * Only a holder for the nested types, so it can never be instantiated.
     */
    private OvirtTemplateDtos() {}

    // ======================== Responses ========================

    /**
     * 镜像列表响应包装
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class TemplateListResponse {
        /**
         * Never null after construction, so the list is always written out, as an empty array when
         * there are no templates.
         */
        private final List<Template> template;

        public TemplateListResponse(List<Template> template) {
            // A null argument becomes an empty list rather than null, because NON_NULL would
            // otherwise drop the "template" key entirely. The unmodifiable wrapper is a view, so
            // later changes to the caller's list still show through.
            this.template = template == null ? Collections.emptyList() : Collections.unmodifiableList(template);
        }

        public List<Template> getTemplate() {
            return template;
        }
    }

    /**
     * oVirt Template 响应
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Template {
        private final String id;
        private final String href;
        private final String name;
        private final String description;
        private final String status;
        private final String type;
        private final String origin;
        private final String memory;
        private final Cpu cpu;
        private final Os os;
        private final Version version;

        /**
         * Only id, name and status vary between instances, and every other field is a constant. A
         * null id is not rejected and produces an href ending in "/templates/null".
         */
        public Template(String id, String name, String status) {
            this.id = id;
            // For example, id "abc" gives "/ovirt-engine/api/templates/abc".
            this.href = "/ovirt-engine/api/templates/" + id;
            this.name = name;
            // An empty string rather than null, so the description key is always serialized.
            this.description = "";
            this.status = status;
            this.type = "server";
            this.origin = "ovirt";
            // The product 1024 × 1024 × 1024 is written as the decimal string "1073741824".
            this.memory = String.valueOf(1024L * 1024 * 1024);
            // Reports a single core, a single socket and a single thread, each as the string "1".
            this.cpu = new Cpu("x86_64", new Topology("1", "1", "1"));
            this.os = new Os("other");
            this.version = new Version("0");
        }

        public String getId() { return id; }
        public String getHref() { return href; }
        public String getName() { return name; }
        public String getDescription() { return description; }
        public String getStatus() { return status; }
        public String getType() { return type; }
        public String getOrigin() { return origin; }
        public String getMemory() { return memory; }
        public Cpu getCpu() { return cpu; }
        public Os getOs() { return os; }
        public Version getVersion() { return version; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Cpu {
        private final String architecture;
        private final Topology topology;

        public Cpu(String architecture, Topology topology) {
            this.architecture = architecture;
            this.topology = topology;
        }

        public String getArchitecture() { return architecture; }
        public Topology getTopology() { return topology; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Topology {
        private final String cores;
        private final String sockets;
        private final String threads;

        public Topology(String cores, String sockets, String threads) {
            this.cores = cores;
            this.sockets = sockets;
            this.threads = threads;
        }

        public String getCores() { return cores; }
        public String getSockets() { return sockets; }
        public String getThreads() { return threads; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Os {
        private final String type;

        public Os(String type) {
            this.type = type;
        }

        public String getType() { return type; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Version {
        /**
         * Annotated on both the field and the getter, so the JSON key is "version_number"
         * whichever one Jackson uses.
         */
        @JsonProperty("version_number")
        private final String versionNumber;

        public Version(String versionNumber) {
            this.versionNumber = versionNumber;
        }

        @JsonProperty("version_number")
        public String getVersionNumber() { return versionNumber; }
    }
}
