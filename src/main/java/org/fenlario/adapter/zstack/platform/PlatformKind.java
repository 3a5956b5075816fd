package org.fenlario.adapter.zstack.platform;

/**
 * The platform edition the adapter talks to: ZSV goes through the zsv SDK, CLOUD through the cloud SDK.
 */
public enum PlatformKind {
    CLOUD,
    ZSV
}
