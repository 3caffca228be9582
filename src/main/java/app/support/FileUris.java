/*
 * Wraps a Record in intents under the extra name "record" and builds a Record from a single
 * recording file. loadRecord reads duration and title metadata and parses the title, or failing
 * that the file name, into number, call type and date. It fills defaults when parsing fails.
 */
package app.support;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.mitavel.callrecorder.model.Contact;
import com.mitavel.callrecorder.model.Record;

import java.io.File;

public class FileUris {

    public static Intent createRecordIntent(Record record) {
        return new Intent().putExtra("record", record);
    }

    public static Intent createActionIntent(String action, Record record) {
        return new Intent(action).putExtra("record", record);
    }

    public static Record getRecordExtra(Intent intent) {
        return intent.getParcelableExtra("record");
    }

    public static Uri getUri(@NonNull Context context, @NonNull File file) {
        return Uri.fromFile(file);
    }

    /**
     * Example: a file 123_2_5000.mp3 with no usable title gives base 123_2_5000 and parts 123, 2
     * and 5000. The contact is then looked up for 123, the call type is 2 and the date is 5000.
     * The path is set first so it survives any later failure.
     */
    public static Record loadRecord(@NonNull Context context, @NonNull File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        Record record = new Record();

        record.setPath(file.getPath());

        try {
            retriever.setDataSource(file.getPath());
            record.setDuration(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));

            String info = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String fileName = file.getName();
            // Drops the last four characters, the .mp3 extension.
            String base = fileName.substring(0,fileName.length()-4);

            if (TextUtils.isEmpty(info) || "null".equals(info)) {
                info = base;
            }

            String[] infos = info.split("_");

            if (TextUtils.isEmpty(infos[0])) {
                // Fall back to the first part of the file name
                infos[0] = base.split("_")[0];
            }

            record.setContact(NumberNormalizer.findContact(context, infos[0]));


            record.setCallType(Integer.parseInt(infos[1]));
            record.setDate(Long.parseLong(infos[2]));
        } catch (Exception ignored) {
            // Fields set before the failing step are kept; a missing contact becomes an empty
            // Contact and a zero date becomes the file's last-modified time.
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
        return record;
    }
}
