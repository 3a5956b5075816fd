// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

import java.sql.Timestamp;

public class SessionInventory {
    private String uuid;
    private Timestamp expiredDate;

    public String getUuid() { return uuid; }
    public Timestamp getExpiredDate() { return expiredDate; }
}
