package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * What the stand-in providers share: they are ready at once and only serve what they were given;
 * the app writes nothing to them.
 */
abstract class ReadOnlyProvider extends ContentProvider {
    /** Attaches this provider to the app under authority, where Robolectric's content resolver finds it. */
    void register(Context context, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.exported = true;
        attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(authority, this);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
