/*
 * Copies the entire given input stream into a file at the destination path, creating or
 * overwriting that file. moveIt reads in 1024-byte chunks until read returns -1.
 */
package com.evnotor.camera.record;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileMover {
    InputStream inputStream;
    String destination;

    public FileMover(InputStream source, String destination) {
        this.inputStream = source;
        this.destination = destination;
    }
    /**
     * @throws java.io.IOException
     */
    public void moveIt() throws IOException {
        File dest = new File(destination);
        OutputStream output = new BufferedOutputStream(new FileOutputStream(dest));
        try {
            byte[] buf = new byte[1024];
            int b;
            while ((b = inputStream.read(buf)) >= 0) {
                output.write(buf, 0, b);
            }
            output.flush();
        } finally {
            // The output file is closed even when a read or write throws, but the input stream is
            // left open for the caller to close.
            output.close();
        }
    }
}
