/*
 * Puts phone numbers in one format for comparing, and finds the phone's contact for a number.
 * Without the contacts permission, or with no match, a number stands for itself: a Contact with
 * an empty name.
 */
package app.support;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitavel.callrecorder.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class NumberNormalizer {

    /**
     * Keeps the digits alone, so "+1 (555) 010-99" and "1555010 99" compare equal. Null gives "".
     */
    public static String normalize(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    public static Contact findContact(@NonNull Context context, String number) {
        return matchContact(loadContacts(context, null), number);
    }

    /**
     * Every contact that has a phone number, one entry per number. Stops with what it has read
     * when the task is cancelled; a null task is never cancelled.
     */
    public static List<Contact> loadContacts(@NonNull Context context, @Nullable AsyncTask<?, ?, ?> task) {
        List<Contact> contacts = new ArrayList<>();
        if (PermissionChecker.isNotGranted(context, Manifest.permission.READ_CONTACTS)) {
            return contacts;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null);
            while (cursor != null && cursor.moveToNext() && (task == null || !task.isCancelled())) {
                String number = cursor.getString(1);
                contacts.add(new Contact(cursor.getString(0), number, normalize(number)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            NumberMatcher.closeCursor(cursor);
        }
        return contacts;
    }

    public static Contact matchContact(@NonNull List<Contact> contacts, String number) {
        String normalized = normalize(number);
        if (!normalized.isEmpty()) {
            for (Contact contact : contacts) {
                if (normalized.equals(contact.normalizedNumber)) return contact;
            }
        }
        return new Contact("", number, normalized);
    }
}
