package com.tinypiece.android.common.support;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileSupport {
    /**
     * Copies from over to, creating to's folder; false when the copy fails.
     */
    public static boolean copyFileTo(String from, String to) {
        try {
            File target = new File(to);
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            Files.copy(new File(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
