/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.ui;

import org.eclipse.swt.graphics.Color;

/**
 * The colors of the host's theme.
 */
public class BaseThemeSettings {

    public static final BaseThemeSettings instance = new BaseThemeSettings();

    /**
     * Background of what shows an error.
     */
    public final Color colorError = new Color(0xE5, 0x73, 0x73);
}
