/*
 * Stand-in for the phone's SMS store at content://sms, which Robolectric lacks: the messages
 * (address, body, date, sub_id) that a run inserts under content://sms/inbox, kept in SQLite, which
 * answers each query with its projection, selection, arguments and sort order. install() registers it.
 */
package cm.laji.mydata.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

public class SmsStore extends ContentProvider {
    // one store at a time: a new run's closes the last one
    static SQLiteDatabase db;

    public static void install() { Robolectric.setupContentProvider(SmsStore.class, "sms"); }

    @Override public boolean onCreate() {
        if (db != null) db.close();
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, sub_id INTEGER)");
        return true;
    }

    @Override public Cursor query(Uri u, String[] projection, String selection, String[] args, String order) {
        return db.query(u.getLastPathSegment(), projection, selection, args, null, null, order);
    }

    @Override public Uri insert(Uri u, ContentValues v) {
        return Uri.withAppendedPath(u, String.valueOf(db.insert(u.getLastPathSegment(), null, v)));
    }

    @Override public String getType(Uri u) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
