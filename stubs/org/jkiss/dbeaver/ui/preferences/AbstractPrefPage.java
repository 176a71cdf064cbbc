/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.ui.preferences;

import org.eclipse.jface.preference.PreferencePage;

/**
 * Base of the host's preference pages.
 */
public abstract class AbstractPrefPage extends PreferencePage {
}
