package org.fenlario.adapter.zstack.platform;

/**
 * The platform kind detected at start, shared as a bean.
 */
public class ZStackPlatformKind {

    private final PlatformKind kind;

    public ZStackPlatformKind(PlatformKind kind) {
        this.kind = kind;
    }

    public PlatformKind getKind() {
        return kind;
    }
}
