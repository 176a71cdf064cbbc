/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        input.transferTo(output);
        output.flush();
    }
}
