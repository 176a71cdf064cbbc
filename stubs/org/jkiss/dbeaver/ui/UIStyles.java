/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.ui;

import org.eclipse.swt.graphics.Color;

/**
 * The host's color helpers.
 */
public class UIStyles {

    private static final Color BLACK = new Color(0, 0, 0);
    private static final Color WHITE = new Color(255, 255, 255);

    /**
     * Black on a light background, white on a dark one (by perceived brightness).
     */
    public static Color getContrastColor(Color background) {
        int brightness = (background.getRed() * 299 + background.getGreen() * 587 + background.getBlue() * 114) / 1000;
        return brightness >= 128 ? BLACK : WHITE;
    }
}
