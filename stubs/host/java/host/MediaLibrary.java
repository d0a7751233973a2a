/*
 * Stand-in for the device's media library (MediaProvider) as an app that targets SDK 28 sees it,
 * for the start and the tests: it takes the file path (_data) of the media an app registers, and
 * the media scanner's scan_file call. Robolectric's own FakeMediaProvider refuses _data as
 * Android 11 does for newer targets, so the build turns it off (robolectric.installFakeMediaProvider)
 * and install() puts this one at the "media" authority.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class MediaLibrary extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();
    private final List<Uri> uris = new ArrayList<>();

    public static MediaLibrary install() {
        return Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
    }

    /** What apps registered, in order. */
    public synchronized List<ContentValues> rows() {
        return new ArrayList<>(rows);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        Uri item = ContentUris.withAppendedId(uri, rows.size());
        uris.add(item);
        return item;
    }

    /** The scanner's scan_file: the item registered for that path, or a new one. */
    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return null;
        }
        Uri item = null;
        for (int i = 0; i < rows.size() && item == null; i++) {
            if (arg.equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
                item = uris.get(i);
            }
        }
        if (item == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, arg);
            item = insert(MediaStore.Files.getContentUri("external"), values);
        }
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM, item);
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
