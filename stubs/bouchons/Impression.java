/*
 * Stand-in for the print system and for the WebView's print adapter, which Robolectric leaves
 * inert: PrintManager.print keeps the job's name and attributes and runs the adapter's start,
 * layout, write and finish as the system would after the dialog; the WebView's adapter lays out
 * one page and writes nothing, as the page renderer is not rebuilt. Tests apply both shadows.
 */
package bouchons;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(PrintManager.class)
public class Impression {
    public static String dernierTravail;
    public static PrintAttributes derniersAttributs;
    public static boolean ecrit;

    @Implementation
    protected PrintJob print(String nom, PrintDocumentAdapter adaptateur, PrintAttributes attributs) throws IOException {
        dernierTravail = nom;
        derniersAttributs = attributs;
        ecrit = false;
        CancellationSignal signal = new CancellationSignal();
        adaptateur.onStart();
        adaptateur.onLayout(null, attributs, signal, new PrintDocumentAdapter.LayoutResultCallback() {}, null);
        File fichier = File.createTempFile("impression", ".pdf");
        try (ParcelFileDescriptor sortie = ParcelFileDescriptor.open(fichier, ParcelFileDescriptor.MODE_READ_WRITE)) {
            adaptateur.onWrite(new PageRange[] {PageRange.ALL_PAGES}, sortie, signal,
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override public void onWriteFinished(PageRange[] pages) { ecrit = true; }
                    });
        }
        adaptateur.onFinish();
        return null;
    }

    /** La WebView de Robolectric, avec un adaptateur d'impression d'une page. */
    @Implements(WebView.class)
    public static class PageImprimee extends ShadowWebView {
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String nom) {
            return new PrintDocumentAdapter() {
                @Override public void onLayout(PrintAttributes avant, PrintAttributes apres, CancellationSignal signal,
                        LayoutResultCallback rappel, android.os.Bundle extras) {
                    rappel.onLayoutFinished(new PrintDocumentInfo.Builder(nom).setPageCount(1).build(), true);
                }
                @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor sortie, CancellationSignal signal,
                        WriteResultCallback rappel) {
                    rappel.onWriteFinished(pages);
                }
            };
        }
    }
}
