/*
 * Tests the two ways UnityShare hands media to the system. shareViaOS builds a send intent wrapped
 * in a chooser and reports the picked target through a broadcast to UnityShare and a static
 * callback. The album functions add images and videos to shared storage: from Android 10 they
 * insert MediaStore rows. Below Android 10, images are copied into the public Pictures folder, and
 * a video that cannot be moved into the app folder is written through a MediaStore row from the
 * source file. Each share call is followed by idling the main looper before its effects are
 * checked, and tests that drop SDK_INT to P put it back in a finally block.
 */
package com.dralerix.melteno.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * NATIVE graphics let Bitmap.compress in setUp write real PNG data, which the album copy test
 * compares byte for byte.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityShareTest {
    private Activity activity;
    private File image;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.setActivity(activity);
        // A 4x4 PNG in the app's files folder is the image that every test shares.
        image = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Runs shareViaOS, drains the main looper and takes the activity it started. That activity
     * must be a chooser, and the send intent it wraps is returned for the checks.
     */
    private Intent share(String content, String url, String path) {
        UnityShare.shareViaOS(content, url, path);
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareViaOsBuildsChooserAndReportsTheTarget() {
        Intent send = share("Beat me", "https://example.com/g", image.getPath());
        assertEquals("image/png", send.getType());
        // The text is the content, then the two characters \n\r, then the URL.
        assertEquals("Beat me\n\rhttps://example.com/g", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is exposed as a content URI under the app's provider authority, with the files
        // folder appearing as the files segment.
        assertEquals("content://com.dralerix.melteno.template.provider/files/shot.png", uri.toString());

        // With null content and an image path that does not exist, the share falls back to plain
        // text.
        Intent text = share(null, "https://example.com/g", new File(activity.getFilesDir(), "gone.jpg").getPath());
        assertEquals("text/plain", text.getType());
        // The URL alone becomes the text, with no separator and no subject extra.
        assertEquals("https://example.com/g", text.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(text.getStringExtra(Intent.EXTRA_SUBJECT));

        Boolean[] result = new Boolean[1];
        // The callback is a static field, so it must be set before the broadcast arrives.
        UnityShare.sUnityShareCallback = success -> result[0] = success;
        // An explicit broadcast to UnityShare plays the chooser's report of the picked target;
        // receiving it reports success as true.
        activity.sendBroadcast(new Intent(activity, UnityShare.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, result[0]);
    }

    @Test
    public void shareViaAlbumAddsTheImageToTheMediaStore() {
        UnityShare.shareViaAlbum(image.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(activity.getContentResolver()).getInsertStatements();
        // On the default SDK the image becomes a row in the external images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.get(0).getUri());
        // The display name is the source's base name, an underscore, a run of digits and the
        // original extension, e.g. shot_ followed by digits and .png.
        assertTrue(rows.get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("shot_\\d+\\.png"));
    }

    @Test
    public void beforeAndroid10TheAlbumGetsACopyInPictures() throws Exception {
        // P is below Android 10, so the older album path is taken.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            UnityShare.shareViaAlbum(image.getPath());
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restores SDK_INT even if the call throws, so later tests do not run as P.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        File[] copies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one file lands in Pictures.
        assertEquals(1, copies.length);
        assertTrue(copies[0].getName().matches("shot_\\d+\\.png"));
        // The copy holds the same bytes as the source PNG.
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(copies[0].toPath()));
        // This path inserts no MediaStore row for the image.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void beforeAndroid10AVideoThatCannotMoveIsWrittenThroughTheMediaStore() throws Exception {
        File video = new File(activity.getFilesDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        // A file where the app folder goes stops the move.
        Environment.getExternalStorageDirectory().mkdirs();
        // An empty regular file takes the app folder's path under external storage.
        Files.write(new File(Environment.getExternalStorageDirectory(), "Melteno").toPath(), new byte[0]);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The first insert is expected to get id 1, so this stream collects whatever is written
        // into the new video row.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1"), written);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            UnityShare.shareVideoViaAlbum(video.getPath(), "My run");
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        // A row whose DATA is the source would have the write truncate the source itself.
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // DATA stays unset, so the bytes reach the row only through the resolver's output stream.
        assertFalse(values.containsKey(MediaStore.Video.VideoColumns.DATA));
        // The stream received the source's three bytes unchanged.
        assertArrayEquals(new byte[]{1, 2, 3}, written.toByteArray());
    }

    @Test
    public void videoAndFileHelpers() throws Exception {
        File video = new File(activity.getFilesDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        ContentResolver resolver = activity.getContentResolver();
        Uri target = Uri.parse("content://media/external/video/media/7");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(resolver).registerOutputStream(target, written);
        // writeFileToUri copies the file into the resolver's output stream for the URI and returns
        // true.
        assertTrue(UnityShare.writeFileToUri(resolver, video, target));
        assertArrayEquals(new byte[]{1, 2, 3}, written.toByteArray());
        // A source that cannot be read gives false rather than an exception.
        assertFalse(UnityShare.writeFileToUri(resolver, new File("/no/such"), target));

        // Runs on the default SDK, so the video becomes a MediaStore row.
        UnityShare.shareVideoViaAlbum(video.getPath(), "My run");
        shadowOf(Looper.getMainLooper()).idle();
        ContentValues values = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        // The row takes the given title, the file's own name as display name and its length in
        // bytes as SIZE, which is 3 here.
        assertEquals("My run", values.getAsString(MediaStore.Video.VideoColumns.TITLE));
        assertEquals("clip.mp4", values.getAsString(MediaStore.Video.VideoColumns.DISPLAY_NAME));
        assertEquals(3L, (long) values.getAsLong(MediaStore.MediaColumns.SIZE));

        // From Android 10 the file stays where it is.
        assertEquals(video.getPath(), UnityShare.moveOrCopyToExternalStorage(activity, video.getPath()));
        // insertImage with a title and a description returns a non-null result for the PNG.
        assertNotNull(UnityShare.insertImage(resolver, image.getPath(), "t", "d"));
        // getAppLable gives the same app_name string that UtilsTest reads.
        assertEquals("Melteno", UnityShare.getAppLable(activity));
    }
}
