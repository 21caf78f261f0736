package com.dralerix.melteno.template;

import com.ixnotia.admediation.common.DGAdUtils;

/**
 * Test switches, once answered by native code. A switch is on when the app's meta-data
 * "com.melteno.test.<name>" is "true".
 */
public final class DDJni {
    private static final String kMetaDataTestPrefix = "com.melteno.test.";

    public static boolean isTestOn(String name) {
        return "true".equals(DGAdUtils.getMetaData(Utils.getContext(), kMetaDataTestPrefix + name));
    }
}
