/*
 * Stores favourite recording paths and a list of phone numbers in a local SQLite database with two
 * single-column tables, favorite(path) and contacts(phone). init must be called once before any
 * static method, since all of them go through the shared instance. Every static method is
 * synchronized on the class, so database access is serialized. Writers run inside a transaction
 * and close the database afterwards. Readers return false or an empty list when a query fails.
 */
package app.support;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import com.mitavel.callrecorder.model.Record;

import java.util.ArrayList;
import java.util.List;

public class NumberMatcher extends SQLiteOpenHelper {

    /**
     * Set by init; null until then.
     */
    public static NumberMatcher instance;

    public NumberMatcher(Context context) {
        // Version 1 with an empty onUpgrade means the schema is only ever created, never migrated.
        super(context, "favorite.db", null, 1);
    }

    /**
     * Removes every row holding exactly this path, so duplicates of the same path go at once.
     */
    public static synchronized void deleteFavorite(String path) {
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("favorite", "path = ?", new String[]{path});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Closing errors are logged rather than thrown, so the finally blocks always complete.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static synchronized List<String> getContacts() {
        List<String> contacts = new ArrayList<>();
        Cursor cursor = null;

        SQLiteDatabase db = instance.getReadableDatabase();

        try {
            // Rows come back in no specified order; if reading fails part-way, the numbers read so
            // far are still returned.
            cursor = db.query("contacts", null, null, null, null, null, null);

            int index = cursor.getColumnIndexOrThrow("phone");

            while (cursor.moveToNext()) {
                contacts.add(cursor.getString(index));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return contacts;
    }

    public static void init(@NonNull Context context) {
        instance = new NumberMatcher(context.getApplicationContext());
    }

    public static synchronized void addFavorite(Record record) {
        insertFavorite(record.getPath());
    }

    /**
     * There is no duplicate check: inserting the same path twice stores two rows, which
     * isFavoritePath still reports as a single favourite.
     */
    public static synchronized void insertFavorite(String path) {
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("path", path);
            db.insert("favorite", null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * All numbers go in one transaction, so a failure rolls back the whole batch. Existing rows
     * are kept; call clearContacts first to replace the list.
     */
    public static synchronized void saveContacts(List<String> contacts) {
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();
        try {
            for (String number : contacts) {
                ContentValues values = new ContentValues();
                values.put("phone", number);

                db.insert("contacts", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public static synchronized boolean isFavorite(Record record) {
        return isFavoritePath(record.getPath());
    }

    /**
     * True when at least one row holds exactly this path. Query errors are swallowed and yield
     * false.
     */
    public static synchronized boolean isFavoritePath(String path) {
        boolean isCheck = false;

        Cursor cursor = null;

        SQLiteDatabase db = instance.getReadableDatabase();

        try {
            cursor = db.query("favorite", null, "path = ?", new String[]{path}, null, null, null);

            isCheck = cursor.moveToFirst();
        } catch (Exception ignored) {
        } finally {
            closeCursor(cursor);
        }

        return isCheck;
    }

    /**
     * Looks the number up in the phone column of contacts under SQL LIKE; query errors yield
     * false.
     */
    public static synchronized boolean isContact(String number) {
        boolean isCheck = false;

        Cursor cursor = null;

        SQLiteDatabase db = instance.getReadableDatabase();

        try {
            cursor = db.query("contacts", null, "phone like ?", new String[]{number}, null, null, null);

            isCheck = cursor.moveToFirst();
        } catch (Exception ignored) {
        } finally {
            closeCursor(cursor);
        }

        return isCheck;
    }

    public static synchronized void clearContacts() {
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();

        try {
            db.delete("contacts", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public static synchronized void removeFavorite(Record record) {
        deleteFavorite(record.getPath());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS keeps creation harmless if the tables are already present.
        db.execSQL("CREATE TABLE IF NOT EXISTS favorite(path TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS contacts(phone TEXT)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
