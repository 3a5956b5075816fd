// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class LogInByAccountAction extends AbstractAction {
    public String accountName;
    public String password;
}
