/*
 * Stand-in for the system's media provider (authority "media"), which Robolectric lacks: insert
 * keeps each entry's values and gives it a content Uri; openFile opens the entry's file, named by
 * its DISPLAY_NAME under its RELATIVE_PATH in the external storage folder, where its bytes are
 * really written. A test or the start command registers it with installer().
 */
package bouchons;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class Telechargements extends ContentProvider {
    public final List<ContentValues> entrees = new ArrayList<>();

    public static Telechargements installer() {
        return Robolectric.setupContentProvider(Telechargements.class, MediaStore.AUTHORITY);
    }

    /** Le fichier de l'entrée désignée par le lien. */
    public File fichier(Uri lien) throws FileNotFoundException {
        int n = (int) ContentUris.parseId(lien);
        if (n < 1 || n > entrees.size()) throw new FileNotFoundException(lien.toString());
        ContentValues v = entrees.get(n - 1);
        File dossier = new File(Environment.getExternalStorageDirectory(), v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        return new File(dossier, v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues valeurs) {
        entrees.add(new ContentValues(valeurs));
        return ContentUris.withAppendedId(uri, entrees.size());
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File fichier = fichier(uri);
        fichier.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(fichier, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Cursor query(Uri uri, String[] colonnes, String selection, String[] arguments, String tri) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues valeurs, String selection, String[] arguments) { return 0; }
}
