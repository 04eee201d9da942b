/*
 * Runs one request per intent on the IntentService worker thread. The intent carries the track,
 * its asset folder and the sound type. setRingtone picks the public folder for that type, opens
 * the audio through openAudio, copies it and registers it with MediaStore, in the scoped way from
 * Android 10 and by file path before that, and then makes the new entry the default for the type.
 * Any IOException or RuntimeException on the way ends the work, and the ERROR action is broadcast
 * instead of RINGTONE_SET.
 */
package com.albetro.QosidahLengkap;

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
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The audio is copied into
 * the public folder of that kind and added to MediaStore, on the worker thread. RINGTONE_SET or
 * ERROR is broadcast when done.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The success action, replaced below on any failure, so exactly one broadcast goes out for
        // each request.
        String action = "com.albetro.QosidahLengkap.SetRingtoneService.RINGTONE_SET";
        try {
            AudioItem item = intent.getParcelableExtra("com.albetro.QosidahLengkap.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.albetro.QosidahLengkap.SetRingtoneService.AUDIO_FOLDER");
            // The plain ringtone is used when the intent has no type.
            int type = intent.getIntExtra("com.albetro.QosidahLengkap.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            setRingtone(item, folder, type);
        } catch (IOException | RuntimeException e) {
            action = "com.albetro.QosidahLengkap.SetRingtoneService.ERROR";
        }
        Intent result = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filters, because every category of an
        // intent has to be in the filter for it to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        // Ringtones are the default; only the notification and alarm types change the folder.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION)
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        else if (type == RingtoneManager.TYPE_ALARM)
            directory = Environment.DIRECTORY_ALARMS;

        // For example, "audio/a.mp3" gives "a.mp3". A uri with no path segment gives null and is
        // refused.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null)
            throw new FileNotFoundException(item.uri);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
        // The MIME type comes from the text after the last '.', lower-cased; "A.MP3" gives "mp3".
        // A name with no dot uses the whole name.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        // Opened before either branch and closed in the finally; copy closes the output side.
        InputStream in = openAudio(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is scoped from Android 10: MediaStore makes the file in the
                // public folder and opens it for writing.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The row is made before any bytes are written, and the stream comes from the uri
                // MediaStore returns.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null)
                    throw new IOException("MediaStore refused " + name);
                copy(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // A directory that already exists is fine; its result is not checked.
                dir.mkdirs();
                File file = new File(dir, name);
                // A file of the same name is overwritten.
                copy(in, new FileOutputStream(file));

                // A row left by an earlier copy to the same file is replaced.
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                // Removes rows for this path first, so MediaStore keeps one entry per file.
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                uri = resolver.insert(contentUri, values);
                if (uri == null)
                    throw new IOException("MediaStore refused " + path);
            }
        } finally {
            in.close();
        }

        // Reached only when the copy and the insert both worked, so a failure never changes the
        // current default.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // The copy runs in 8192-byte chunks until read returns -1.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            // The output is closed even when copying fails; the input is left to the caller.
            out.close();
        }
    }

    /**
     * The track's bytes: the bundled asset, the file the audio cache downloaded, or else a download
     * of the remote file. A live stream has no end, so it cannot be copied.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(Playlist.assetPath(folder, item.uri));

        // A cached download is preferred, so the network is used only when there is none.
        String cachedFile = AudioService.getCachedFile(item.uri);
        if (cachedFile != null)
            return new FileInputStream(cachedFile);

        // Live streams go on to the FileNotFoundException below, which ends in the ERROR
        // broadcast.
        if (item.isRemote() && !item.source.isLive())
            return new URL(item.uri).openStream();

        throw new FileNotFoundException(item.uri);
    }
}
