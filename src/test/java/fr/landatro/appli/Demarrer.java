/*
 * Runs MainActivity once under Robolectric, configured by system properties, and prints what ends
 * up on screen instead of asserting anything. The bouchons keystore and downloads helpers are
 * installed, and the optional local site is served, before the activity is built, so the activity
 * sees them from its first call. After the launch settles, an optional bridge call is made by
 * reflection and the looper is pumped for a while. Then any started activity, print job, installer
 * bytes, open dialog and latest toast are reported.
 */
package fr.landatro.appli;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import bouchons.ChoixDeFichiers;
import bouchons.Impression;
import bouchons.Installeur;
import bouchons.MagasinDeCles;
import bouchons.SiteLocal;
import bouchons.Telechargements;

/**
 * Démarre l'appli comme Android le ferait (avec -Dlien=… comme lien ouvert) et dit ce qu'elle
 * montre. -Dsite=<dossier> sert ce dossier à la place du site ; -Dpont='nom arg…' appelle ensuite
 * window.Appli.nom(arg…) comme une page du site ; -Dautorisation=true accorde l'installation
 * d'applis inconnues.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ChoixDeFichiers.class, Impression.class, Impression.PageImprimee.class, Installeur.class})
public class Demarrer {
    @Test public void demarrer() throws Exception {
        MagasinDeCles.installer();
        Telechargements.installer();
        // The folder is served under the host that the tests treat as the site.
        if (System.getProperty("site") != null) SiteLocal.servir(Path.of(System.getProperty("site")).toAbsolutePath(), "appli-site.example");
        String lien = System.getProperty("lien", "");
        // Without a link, the activity is launched with a null intent, like a plain start from the
        // launcher.
        Intent intent = lien.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(lien));
        MainActivity activite = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // This is set after setup, so it only affects installer checks made later, such as those
        // triggered by a bridge call.
        shadowOf(activite.getPackageManager()).setCanRequestPackageInstalls(Boolean.getBoolean("autorisation"));
        ShadowLooper.idleMainLooper();
        // The WebView is the first child of the content root's first view, and the lock screen is
        // a sibling of the WebView.
        ViewGroup racine = (ViewGroup) ((ViewGroup) activite.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) racine.getChildAt(0);
        System.out.println("Écran : " + (web.getVisibility() == View.VISIBLE ? "site" : "verrouillage"));
        System.out.println("URL chargée : " + shadowOf(web).getLastLoadedUrl());
        // Arguments are separated by spaces, so none can contain a space;
        // -Dpont='versionDisponible 17' gives appel = [versionDisponible, 17].
        String[] appel = System.getProperty("pont", "").split(" ");
        Object pont = shadowOf(web).getJavascriptInterface("Appli");
        for (Method m : pont.getClass().getDeclaredMethods()) {
            // Methods are matched by name and by parameter count, so an overload with a different
            // count is skipped.
            if (!m.getName().equals(appel[0]) || m.getParameterCount() != appel.length - 1) continue;
            Object[] arguments = new Object[appel.length - 1];
            for (int i = 0; i < arguments.length; i++) {
                Class<?> type = m.getParameterTypes()[i];
                // Only int and boolean parameters are parsed; for example "17" becomes Integer 17,
                // and any other type receives the raw string.
                arguments[i] = type == int.class ? Integer.valueOf(appel[i + 1])
                        : type == boolean.class ? Boolean.valueOf(appel[i + 1]) : appel[i + 1];
            }
            m.setAccessible(true);
            m.invoke(pont, arguments);
            // About five seconds of pumping (200 × 25 ms) gives background work, such as a
            // download, time to post its result back to the main thread.
            for (int i = 0; i < 200; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(25); }
            Intent lancee = shadowOf(activite).getNextStartedActivity();
            if (lancee != null) System.out.println("Activité lancée : " + lancee);
            if (Impression.dernierTravail != null) System.out.println("Impression : " + Impression.dernierTravail
                    + ", " + Impression.derniersAttributs.getMediaSize().getId()
                    + (Impression.derniersAttributs.getMediaSize().isPortrait() ? " portrait" : " paysage"));
            if (Installeur.octets != null) System.out.println("Remis à l'installeur : " + Installeur.octets.size() + " octets");
        }
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog is still the latest one, so only a dialog that is showing is
        // reported.
        if (d != null && d.isShowing()) {
            TextView t = d.findViewById(android.R.id.message);
            System.out.println("Dialogue : " + (t == null ? "" : t.getText()));
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Message : " + ShadowToast.getTextOfLatestToast());
    }
}
