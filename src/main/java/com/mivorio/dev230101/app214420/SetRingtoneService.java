/*
 * Runs one job per intent on the IntentService worker thread: it opens the track from the app's
 * assets or from its URL, writes it into the public folder matching the requested sound type,
 * records it in MediaStore with the right sound flags and sets the resulting URI as the system
 * default. From Android Q on the copy goes through a MediaStore insert; before that it is written
 * straight to the public directory and then inserted. Either way one local broadcast follows,
 * RINGTONE_SET on success or ERROR on any failure.
 */
package com.mivorio.dev230101.app214420;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared folder of its sound type, adds it to MediaStore and makes it the
 * default sound of that type (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of the extras read here and of both result actions.
     */
    private static final String PREFIX = "com.mivorio.dev230101.app214420.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any type other than notification or alarm goes to the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The saved file's name is the URL's last path segment, so "sounds/bell.mp3" is saved as
        // "bell.mp3".
        String name = Uri.parse(item.url).getLastPathSegment();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Exactly one flag is true for the three known types; any other type gets all three false
        // while still landing in the Ringtones folder.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        // Starts as success; the catch switches its action to ERROR, so listeners get exactly one
        // of the two.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        // Asset URLs are relative to the given folder when it is non-empty; other items are
        // fetched over the network through their URL.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url)
                : new URL(item.url).openStream()) {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through MediaStore, which places the file in the folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // MediaStore creates the file under this relative folder, such as
                // Environment.DIRECTORY_RINGTONES, in shared storage.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, resolver.openOutputStream(uri));
            } else {
                // Before Q the file is written directly and MediaStore is told its path through
                // the DATA column.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath picks the MediaStore table that matches where the file
                // lives.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // Writing this system setting needs the WRITE_SETTINGS permission, otherwise it throws
            // a SecurityException that the catch below turns into ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result.setAction(PREFIX + "ERROR");
        }
        // Lets receivers whose filters list CATEGORY_DEFAULT match the intent.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static void copy(InputStream in, OutputStream target) throws IOException {
        // Closes only the target stream; the caller's try-with-resources closes the input.
        try (OutputStream out = target) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
