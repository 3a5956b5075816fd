/*
 * Spring Boot configuration properties for backups, each with a default that applies when nothing
 * is configured. They cover a tool path that is empty by default, a list of search roots with a
 * maximum search depth, an upload staging directory and an image wait timeout in seconds.
 */
package org.fenlario.adapter.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from "adapter.backup.*": where qemu-img is found, where uploads are staged and how long an
 * uploaded image may take to become ready.
 */
@ConfigurationProperties(prefix = "adapter.backup")
public class AdapterBackupProperties {
    private String qemuImgPath = "";
    /**
     * The default is copied into an ArrayList so it can be modified; binding may replace it
     * through the setter.
     */
    private List<String> qemuImgSearchRoots = new ArrayList<>(List.of("/usr/bin", "/usr/local/bin", "/opt"));
    private int qemuImgSearchMaxDepth = 4;
    private String uploadDir = "/opt/api-proxy/uploads";
    /**
     * A value of 600 is ten minutes.
     */
    private int imageWaitTimeoutSeconds = 600;

    public String getQemuImgPath() { return qemuImgPath; }

    public void setQemuImgPath(String qemuImgPath) { this.qemuImgPath = qemuImgPath; }

    public List<String> getQemuImgSearchRoots() { return qemuImgSearchRoots; }

    public void setQemuImgSearchRoots(List<String> qemuImgSearchRoots) { this.qemuImgSearchRoots = qemuImgSearchRoots; }

    public int getQemuImgSearchMaxDepth() { return qemuImgSearchMaxDepth; }

    public void setQemuImgSearchMaxDepth(int qemuImgSearchMaxDepth) { this.qemuImgSearchMaxDepth = qemuImgSearchMaxDepth; }

    public String getUploadDir() { return uploadDir; }

    public void setUploadDir(String uploadDir) { this.uploadDir = uploadDir; }

    public int getImageWaitTimeoutSeconds() { return imageWaitTimeoutSeconds; }

    public void setImageWaitTimeoutSeconds(int imageWaitTimeoutSeconds) { this.imageWaitTimeoutSeconds = imageWaitTimeoutSeconds; }
}
