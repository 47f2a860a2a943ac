/*
 * Copies in 1024-byte chunks until read returns -1. An IOException ends the copy and is only
 * printed, so the method returns normally with whatever was written up to then.
 */
package com.myapp.tongyao.imagecache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    /**
     * Copies the whole of is to os. Neither stream is closed.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        final int buffer_size = 1024;
        try {
            byte[] bytes = new byte[buffer_size];
            int count;
            while ((count = is.read(bytes, 0, buffer_size)) != -1) {
                os.write(bytes, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
