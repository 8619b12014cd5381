/*
 * Stand-in for the device's media provider (MediaStore, authority "media"), a part of the host
 * that Robolectric lacks: its own fake only deletes single-item Uris and throws on the images
 * collection that the app deletes from after moving a file into the locker. A run registers it
 * with ShadowContentResolver.registerProviderInternal("media", new MediaStoreStandIn()).
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Indexes nothing, as a device that has not scanned the files yet: a delete matches no rows and
 * returns 0, and a query gives no cursor.
 */
public class MediaStoreStandIn extends ContentProvider {
    public boolean onCreate() { return true; }
    public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
    public String getType(Uri uri) { return null; }
    /**
     * Gives null, and update 0, where the device's provider returns the new row's Uri and rows
     * changed.
     */
    public Uri insert(Uri uri, ContentValues values) { return null; }
    public int delete(Uri uri, String where, String[] args) { return 0; }
    public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
}
