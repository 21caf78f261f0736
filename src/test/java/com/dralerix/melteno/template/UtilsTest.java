/*
 * Checks Utils, the static holder of the app state that the other tests rely on: the current
 * activity and context, the paused flag, the advertising id and a main-thread handler. It also
 * covers lookups of installed packages, platform meta-data, string resources and assets, as well
 * as file copies. Each test first hands a fresh activity to setActivity. The context test clears
 * private static fields through reflection to see what getContext returns once neither an app
 * context nor a live activity is held.
 */
package com.dralerix.melteno.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.setActivity(activity);
    }

    @Test
    public void keepsAppStateAndFindsInstalledPackages() {
        // getActivity returns the very activity passed to setActivity.
        assertSame(activity, Utils.getActivity());
        assertEquals(activity.getPackageName(), Utils.getContext().getPackageName());
        // With the cached app context removed, getContext can only fall back to the activity,
        // which is held through a WeakReference.
        ReflectionHelpers.setStaticField(Utils.class, "sAppContext", null);
        // What the collector does once the activity is gone.
        ((WeakReference<?>) ReflectionHelpers.getStaticField(Utils.class, "sActivity")).clear();
        // Null once neither source is left.
        assertNull(Utils.getContext());
        // Setting the activity again restores it for the rest of the test.
        Utils.setActivity(activity);
        Utils.setAppPaused(true);
        assertTrue(Utils.isAppPaused());
        Utils.setPlayAdId("ad-1");
        // An empty id does not replace one already set, so ad-1 stays.
        Utils.setPlayAdId("");
        assertEquals("ad-1", Utils.getPlayAdId());
        // The handler is bound to the main looper.
        assertSame(Looper.getMainLooper(), Utils.getHandler().getLooper());

        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // Registering the package with the shadow package manager is what lets isAppInstalled find
        // it.
        shadowOf(activity.getPackageManager()).installPackage(other);
        assertTrue(Utils.isAppInstalled("com.example.other"));
        assertFalse(Utils.isAppInstalled("com.example.missing"));
    }

    @Test
    public void readsPlatformFromMetaData() {
        // Without platform meta-data the default is PlatformPlay.
        assertEquals(Utils.PlatformPlay, Utils.getPlatformString());
        assertFalse(Utils.isAmazonPlatform());
        // The value is read on each call: changing it after the first check turns isAmazonPlatform
        // true.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("com.melteno.platform", "amazon");
        assertTrue(Utils.isAmazonPlatform());
    }

    @Test
    public void resolvesStringResources() {
        // A @string/ prefix is resolved by resource name; any other text comes back as it is.
        assertEquals("Melteno", Utils.getString("@string/app_name"));
        assertEquals("plain", Utils.getString("plain"));
        // Unknown resource names give null, with or without the prefix.
        assertNull(Utils.getString("@string/no_such_name"));
        assertNull(Utils.getStringResource("no_such_name"));
        assertEquals("Melteno", Utils.getStringRes(activity, R.string.app_name, "def"));
        // getStringRes returns the given default when the id has no string or when the context is
        // null.
        assertEquals("def", Utils.getStringRes(activity, 0x7f7f0000, "def"));
        assertEquals("def", Utils.getStringRes(null, R.string.app_name, "def"));
    }

    @Test
    public void findsAndCopiesAssetsAndFiles() throws Exception {
        // The asset sits at the assets root; a path under a folder that does not exist is not
        // found.
        assertTrue(Utils.isAssetsExist("dgs3_devices.json"));
        assertFalse(Utils.isAssetsExist("nope/dgs3_devices.json"));
        File dest = new File(activity.getFilesDir(), "a/b/devices.json");
        // The a/b folders do not exist yet, so copyAssetsFile must create them.
        assertTrue(Utils.copyAssetsFile("dgs3_devices.json", dest.getPath()));
        byte[] asset = Files.readAllBytes(dest.toPath());
        assertTrue(new String(asset, "UTF-8").contains("low_devices"));
        // A missing asset gives false.
        assertFalse(Utils.copyAssetsFile("missing.json", dest.getPath()));

        File copy = new File(activity.getFilesDir(), "copy.json");
        // The target is filled beforehand, so the comparison below shows it ends up holding
        // exactly the source's bytes.
        try (FileOutputStream out = new FileOutputStream(copy)) {
            out.write("old and longer".getBytes());
        }
        assertTrue(Utils.copyFile(dest, copy));
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
    }
}
