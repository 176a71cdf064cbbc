/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.ui;

/**
 * The host's action icons, each a class-path image (here the ones the Eclipse platform jars ship).
 */
public enum UIIcon {
    REFRESH("icons/full/elcl16/refresh.png");

    private final String location;

    UIIcon(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
