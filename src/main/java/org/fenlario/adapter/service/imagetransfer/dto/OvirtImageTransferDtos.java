/*
 * Defines the image transfer JSON: the creation request that Jackson fills through setters, the
 * transfer and finalize responses, and IdRef, the single-id reference both sides share. IdRef has
 * a no-argument constructor and a setter so Jackson can bind it from a request, plus an id
 * constructor for responses; NON_NULL drops its id when null. TransferResponse derives its href
 * from the id and includes an image reference only when an image id is given.
 */
package org.fenlario.adapter.service.imagetransfer.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Holder for the image transfer JSON shapes; the private constructor keeps it from being
 * instantiated.
 */
public final class OvirtImageTransferDtos {

    private OvirtImageTransferDtos() {
    }

    /**
     * Body of a transfer creation. Unknown fields such as inactivity_timeout, timeout_policy or
     * host are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class CreateTransferRequest {
        /**
         * Direction and format are kept as raw strings; no value is checked here.
         */
        private String direction;
        private String format;
        /**
         * Each reference is null when the body lacks it.
         */
        private IdRef backup;
        private IdRef disk;
        private IdRef image;

        public String getDirection() { return direction; }
        public void setDirection(String direction) { this.direction = direction; }
        public String getFormat() { return format; }
        public void setFormat(String format) { this.format = format; }
        public IdRef getBackup() { return backup; }
        public void setBackup(IdRef backup) { this.backup = backup; }
        public IdRef getDisk() { return disk; }
        public void setDisk(IdRef disk) { this.disk = disk; }
        public IdRef getImage() { return image; }
        public void setImage(IdRef image) { this.image = image; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class IdRef {
        private String id;

        /**
         * Jackson needs this no-argument constructor to create an IdRef before calling setId.
         */
        public IdRef() {
        }

        public IdRef(String id) {
            this.id = id;
        }

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
    }

    /**
     * A transfer. The proxy URL is also given as transfer_url, which imageio clients try first.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class TransferResponse {
        private final String id;
        private final String href;
        private final String phase;
        private final String direction;
        @JsonProperty("proxy_url") private final String proxyUrl;
        @JsonProperty("transfer_url") private final String transferUrl;
        private final String transferred;
        private final IdRef image;

        public TransferResponse(String id, String phase, String direction, String proxyUrl, String transferred, String imageId) {
            this.id = id;
            // For id "t1" the href is "/ovirt-engine/api/imagetransfers/t1".
            this.href = "/ovirt-engine/api/imagetransfers/" + id;
            this.phase = phase;
            this.direction = direction;
            this.proxyUrl = proxyUrl;
            // A null proxy URL leaves both keys out, since NON_NULL applies to each field.
            this.transferUrl = proxyUrl;
            // transferred is a string passed through unchanged.
            this.transferred = transferred;
            // Without an image id the image key is omitted instead of being written as an empty
            // object.
            this.image = imageId == null ? null : new IdRef(imageId);
        }

        public String getId() { return id; }
        public String getHref() { return href; }
        public String getPhase() { return phase; }
        public String getDirection() { return direction; }
        @JsonProperty("proxy_url")
        public String getProxyUrl() { return proxyUrl; }
        @JsonProperty("transfer_url")
        public String getTransferUrl() { return transferUrl; }
        public String getTransferred() { return transferred; }
        public IdRef getImage() { return image; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static final class FinalizeResponse {
        private final String status;

        /**
         * A null status serialises as an empty object, because NON_NULL drops the only field.
         */
        public FinalizeResponse(String status) {
            this.status = status;
        }

        public String getStatus() { return status; }
    }
}
