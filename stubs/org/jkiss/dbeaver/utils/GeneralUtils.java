/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.utils;

import java.io.File;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

public class GeneralUtils {

    /**
     * The workspace's ".metadata" folder (the Eclipse instance location), created when missing.
     */
    public static File getMetadataFolder() {
        File workspace;
        try {
            workspace = new File(Platform.getInstanceLocation().getURL().toURI());
        } catch (URISyntaxException e) {
            workspace = new File(Platform.getInstanceLocation().getURL().getPath());
        }
        File metadata = new File(workspace, ".metadata");
        metadata.mkdirs();
        return metadata;
    }

    /**
     * The version of the bundle that defines the running product, or 0.0.0 when no product runs.
     */
    public static Version getProductVersion() {
        IProduct product = Platform.getProduct();
        return product == null || product.getDefiningBundle() == null ? Version.emptyVersion : product.getDefiningBundle().getVersion();
    }

    public static IStatus makeExceptionStatus(Throwable error) {
        return new Status(IStatus.ERROR, GeneralUtils.class.getPackageName(), error.getMessage(), error);
    }
}
