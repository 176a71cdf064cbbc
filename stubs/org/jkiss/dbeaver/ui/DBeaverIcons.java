/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.ui;

import java.net.URL;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The host's icon registry: one image descriptor an icon.
 */
public class DBeaverIcons {

    private static final Map<UIIcon, ImageDescriptor> descriptors = new EnumMap<>(UIIcon.class);

    /**
     * The icon's image, or the "missing image" one when its file is not on the class path.
     */
    public static synchronized ImageDescriptor getImageDescriptor(UIIcon icon) {
        return descriptors.computeIfAbsent(icon, key -> {
            URL url = DBeaverIcons.class.getClassLoader().getResource(key.getLocation());
            return url == null ? ImageDescriptor.getMissingImageDescriptor() : ImageDescriptor.createFromURL(url);
        });
    }
}
