/*
 * Static holder for process-wide state: a weak reference to the current activity, the application
 * context, the pause flag, the advertising ID and a main-thread Handler. Most helpers, such as
 * those for resources, assets and installed packages, return false or null until setActivity has
 * been called. setActivity also passes the activity to DGAdUtils and FGHelper, and getContext
 * falls back from the stored application context to the activity's. The file helpers copy in 1 KB
 * chunks.
 */
package com.dralerix.melteno.template;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.StringRes;

import com.degoo.diguogameshow.FGHelper;
import com.ixnotia.admediation.common.DGAdUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public final class Utils {
    /**
     * Checked first by getContext; it holds the application context, never an activity.
     */
    private static Context sAppContext = null;

    private static boolean sAppPaused = false;

    public static boolean isAppPaused() {
        return sAppPaused;
    }

    public static void setAppPaused(boolean appPaused) {
        Utils.sAppPaused = appPaused;
    }

    private static String sPlayAdId = null;

    public static String getPlayAdId() {
        return sPlayAdId;
    }

    /**
     * Null or empty IDs are ignored and the previous ID is kept; a new ID is also passed to
     * FGHelper.
     */
    public static void setPlayAdId(String aId) {
        if (aId != null && !aId.isEmpty()) {
            sPlayAdId = aId;
            FGHelper.setIDFA(sPlayAdId);
        }
    }

    /**
     * Locks on the WeakReference object, not on the activity. If the activity has been collected,
     * getActivity() returns null and the resulting NullPointerException is caught, so the result
     * is false.
     */
    public static boolean isAppInstalled(String packageName) {
        if (sActivity == null) {
            return false;
        }
        synchronized (sActivity) {
            try {
                getActivity().getPackageManager().getPackageInfo(packageName, 0);
            } catch (Exception e) {
                // package not found
                return false;
            }
            return true;
        }
    }

    /**
     * Weak, so this class does not keep a finished activity alive. Each setActivity call swaps in
     * a new reference object.
     */
    private static WeakReference<Activity> sActivity = null;

    private static Handler sHandler = null;

    /**
     * Bound to the main looper, so anything posted here runs on the UI thread.
     */
    public static Handler getHandler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    /**
     * Order of preference: the stored application context, then the current activity's application
     * context, then null.
     */
    public static Context getContext() {
        if (sAppContext != null) {
            return sAppContext;
        } else if (getActivity() != null) {
            return getActivity().getApplicationContext();
        }

        return null;
    }

    public static void setContext(Context context) {
        // Only the application context is kept; a null argument throws a NullPointerException
        // here.
        sAppContext = context.getApplicationContext();
    }

    public static Activity getActivity() {
        return sActivity != null ? sActivity.get() : null;
    }

    public static void setActivity(Activity activity) {
        sActivity = new WeakReference<Activity>(activity);

        DGAdUtils.setContext(activity);
        FGHelper.setContext(activity);
    }

    public static final String PlatformPlay = "play";
    public static final String PlatformAmazon = "amazon";
    private static final String kMetaDataPlatform = "com.melteno.platform";

    public static boolean isAmazonPlatform() {
        String platform = getPlatformString();
        // True only for the exact value "amazon" in the "com.melteno.platform" meta-data.
        return platform != null && platform.equals(PlatformAmazon);
    }

    public static String getPlatformString() {
        return DGAdUtils.getMetaData(getActivity(), kMetaDataPlatform);
    }

    /**
     * 如果是字符串资源id, 获取App资源中的字符串
     */
    public static String getString(String text) {
        String result = text;
        // "@string/app_name" resolves to the string resource app_name. Because of startsWith,
        // index is always 0, so the name starts 8 characters in. If the lookup fails, null is
        // returned rather than the original text.
        if (sActivity != null && result != null && result.startsWith(ResPrefixString)) {
            int index = result.indexOf(ResPrefixString);
            String substring = result.substring(index + ResPrefixString.length());
            result = getStringResource(substring);
        }
        return result;
    }

    public static String getStringResource(String name) {
        if (getActivity() == null) {
            return null;
        }

        String packageName = getActivity().getPackageName();
        Resources resources = getActivity().getResources();
        // getIdentifier returns 0 when no string of that name exists; that case, and a lookup that
        // throws, are logged and give null.
        int id = resources.getIdentifier(name, "string", packageName);
        if (id != 0) {
            try {
                return resources.getString(id);
            } catch (Resources.NotFoundException e) {
            }
        }
        Log.e("Utils", "getStringResource=" + name);
        return null; // 获取失败
    }

    private static final String ResPrefixString = "@string/";

    /**
     * Returns defValue when the context is null or the ID has no resource.
     */
    public static final String getStringRes(Context context, @StringRes int resId, String defValue) {
        if (context != null) {
            try {
                return context.getString(resId);
            } catch (Resources.NotFoundException notFountExc) {
            }
        }
        return defValue;
    }

    /**
     * 判断Assets中是否存在指定名称的文件
     */
    public static boolean isAssetsExist(String name) {
        if (getActivity() == null) {
            return false;
        }

        String parent = "";
        String fileName = name;
        // "sounds/click.wav" lists the "sounds" folder and looks for "click.wav"; a name without a
        // slash is looked for in the assets root "". A listing error gives false.
        if (name.contains("/")) {
            int index = name.lastIndexOf("/");
            parent = name.substring(0, index);
            fileName = name.substring(index + 1);
        }

        try {
            String[] files = getActivity().getAssets().list(parent);
            List<String> nameList = Arrays.asList(files);
            return nameList.contains(fileName);
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Overwrites dest. The finally blocks close both streams even when a read or write throws, and
     * IOExceptions propagate to the caller, so a normal return is always true.
     */
    public static boolean copyFile(File source, File dest) throws IOException {
        InputStream input = new FileInputStream(source);
        try {
            OutputStream output = new FileOutputStream(dest);
            try {
                byte[] buf = new byte[1024];
                int bytesRead;
                while ((bytesRead = input.read(buf)) > 0) {
                    output.write(buf, 0, bytesRead);
                }
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
        return true;
    }

    /**
     * 拷贝asset中的文件到指定文件中
     */
    public static boolean copyAssetsFile(String assetPath, String destPath) {
        if (getActivity() == null) {
            return false;
        }

        boolean copied;
        try {
            InputStream inputStream = getActivity().getAssets().open(assetPath);
            FileOutputStream outputStream = null;
            try {
                File target = new File(destPath);
                File targetDir = target.getParentFile();
                // Missing parent folders are created first; a destPath with no parent directory
                // leaves targetDir null.
                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                }
                if (!target.exists()) {
                    target.createNewFile();
                }
                outputStream = new FileOutputStream(target);
                byte[] buffer = new byte[1024];
                for (; ; ) {
                    int bytesRead = inputStream.read(buffer);
                    // A read of 0 or less, which is -1 at end of stream, ends the copy, then
                    // flushes and closes both streams.
                    if (bytesRead > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    } else {
                        inputStream.close();
                        outputStream.flush();
                        outputStream.close();
                        copied = true;
                        break;
                    }
                }
            } catch (IOException e) {
                // A failure while copying closes both streams and gives false; an IOException from
                // these closes, or from opening the asset, reaches the outer catch, which also
                // gives false.
                inputStream.close();
                if (outputStream != null) {
                    outputStream.close();
                }
                copied = false;
            }
        } catch (IOException e) {
            copied = false;
        }
        return copied;
    }
}
