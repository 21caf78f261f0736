/*
 * Saves images and videos into the shared gallery and starts the system share sheet. All public
 * entry points except the path and file helpers post their work through PubShareService's game
 * handler and use the activity registered in Utils. Before Android 10, files are copied or moved
 * into public directories and scanned by path; from Android 10 on, rows are inserted into
 * MediaStore and the bytes are streamed through the returned URI. The class is also the
 * BroadcastReceiver that the share chooser calls back, and it forwards that event to the static
 * sUnityShareCallback.
 */
package com.dralerix.melteno.template;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.tinypiece.android.common.support.FileSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

public class UnityShare extends BroadcastReceiver {
    /**
     * Static and shared across the process; onReceive reads it, so it must be set before a share
     * is started for the result to be delivered.
     */
    public static UnityShareCallback sUnityShareCallback = null;

    /**
     * A labelRes of 0 means the label is not a resource, so the non-localized label is used. An
     * empty label falls back to the package name; the result also names the folder used by
     * moveOrCopyToExternalStorage.
     */
    public static String getAppLable(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        String applabel = null;
        if (stringId == 0) {
            applabel = applicationInfo.nonLocalizedLabel.toString();
        } else {
            applabel = context.getString(stringId);
        }
        return TextUtils.isEmpty(applabel) ? context.getPackageName() : applabel;
    }

    public static String moveOrCopyToExternalStorage(Context context, String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return path;
        }

        File file = new File(path);
        if (!file.isFile()) {
            return path;
        }

        String targetDir = Environment.getExternalStorageDirectory() + "/" + getAppLable(context);
        File targetFolder = new File(targetDir);
        if (!targetFolder.isDirectory()) {
            boolean succeeded = false;
            try {
                succeeded = targetFolder.mkdirs();
            } catch (SecurityException ignored) {
                succeeded = false;
            }
            if (!succeeded) {
                return path;
            }
        }

        String targetPath = targetDir + "/" + file.getName();
        File target = new File(targetPath);

        boolean suc = false;
        try {
            // renameTo moves the file and fails across mount points, for example from internal
            // storage to external storage. The copy fallback then leaves the source in place.
            suc =file.renameTo(target);
        } catch (RuntimeException ignored) {
            suc = false;
        }

        if (!suc) {
            suc = FileSupport.copyFileTo(path, targetPath);
        }

        return suc ? targetPath : path;
    }

    /**
     * Streams the file in 1 KB chunks and returns true only after both streams are closed. Any
     * exception, including a null stream from openOutputStream hitting write, closes what was
     * opened and returns false.
     */
    public static boolean writeFileToUri(ContentResolver resolver, File srcFile, Uri targetUri) {
        OutputStream os = null;
        FileInputStream fis = null;
        try {
            byte[] ch = new byte[1024];
            int numRead;
            fis = new FileInputStream(srcFile);
            os = resolver.openOutputStream(targetUri);
            while (-1 != (numRead = fis.read(ch, 0, ch.length))) {
                os.write(ch, 0, numRead);
            }
            fis.close();
            os.flush();
            os.close();

            return true;
        } catch (Exception e) {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    public static void shareViaAlbum(final String imageFilePath) {
        PubShareService.getInstance().getGameHandler().loadHandlerPostMethod(new Runnable() {
            public void run() {
                try {
                    Activity activity = Utils.getActivity();
                    String fileName = new File(imageFilePath).getName();
                    // Inserts a millisecond timestamp before the last dot, so "shot.png" becomes
                    // "shot_<millis>.png". A name with no dot, or whose only dot comes first such
                    // as ".png", gets the timestamp at the end instead.
                    if (fileName.indexOf(".") > 0) {
                        int index = fileName.lastIndexOf(".");
                        String name = fileName.substring(index);
                        fileName = fileName.substring(0, index) + "_" + System.currentTimeMillis() + name;
                    } else {
                        fileName = fileName + "_" + System.currentTimeMillis();
                    }

                    String saveFilePath = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // On Android 10 and later, MediaStore makes its own copy and returns a URI
                        // string, or null on failure; earlier versions copy into the public
                        // Pictures folder and keep the file path, or null if the copy fails.
                        saveFilePath = MediaStore.Images.Media.insertImage(activity.getContentResolver(), imageFilePath, fileName, "");
                    } else {
                        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/";
                        saveFilePath = filePath + fileName;
                        boolean state = FileSupport.copyFileTo(imageFilePath, saveFilePath);
                        if (!state) {
                            saveFilePath = null;
                        }
                    }

                    if (!TextUtils.isEmpty(saveFilePath)) {
                        // Scans whatever string the save step produced, always with the image/jpeg
                        // type, whatever the file's real extension.
                        MediaScannerConnection.scanFile(activity, new String[]{saveFilePath}, new String[]{"image/jpeg"}, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {

                            }
                        });
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Inserts a JPEG row into the external images collection and fills it from dataName.
     * DATE_ADDED is in seconds and DATE_TAKEN in milliseconds. Returns null when the insert or the
     * write fails; a null from insert is passed straight through.
     */
    public static Uri insertImage(ContentResolver resolver, String dataName, String title, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title);
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, description);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");

        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());

        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        boolean suc = true;

        if (uri != null) {
            File file = new File(dataName);
            suc = writeFileToUri(resolver, file, uri);
            if (!suc) {
                uri = null;
            }
        }

        return uri;
    }

    public static void shareVideoViaAlbum(final String videoFilePath, final String shareTitle) {
        PubShareService.getInstance().getGameHandler().loadHandlerPostMethod(new Runnable() {
            public void run() {
                try {
                    Activity activity = Utils.getActivity();
                    // Before Android 10 this may relocate the file; DATA then records the new
                    // location. Otherwise (always from Android 10, which refuses DATA) the media
                    // store makes its own file and the bytes are written through the URI.
                    String path = moveOrCopyToExternalStorage(activity, videoFilePath);
                    File file = new File(path);

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.VideoColumns.TITLE, shareTitle);
                    values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, file.getName());
                    values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
                    // DATA is set only when the file was relocated, so that the row points at the
                    // new file; on Android 10 and later the path never changes, so this branch is
                    // never taken there.
                    if (!path.equals(videoFilePath)) {
                        values.put(MediaStore.Video.VideoColumns.DATA, file.getAbsolutePath());
                    }
                    values.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                    values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, System.currentTimeMillis());
                    // File.length() is 0 for a file that does not exist, so a wrong path still
                    // inserts a row, with size 0.
                    values.put(MediaStore.MediaColumns.SIZE, file.length());

                    Uri uri = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                    if ((uri != null) && !TextUtils.isEmpty(uri.getPath())) {
                        // This mirrors the DATA check above: a file that was not relocated has no
                        // path in its row, so its bytes are copied through the URI instead.
                        if (path.equals(videoFilePath)) {
                            writeFileToUri(activity.getContentResolver(), file, uri);
                        }

                        MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, new String[]{"video/mp4"}, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {

                            }
                        });
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * An image is attached only when the path is non-empty and the file exists; otherwise a
     * text-only share goes out. The FileProvider authority is the package name plus ".provider",
     * and it must match a provider declared for the app.
     */
    public static void shareViaOS(final String content, final String url, final String imageFilePath) {
        PubShareService.getInstance().getGameHandler().loadHandlerPostMethod(new Runnable() {
            public void run() {
                //OS share
                Uri imageUri = null;
                if (null != imageFilePath && !imageFilePath.isEmpty()) {
                    File imageFile = new File(imageFilePath);
                    if (imageFile.exists()) {
                        Context context = Utils.getActivity();
                        imageUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", imageFile);
                    }
                }
                _shareViaOS(content, url, imageUri);

            }
        });
    }

    private static void _shareViaOS(String content, String url, Uri imageUri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setAction(Intent.ACTION_SEND);
        if (null == imageUri) {
            intent.setType("text/plain");
        } else {
            String imageUriStr = imageUri.getPath();
            // The type is chosen by a substring test on the whole URI path, so "/png_cache/a.jpg"
            // is sent as image/png; every other image is sent as image/jpeg.
            if (null != imageUriStr && imageUriStr.toLowerCase().contains("png")) {
                intent.setType("image/png");
            } else {
                intent.setType("image/jpeg");
            }
        }
        if (null != content && !content.isEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, content);
        }
        if (null != url && !url.isEmpty()) {
            if (null != content && !content.isEmpty()) {
                // With both a message and a URL, the text is "content\n\rurl"; with only a URL,
                // the URL alone is sent. The message is also used as the subject whenever it is
                // non-empty.
                intent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n\r%s", content, url));
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, url);
            }
        }
        if (null != imageUri) {
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every share reuses the same PendingIntent
        // aimed at this receiver. The chooser fires its IntentSender when the user picks a target,
        // which is what onReceive reports.
        PendingIntent broadcastIntent = PendingIntent.getBroadcast(Utils.getActivity(), 0,
                new Intent(Utils.getActivity(), UnityShare.class), PendingIntent.FLAG_UPDATE_CURRENT);

        Intent receiverIntent = Intent.createChooser(intent, null, broadcastIntent.getIntentSender());

        try {
            // A failure to start the chooser, such as ActivityNotFoundException, is only printed,
            // and no callback is made.
            Utils.getActivity().startActivity(receiverIntent);
        } catch (RuntimeException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (sUnityShareCallback != null) {
            sUnityShareCallback.onUnityShareResult(true);
        }
    }
}
