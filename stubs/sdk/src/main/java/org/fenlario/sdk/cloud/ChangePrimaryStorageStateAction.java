// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class ChangePrimaryStorageStateAction extends AbstractAction {
    public String uuid;
    public String stateEvent;
    public boolean force;
}
