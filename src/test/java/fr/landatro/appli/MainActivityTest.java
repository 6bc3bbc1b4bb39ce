/*
 * Robolectric tests of MainActivity that act the way the site and the user would: launching with
 * or without links, calling the Appli JavaScript bridge by reflection, finishing pages through the
 * WebViewClient, and answering dialogs and the biometric prompt through shadows. Before each test,
 * the bouchons keystore is installed, the prompt shadow is reset and strong biometrics are
 * reported as available. lancer builds a new activity each time, so a second lancer in the same
 * test checks what survived in preferences and the keystore, such as the lock screen after
 * activerEmpreinte. Results are read back from the WebView shadow (last loaded URL, last evaluated
 * script, last loadDataWithBaseURL), from started intents and from toasts.
 */
package fr.landatro.appli;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import bouchons.ChoixDeFichiers;
import bouchons.Impression;
import bouchons.Installeur;
import bouchons.MagasinDeCles;
import bouchons.SiteLocal;
import bouchons.Telechargements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ChoixDeFichiers.class, Impression.class, Impression.PageImprimee.class, Installeur.class})
public class MainActivityTest {
    static final String SITE = "https://appli-site.example/";
    // The token is 64 lowercase hex characters; liensMalFormesIgnores shows that 63 characters or
    // upper case are rejected, and its first 24 characters are the selector that is sent back to
    // the site.
    static final String JETON = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    ActivityController<MainActivity> controleur;
    MainActivity activite;
    // Reassigned by every lancer, so the helpers always act on the WebView of the latest activity.
    WebView web;

    @Before public void installer() {
        MagasinDeCles.installer();
        ShadowBiometricPrompt.reset();
        // With strong biometrics available, Coffre.disponibilite returns a nonzero mask and the
        // empreinte flow is offered.
        biometrie().setCanAuthenticate(true);
        biometrie().setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    static ShadowBiometricManager biometrie() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
    }

    void lancer(Intent intent) {
        controleur = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activite = controleur.get();
        // The path is content → root layout → WebView at index 0; verrou() reads the lock view at
        // index 1 of the same parent.
        ViewGroup racine = (ViewGroup) ((ViewGroup) activite.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) racine.getChildAt(0);
        // Runs the work posted to the main thread, so the first load and any prompt are in place
        // before assertions.
        ShadowLooper.idleMainLooper();
    }

    static Intent lien(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    String url() { return shadowOf(web).getLastLoadedUrl(); }
    String script() { return shadowOf(web).getLastEvaluatedJavascript(); }

    // Invokes every declared method with that name, whatever its parameter count, then drains the
    // main looper; args must match the parameter types, with boxed ints and booleans unboxed by
    // reflection.
    void pont(String nom, Object... args) throws Exception {
        Object pont = shadowOf(web).getJavascriptInterface("Appli");
        for (Method m : pont.getClass().getDeclaredMethods()) {
            if (m.getName().equals(nom)) { m.setAccessible(true); m.invoke(pont, args); }
        }
        ShadowLooper.idleMainLooper();
    }

    // Triggers the client's page-finished logic directly, as if the WebView had finished loading
    // that URL.
    void pageFinie(String url) {
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    // Returns the latest dialog of any kind; assertSame on it shows that no new dialog was opened.
    static AlertDialog dialogue() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    static String texte(AlertDialog d) {
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }
    static void bouton(AlertDialog d, int quel) {
        d.getButton(quel).performClick();
        ShadowLooper.idleMainLooper();
    }

    View verrou() { return ((ViewGroup) web.getParent()).getChildAt(1); }
    // Joins the visible TextViews with '|' after each one, buttons included since Button extends
    // TextView, giving for example "Plannings ULIS|…"; the tests match the start or end of this
    // string.
    String textesVerrou() {
        StringBuilder s = new StringBuilder();
        ViewGroup v = (ViewGroup) verrou();
        for (int i = 0; i < v.getChildCount(); i++)
            if (v.getChildAt(i) instanceof TextView && v.getChildAt(i).getVisibility() == View.VISIBLE)
                s.append(((TextView) v.getChildAt(i)).getText()).append('|');
        return s.toString();
    }

    /** Connecte, accepte l'empreinte : laisse un jeton chiffré dans le coffre. */
    void activerEmpreinte() throws Exception {
        // The bridge only answers on the site (see pontMuetHorsDuSite), so the site is loaded
        // first.
        web.loadUrl(SITE);
        pont("connecte");
        bouton(dialogue(), AlertDialog.BUTTON_POSITIVE);
        // After the offer is accepted, jetonRecu hands over the token and opens the prompt; its
        // success lets Coffre encrypt and store the token.
        pont("jetonRecu", JETON, "");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
    }

    @Test public void lancementChargeLeSite() {
        lancer(null);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(SITE, url());
    }

    // A connection link is turned into the site root with the same connexion query, both at launch
    // and through newIntent while the app runs.
    @Test public void lienDeConnexionAuLancementEtEnCours() {
        lancer(lien(SITE + "entrer.html?connexion=" + JETON));
        assertEquals(SITE + "?connexion=" + JETON, url());
        web.loadUrl(SITE);
        String autre = JETON.replace('0', 'f');
        controleur.newIntent(lien(SITE + "entrer.html?connexion=" + autre));
        assertEquals(SITE + "?connexion=" + autre, url());
    }

    @Test public void liensMalFormesIgnores() {
        // Each link breaks one rule (63 characters, upper-case hex, another host, another page,
        // plain http), and every one of them falls back to the site root.
        for (String mauvais : new String[] {
                SITE + "entrer.html?connexion=" + JETON.substring(1),
                SITE + "entrer.html?connexion=" + JETON.toUpperCase(),
                "https://autre.example/entrer.html?connexion=" + JETON,
                SITE + "sortir.html?connexion=" + JETON,
                "http://appli-site.example/entrer.html?connexion=" + JETON}) {
            lancer(lien(mauvais));
            assertEquals(mauvais, SITE, url());
        }
    }

    @Test public void ouvertureParEmpreinte() throws Exception {
        lancer(null);
        activerEmpreinte();
        lancer(null);
        // With a stored token, the next launch shows the lock screen and hides the WebView while
        // appli.html loads behind it.
        assertEquals(View.VISIBLE, verrou().getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(SITE + "appli.html", url());
        assertTrue(textesVerrou(), textesVerrou().startsWith("Plannings ULIS|"));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        pageFinie(SITE + "appli.html");
        // Once the prompt succeeds and appli.html has finished, the token is passed to the page's
        // ouvrirAppli; the WebView becomes visible only when planning.html finishes.
        assertEquals("window.ouvrirAppli&&ouvrirAppli(\"" + JETON + "\")", script());
        pageFinie(SITE + "planning.html");
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test public void ouvertureTropLongueOuRefusee() throws Exception {
        lancer(null);
        activerEmpreinte();
        lancer(null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        // Twenty simulated seconds without appli.html finishing turn the unlock button into
        // Réessayer.
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS);
        Button deverrouiller = (Button) ((ViewGroup) verrou()).getChildAt(3);
        assertEquals("Réessayer", deverrouiller.getText().toString());
        deverrouiller.performClick();
        pageFinie(SITE + "appli.html");
        // A server error (500) keeps the token and offers another try.
        pont("ouvertureRefusee", 500);
        assertEquals("Réessayer", deverrouiller.getText().toString());
        deverrouiller.performClick();
        // A 401 instead returns to the site root and forgets the token, so the next launch shows
        // no lock screen.
        pont("ouvertureRefusee", 401);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(SITE, url());
        lancer(null);
        assertEquals(View.GONE, verrou().getVisibility());
    }

    @Test public void empreinteAnnuleeOuCleInvalidee() throws Exception {
        lancer(null);
        activerEmpreinte();
        lancer(null);
        // Cancelling the prompt leaves the lock screen with its two choices.
        ShadowBiometricPrompt.cancelCurrentSession();
        ShadowLooper.idleMainLooper();
        assertTrue(textesVerrou(), textesVerrou().contains("Déverrouiller|Se connecter autrement|"));
        // Deleting the key by hand makes dechiffrer find no key and treat it as invalidated, which
        // erases the token and asks the user to reactivate the empreinte.
        java.security.KeyStore magasin = java.security.KeyStore.getInstance("AndroidKeyStore");
        magasin.load(null);
        magasin.deleteEntry("jeton_appli");
        ((Button) ((ViewGroup) verrou()).getChildAt(3)).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(textesVerrou(), textesVerrou().endsWith("réactivez l'empreinte.|Se connecter|"));
    }

    @Test public void propositionApresConnexion() throws Exception {
        lancer(null);
        activerEmpreinte();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript() != null);
        // The toast confirms that the enrollment prompt succeeded, and the relaunch then shows the
        // lock screen.
        assertEquals("Empreinte activée : la prochaine fois, Plannings ULIS s'ouvrira avec elle.",
                ShadowToast.getTextOfLatestToast());
        lancer(null);
        assertEquals(View.VISIBLE, verrou().getVisibility());
    }

    @Test public void activationAnnuleeOublieLeSelecteur() throws Exception {
        lancer(null);
        web.loadUrl(SITE);
        pont("connecte");
        bouton(dialogue(), AlertDialog.BUTTON_POSITIVE);
        // The device was already registered with the site (appareil_creer) before the prompt, so
        // cancelling it must make the app ask the site to forget that device by the token's first
        // 24 characters.
        assertTrue(script().contains("appareil_creer"));
        pont("jetonRecu", JETON, "");
        ShadowBiometricPrompt.cancelCurrentSession();
        ShadowLooper.idleMainLooper();
        assertTrue(script().contains("appareil_oublier") && script().contains("\"" + JETON.substring(0, 24) + "\""));
    }

    @Test public void plusTardOuIndisponible() throws Exception {
        lancer(null);
        web.loadUrl(SITE);
        pont("connecte");
        AlertDialog d = dialogue();
        // Choosing later suppresses the offer on the next connecte; assertSame proves that no new
        // dialog appeared.
        bouton(d, AlertDialog.BUTTON_NEGATIVE);
        lancer(null);
        web.loadUrl(SITE);
        pont("connecte");
        assertSame(d, dialogue());
        activite.getSharedPreferences("appli", 0).edit().clear().commit();
        // With the preferences cleared, unavailable biometrics alone also suppress the offer.
        biometrie().setCanAuthenticate(false);
        lancer(null);
        web.loadUrl(SITE);
        pont("connecte");
        assertSame(d, dialogue());
    }

    @Test public void deconnexionOublieLeJeton() throws Exception {
        lancer(null);
        activerEmpreinte();
        // Disconnecting asks the site to forget the device by its selector and drops the token, so
        // the next launch goes straight to the site root.
        pont("deconnecte");
        assertTrue(script().contains("appareil_oublier") && script().contains(JETON.substring(0, 24)));
        lancer(null);
        assertEquals(SITE, url());
    }

    void retour() {
        // Goes through the OnBackPressedDispatcher, which is where the activity's back handling is
        // registered.
        activite.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    @Test public void retourDansHistoriqueSinonQuitter() {
        lancer(null);
        // Back walks the WebView history while it can; otherwise a quit confirmation appears, and
        // only its positive button finishes the activity.
        shadowOf(web).setCanGoBack(true);
        retour();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        retour();
        AlertDialog d = dialogue();
        assertEquals("Quitter Plannings ULIS ?", texte(d));
        bouton(d, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activite.isFinishing());
        retour();
        bouton(dialogue(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activite.isFinishing());
    }

    @Test public void partageParLeSelecteur() throws Exception {
        lancer(null);
        pont("partager", "Planning", "Semaine 12", SITE + "p/12");
        // The share goes through a chooser, so the actual send intent is read from its
        // EXTRA_INTENT.
        Intent envoi = shadowOf(activite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Planning", envoi.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Semaine 12\n" + SITE + "p/12", envoi.getStringExtra(Intent.EXTRA_TEXT));
        pont("partager", "Planning", "", SITE + "p/12");
        envoi = shadowOf(activite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The text is "description\nurl", or the URL alone when the description is empty.
        assertEquals(SITE + "p/12", envoi.getStringExtra(Intent.EXTRA_TEXT));
    }

    static WebResourceRequest requete(String url, boolean principale) {
        // Only the URL and the main-frame flag change between calls; the other fields are fixed.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return principale; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void reglesDeLaWebView() throws Exception {
        lancer(null);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Site pages stay in the WebView, while another host is handed to an external activity.
        assertFalse(client.shouldOverrideUrlLoading(web, requete(SITE + "planning.html", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, requete("https://autre.example/", true)));
        assertEquals("https://autre.example/", shadowOf(activite).getNextStartedActivity().getDataString());

        // A subresource error is ignored; only a main-frame error replaces the page with an
        // offline page that links back to the site.
        client.onReceivedError(web, requete(SITE + "img.png", false), null);
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
        client.onReceivedError(web, requete(SITE, true), null);
        String horsLigne = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(horsLigne.contains("<a href='" + SITE + "'") && horsLigne.contains("Réessayer</a>"));

        // No script is injected into appli.html, while other site pages get one guarded by a
        // window.__appliPU check.
        pageFinie(SITE + "appli.html");
        assertNull(script());
        pageFinie(SITE + "planning.html");
        assertTrue(script().startsWith("(function(){if(window.__appliPU)"));

        // An ordinary download URL opens in an external viewer, and a blob: URL starts nothing.
        shadowOf(web).getDownloadListener().onDownloadStart(SITE + "plan.pdf", "", "", "application/pdf", 10);
        assertEquals(SITE + "plan.pdf", shadowOf(activite).getNextStartedActivity().getDataString());
        shadowOf(web).getDownloadListener().onDownloadStart("blob:" + SITE + "x", "", "", "application/pdf", 10);
        assertNull(shadowOf(activite).getNextStartedActivity());
    }

    @Test public void choixDeFichierRenduALaPage() {
        lancer(null);
        // A one-element array lets the lambda store the URIs it receives.
        Uri[][] recu = new Uri[1][];
        Intent choix = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> recu[0] = v,
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[] {"*/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return choix; }
                }));
        // The chooser intent from the page is started for a result, and the result's data URI
        // reaches the page's callback.
        Intent lance = shadowOf(activite).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, lance.getAction());
        shadowOf(activite).receiveResult(lance, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://fichiers/1")));
        assertEquals("content://fichiers/1", recu[0][0].toString());
    }

    @Test public void pontMuetHorsDuSite() throws Exception {
        lancer(null);
        // On another host, the bridge ignores calls, so no share is started and no offer dialog
        // opens.
        web.loadUrl("https://autre.example/");
        pont("partager", "Planning", "", SITE);
        pont("connecte");
        assertNull(shadowOf(activite).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test public void enregistrementDansTelechargements() throws Exception {
        lancer(null);
        Telechargements telechargements = Telechargements.installer();
        pont("enregistrer", android.util.Base64.encodeToString("%PDF".getBytes(), 0), "application/pdf", "plan 3/4.pdf");
        Uri lien = android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        // The '/' in the name becomes '-' ("plan 3/4.pdf" gives "plan 3-4.pdf"); the file is
        // written, named in a toast and opened.
        assertEquals("plan 3-4.pdf", telechargements.fichier(lien).getName());
        assertEquals("%PDF", Files.readString(telechargements.fichier(lien).toPath()));
        assertEquals("Enregistré dans Téléchargements : plan 3-4.pdf", ShadowToast.getTextOfLatestToast());
        Intent ouvrir = shadowOf(activite).getNextStartedActivity();
        assertEquals(lien, ouvrir.getData());
        // The second call's payload is rejected, so no second Downloads entry is created.
        pont("enregistrer", "QUJDR", "application/pdf", "x.pdf");
        assertEquals(1, telechargements.entrees.size());
    }

    @Test public void impression() throws Exception {
        lancer(null);
        for (boolean paysage : new boolean[] {false, true}) {
            pont("imprimer", paysage);
            assertEquals("Plannings ULIS", Impression.dernierTravail);
            // Portrait uses ISO A4 and landscape uses A4.asLandscape(); after the job writes its
            // output, the page receives an afterprint event.
            assertEquals(paysage ? PrintAttributes.MediaSize.ISO_A4.asLandscape() : PrintAttributes.MediaSize.ISO_A4,
                    Impression.derniersAttributs.getMediaSize());
            assertTrue(Impression.ecrit);
            assertEquals("window.dispatchEvent(new Event('afterprint'));", script());
        }
    }

    /** Attend la fin du fil de téléchargement : il rend la main au fil principal en finissant. */
    static void attendreTelechargement() throws InterruptedException {
        // Waits up to 10 s (400 × 25 ms) for the download thread to post work, which shows as the
        // main looper no longer being idle, then runs that work.
        for (int i = 0; i < 400 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(25);
        ShadowLooper.idleMainLooper();
    }

    void installeur(int statut, Intent confirmation) throws Exception {
        // Feeds an installer status to the activity through Installeur, then drains the looper so
        // its reaction happens.
        Installeur.repondre(activite, statut, confirmation);
        ShadowLooper.idleMainLooper();
    }

    @Test public void miseAJourDepuisLeSite() throws Exception {
        Path dossier = Files.createTempDirectory("site");
        Files.createDirectories(dossier.resolve("appli"));
        Path apk = Files.write(dossier.resolve("appli/plannings-ulis.apk"), new byte[] {'P', 'K', 3, 4});
        // The APK is served at appli/plannings-ulis.apk under the site's host.
        HttpServer serveur = SiteLocal.servir(dossier, "appli-site.example");
        try {
            lancer(null);
            shadowOf(activite.getPackageManager()).setCanRequestPackageInstalls(false);
            // Version 16 opens no dialog, 17 does, and a second 17 does not open another one.
            pont("versionDisponible", 16);
            assertNull(ShadowDialog.getLatestDialog());
            pont("versionDisponible", 17);
            AlertDialog offre = dialogue();
            pont("versionDisponible", 17);
            assertSame(offre, dialogue());
            bouton(offre, AlertDialog.BUTTON_POSITIVE);
            // Accepting the offer without install permission leads to a second dialog, whose
            // positive button opens the unknown-sources settings for this package.
            bouton(dialogue(), AlertDialog.BUTTON_POSITIVE);
            Intent reglage = shadowOf(activite).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, reglage.getAction());
            assertEquals("package:fr.landatro.appli", reglage.getDataString());
            shadowOf(activite.getPackageManager()).setCanRequestPackageInstalls(true);
            // Once permission is granted, resuming the activity starts the download into one
            // installer session holding the served bytes.
            controleur.pause().resume();
            attendreTelechargement();
            assertEquals(1, activite.getPackageManager().getPackageInstaller().getAllSessions().size());
            assertArrayEquals(new byte[] {'P', 'K', 3, 4}, Installeur.octets.toByteArray());
            assertEquals("Téléchargement de la nouvelle version…", ShadowToast.getTextOfLatestToast());

            Intent confirmation = new Intent("confirmer");
            // A pending user action starts the given confirmation intent unchanged, while an abort
            // is silent and leaves the previous toast in place.
            installeur(PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation);
            assertSame(confirmation, shadowOf(activite).getNextStartedActivity());
            installeur(PackageInstaller.STATUS_FAILURE_ABORTED, null);
            assertEquals("Téléchargement de la nouvelle version…", ShadowToast.getTextOfLatestToast());

            pont("miseAJourDemandee", 17);
            attendreTelechargement();
            // A plain installer failure shows its own message.
            installeur(PackageInstaller.STATUS_FAILURE, null);
            assertEquals("La mise à jour n'a pas pu s'installer.", ShadowToast.getTextOfLatestToast());

            // Without the APK the download itself fails, and a different message is shown.
            Files.delete(apk);
            pont("miseAJourDemandee", 17);
            attendreTelechargement();
            assertEquals("La mise à jour n'a pas pu être téléchargée. Réessayez plus tard.", ShadowToast.getTextOfLatestToast());

            // Coupure en plein téléchargement : la session entamée est abandonnée.
            serveur.createContext("/appli/", e -> {
                e.sendResponseHeaders(200, 0);
                e.getResponseBody().write(new byte[] {'P', 'K'});
                e.getResponseBody().flush();
                throw new java.io.IOException("coupure");
            });
            pont("miseAJourDemandee", 17);
            attendreTelechargement();
            assertEquals(2, activite.getPackageManager().getPackageInstaller().getAllSessions().size());
        } finally {
            // The server is stopped in finally, so its port is freed even when an assertion fails.
            serveur.stop(0);
        }
    }
}
