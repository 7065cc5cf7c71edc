/*
 * Serves two fixed files to other apps through content URIs under AUTH: the app's installed APK
 * and card.png in the cache directory. fileFor() maps a URI to one of them by its last path
 * segment alone. openFile() and query() yield nothing for any other name, and the write methods do
 * nothing.
 */
package cm.laji.mydata;

import android.content.ContentProvider;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

// 分享文件发放: 只提供两个固定文件 —— 本应用 APK 与缓存里的 card.png
// 只读; 写操作一律不做
public class ShareProvider extends ContentProvider {
    static final String AUTH = "cm.laji.mydata.files";

    File fileFor(android.net.Uri uri) {
        // Only the last segment is compared, so any path ending in one of the two names maps to
        // that file.
        String n = uri.getLastPathSegment();
        if ("mydata.apk".equals(n))
            return new File(getContext().getApplicationInfo().sourceDir);
        if ("card.png".equals(n)) return new File(getContext().getCacheDir(), "card.png");
        return null;
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(android.net.Uri uri) {
        String n = uri.getLastPathSegment();
        return n != null && n.endsWith(".apk")
                ? "application/vnd.android.package-archive" : "image/png";
    }

    @Override
    public ParcelFileDescriptor openFile(android.net.Uri uri, String mode)
            throws FileNotFoundException {
        // The requested mode is ignored, and the descriptor is always read-only.
        File f = fileFor(uri);
        if (f == null || !f.exists()) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public android.database.Cursor query(android.net.Uri uri, String[] p, String s,
                                   String[] sa, String o) {
        // Projection, selection and sort are ignored. A missing file gives an empty cursor that
        // still has both columns.
        File f = fileFor(uri);
        android.database.MatrixCursor c = new android.database.MatrixCursor(
                new String[] {
            android.provider.OpenableColumns.DISPLAY_NAME,
            android.provider.OpenableColumns.SIZE});
        if (f != null && f.exists()) c.addRow(new Object[] {
                uri.getLastPathSegment(), f.length()});
        return c; // 只返回该文件一行, 不列举别物
    }

    @Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
    @Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
    @Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
}
