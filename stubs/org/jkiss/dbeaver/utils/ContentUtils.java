/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class ContentUtils {

    /**
     * Closes quietly: a failure to close is not reported.
     */
    public static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // ignore
        }
    }

    public static void deleteFileRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileRecursive(child);
            }
        }
        file.delete();
    }
}
