/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.runtime;

/**
 * A service the host activates after loading its plug-in and deactivates at shutdown.
 */
public interface IPluginService {

    void activateService();

    void deactivateService();
}
