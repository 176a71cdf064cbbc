/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.model.app;

public class DBPApplication {

    private boolean primaryInstance = true;

    /**
     * True unless the host runs a second instance on the same workspace.
     */
    public boolean isPrimaryInstance() {
        return primaryInstance;
    }

    public void setPrimaryInstance(boolean primaryInstance) {
        this.primaryInstance = primaryInstance;
    }

    public boolean isDistributed() {
        return false;
    }
}
