package com.tinypiece.android.common.support;

import com.dralerix.melteno.template.Utils;

import java.io.File;
import java.io.IOException;

public final class FileSupport {
    /**
     * Copies from over to, creating to's folder; false when the copy fails. Utils.copyFile uses
     * plain java.io streams, which every Android version has.
     */
    public static boolean copyFileTo(String from, String to) {
        File target = new File(to);
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try {
            return Utils.copyFile(new File(from), target);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
