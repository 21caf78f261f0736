package com.tinypiece.android.common.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileSupport {
    /**
     * Copies from over to, creating to's folder; false when the copy fails. Plain java.io
     * streams, which every Android version has.
     */
    public static boolean copyFileTo(String from, String to) {
        File target = new File(to);
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream input = new FileInputStream(from); OutputStream output = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int bytesRead;
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
