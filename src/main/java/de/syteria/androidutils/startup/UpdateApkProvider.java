package de.syteria.androidutils.startup;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import de.syteria.utils.update.download.TerminalUpdateDownloader;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the package installer read the update APK that StartupActivity downloads into the app's
 * external files folder. Android 7 and newer refuse file URIs in an intent.
 */
public class UpdateApkProvider extends ContentProvider
{
    /** As declared in the manifest. */
    private static final String AUTHORITY = "de.syteria.terminal.update";

    static Uri uriFor(File apk)
    {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(apk.getName()).build();
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        return TerminalUpdateDownloader.MIME_TYPE_APK;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // Only the file name counts, so a URI reaches no file outside the download folder.
        File apk = new File(getContext().getExternalFilesDir(null), new File(uri.getPath()).getName());
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
