/*
 * Jackson response shapes for oVirt clusters, built once through constructors and then serialized.
 * Cluster derives its own href and wraps the data center id in a link. ClusterListResponse wraps
 * the list so the JSON is {"cluster":[...]}. NON_NULL drops only null values, so an empty
 * description or comment is still written.
 */
package org.fenlario.adapter.service.cluster.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Holder for the cluster JSON shapes; the private constructor keeps it from being instantiated.
 */
public final class OvirtClusterDtos {

    private OvirtClusterDtos() {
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

    /**
     * A cluster; the href is derived from the id and the data center reference from its id.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class Cluster {
        private final String id;
        private final String name;
        private final String description;
        private final String comment;
        private final String href;
        @JsonProperty("data_center") private final HrefId dataCenter;

        public Cluster(String id, String name, String description, String dataCenterId) {
            this.id = id;
            this.name = name;
            // A null description becomes "" and comment is always "", so both keys always appear
            // in the JSON.
            this.description = description != null ? description : "";
            this.comment = "";
            // For id "c1" the href is "/ovirt-engine/api/clusters/c1".
            this.href = "/ovirt-engine/api/clusters/" + id;
            // A null dataCenterId leaves data_center out of the JSON entirely.
            this.dataCenter = dataCenterId == null ? null
                    : new HrefId("/ovirt-engine/api/datacenters/" + dataCenterId, dataCenterId);
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public String getDescription() { return description; }
        public String getComment() { return comment; }
        public String getHref() { return href; }
        @JsonProperty("data_center")
        public HrefId getDataCenter() { return dataCenter; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class ClusterListResponse {
        private final List<Cluster> cluster;

        public ClusterListResponse(List<Cluster> list) {
            // A null list becomes empty, so "cluster":[] is written rather than omitted.
            this.cluster = list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
        }

        public List<Cluster> getCluster() { return cluster; }
    }
}
