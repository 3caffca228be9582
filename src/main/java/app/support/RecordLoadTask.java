/*
 * Loads the recordings list off the main thread and hands it to a ResultCallback. doInBackground
 * lists .mp3 files in the app's recordings folder, sorts them newest first and loads contacts
 * once. It parses each file into a Record the same way as FileUris.loadRecord, deletes those older
 * than the auto-delete period and marks favourites from NumberMatcher. Preferences and
 * NumberMatcher must be initialised first. Cancellation is checked between steps and returns
 * whatever has been collected so far.
 */
package app.support;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.mitavel.callrecorder.model.Contact;
import com.mitavel.callrecorder.model.Record;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RecordLoadTask extends AsyncTask<Void, Void, ArrayList<Record>> {

    public final Context context;
    public final ResultCallback<ArrayList<Record>> callback;

    public RecordLoadTask(@NonNull Context context, ResultCallback<ArrayList<Record>> callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public ArrayList<Record> doInBackground(Void... params) {
        ArrayList<Record> data = new ArrayList<>();


        // Only files that pass isValidRecording are listed.
        File[] files = context.getExternalFilesDir("recordings")
                .listFiles(pathname -> isValidRecording(pathname)
        );

        if (isCancelled()) {
            return data;
        }

        if (files != null && files.length > 0) {
            Arrays.sort(files, (a, b) -> compareByModifiedDesc(a, b));

            // Loaded once, so each file is matched against this list with matchContact instead of
            // a lookup per file.
            List<Contact> contacts = NumberNormalizer.loadContacts(context, this);

            if (isCancelled()) {
                return data;
            }

            // Number of days to keep recordings; 0, the default, turns auto-delete off.
            int autoDeleteDays = Preferences.getInt("auto_delete", 0);

            for (File file : files) {
                if (isCancelled()) {
                    return data;
                }

                Record record = new Record();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                try {
                    retriever.setDataSource(file.getPath());

                    record.setDuration(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));

                    String info = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                    String fileName = file.getName();
                    String base = fileName.substring(0,fileName.length()-4);

                    if (TextUtils.isEmpty(info) || "null".equals(info)) {
                        info = base;
                    }

                    String[] infos = info.split("_");

                    if (TextUtils.isEmpty(infos[0])) {
                        // Fall back to the first part of the file name
                        infos[0] = base.split("_")[0];
                    }

                    record.setContact(NumberNormalizer.matchContact(contacts, infos[0]));


                    record.setCallType(Integer.parseInt(infos[1]));
                    record.setDate(Long.parseLong(infos[2]));
                } catch (Exception ignored) {
                    // On failure a blank Contact fills a missing contact and the file's
                    // last-modified time fills a zero date, so every file still yields a Record.
                    if (record.getContact() == null) {
                        record.setContact(new Contact("", "", ""));
                    }

                    if (record.getDate() == 0) {
                        record.setDate(file.lastModified());
                    }
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }

                // Recordings older than the auto-delete period are deleted and skipped
                if (autoDeleteDays > 0) {
                    Calendar calendar = Calendar.getInstance();

                    // Example: with 7 days the limit is 604800000 ms, and a record at least that
                    // old is deleted and skipped. If the delete fails the record stays in the
                    // list.
                    if (calendar.getTimeInMillis() - record.getDate() >= TimeUnit.DAYS.toMillis(autoDeleteDays)
                            && file.delete()) {
                        continue;
                    }
                }

                // Favourite status is looked up by full path, so it follows the file only while
                // its path is unchanged.
                record.setFavorite(NumberMatcher.isFavoritePath(file.getPath()));
                record.setPath(file.getPath());

                data.add(record);
            }
        }

        return data;
    }

    public static boolean isValidRecording(File file) {
        // Accepts regular files over 512 bytes whose path ends in .mp3, in any letter case.
        return file.isFile() && file.length()>512
                && file.getPath().toLowerCase().endsWith(".mp3");
    }

    public static int compareByModifiedDesc(File a, File b) {
        // Arguments are swapped so larger, newer timestamps sort first.
        return Long.compare(b.lastModified(), a.lastModified());
    }

    /**
     * Routes partial results through onPostExecute, so the callback is also called on
     * cancellation, always with a non-null list.
     */
    @Override
    public void onCancelled(ArrayList<Record> data) {
        onPostExecute(data);
    }

    @Override
    public void onPostExecute(ArrayList<Record> data) {
        if (callback != null) {
            callback.onResult(data == null ? new ArrayList<>() : data);
        }
    }
}
