/*
 * Stand-in for the WebView engine's reading of a file picker result, which Robolectric's WebView
 * lacks (FileChooserParams.parseResult asks the engine): a shadow that gives the chosen Uris,
 * or null when the picker was cancelled. Tests and the start command apply it.
 */
package bouchons;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ChoixDeFichiers {
    @Implementation
    protected static Uri[] parseResult(int resultat, Intent donnees) {
        if (resultat != Activity.RESULT_OK || donnees == null) return null;
        if (donnees.getClipData() != null) {
            Uri[] liens = new Uri[donnees.getClipData().getItemCount()];
            for (int i = 0; i < liens.length; i++) liens[i] = donnees.getClipData().getItemAt(i).getUri();
            return liens;
        }
        return donnees.getData() == null ? null : new Uri[] {donnees.getData()};
    }
}
