package fr.landatro.appli;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import bouchons.ChoixDeFichiers;
import bouchons.MagasinDeCles;

/** Démarre l'appli comme Android le ferait (avec -Dlien=… comme lien ouvert) et dit ce qu'elle montre. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChoixDeFichiers.class)
public class Demarrer {
    @Test public void demarrer() {
        MagasinDeCles.installer();
        String lien = System.getProperty("lien", "");
        Intent intent = lien.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(lien));
        MainActivity activite = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup racine = (ViewGroup) ((ViewGroup) activite.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) racine.getChildAt(0);
        System.out.println("Écran : " + (web.getVisibility() == View.VISIBLE ? "site" : "verrouillage"));
        System.out.println("URL chargée : " + shadowOf(web).getLastLoadedUrl());
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            TextView t = d.findViewById(android.R.id.message);
            System.out.println("Dialogue : " + (t == null ? "" : t.getText()));
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Message : " + ShadowToast.getTextOfLatestToast());
    }
}
