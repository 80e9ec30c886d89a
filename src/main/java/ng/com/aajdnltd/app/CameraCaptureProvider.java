package ng.com.aajdnltd.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class CameraCaptureProvider extends ContentProvider {
    public static final String AUTHORITY = "ng.com.aajdnltd.app.camera";

    /**
     * Static so that every caller of files() in the process shares one CaptureFiles and its
     * writable set; created lazily under the class lock.
     */
    private static CaptureFiles captures;

    static synchronized CaptureFiles files(Context context) {
        if (captures == null) {
            captures = new CaptureFiles(context.getApplicationContext().getCacheDir());
        }
        return captures;
    }

    static Uri uri(String name) {
        // Refusing names here means a URI built by this method always passes the checks in name().
        if (!CaptureFiles.validName(name)) {
            throw new IllegalArgumentException("Invalid capture");
        }
        return new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY)
            .appendPath(name)
            .build();
    }

    static boolean ownsAuthority(String authority) {
        // Accepts the bare authority or one with a prefix ending in '@', e.g. "10@" + AUTHORITY; a
        // null authority gives false because && binds tighter than ||.
        return AUTHORITY.equals(authority) || authority != null && authority.endsWith("@" + AUTHORITY);
    }

    private String name(Uri uri) throws FileNotFoundException {
        String name = uri == null ? null : uri.getLastPathSegment();
        // The URI must be exactly one valid name under the bare authority, with no query or
        // fragment. The encoded-path test rejects URIs whose last segment is valid but whose path
        // is longer, e.g. /x/<name> or /<name>/.
        if (uri == null
            || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
            || !AUTHORITY.equals(uri.getAuthority())
            || uri.getQuery() != null
            || uri.getFragment() != null
            || !CaptureFiles.validName(name)
            || !("/" + name).equals(uri.getEncodedPath())) {
            throw new FileNotFoundException("Invalid capture URI");
        }
        return name;
    }

    private File file(Uri uri, boolean writable) throws FileNotFoundException {
        try {
            return files(getContext()).resolve(name(uri), writable);
        } catch (IOException error) {
            throw new FileNotFoundException("Capture unavailable");
        }
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Startup fails unless the manifest entry is non-exported and grants URI permissions;
        // super.attachInfo runs only after this check.
        if (info.exported || !info.grantUriPermissions) {
            throw new SecurityException("Private capture provider required");
        }
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        files(getContext());
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int flags;
        // Only these five mode strings are accepted; others such as "wa" are refused. "w" is
        // treated like "wt", so a write always starts from an empty file.
        switch (mode) {
            case "r":
                flags = ParcelFileDescriptor.MODE_READ_ONLY;
                break;
            case "w":
            case "wt":
                flags = ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_TRUNCATE;
                break;
            case "rw":
                flags = ParcelFileDescriptor.MODE_READ_WRITE;
                break;
            case "rwt":
                flags = ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
                break;
            default:
                throw new FileNotFoundException("Unsupported capture mode");
        }
        // Every mode except "r" resolves with forWrite true and so needs the name still in the
        // writable set.
        return ParcelFileDescriptor.open(file(uri, !"r".equals(mode)), flags);
    }

    /**
     * Throws IllegalArgumentException when the URI does not resolve to an existing capture.
     */
    @Override public String getType(Uri uri) { fileUnchecked(uri); return "image/jpeg"; }

    private File fileUnchecked(Uri uri) {
        try { return file(uri, false); } catch (FileNotFoundException error) { throw new IllegalArgumentException("Capture unavailable"); }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        File file = fileUnchecked(uri);
        // Unknown column names are dropped rather than rejected, so a projection of only unknown
        // names gives a cursor with no columns and one empty row.
        String[] columns = projection == null
            ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
            : projection;
        List<String> name = new ArrayList<>();
        List<Object> value = new ArrayList<>();
        for (String column : columns) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                name.add(column); value.add(file.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                name.add(column); value.add(file.length());
            }
        }
        MatrixCursor cursor = new MatrixCursor(name.toArray(new String[0]), 1);
        cursor.addRow(value.toArray());
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Private capture"); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException("Private capture"); }
    @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException("Private capture"); }
}
