/*
 * Runs the web site inside a WebView and adds phone features around it: opening login links,
 * fingerprint unlock of a saved token through Coffre, saving files, printing, sharing and
 * self-update. onCreate builds two stacked screens (the WebView and a lock screen), then either
 * unlocks, opens a login link or opens the site. SCRIPT is injected into each finished site page
 * and wraps fetch, print, share and blob downloads so they call Pont. Pont hops to the UI thread
 * and acts only while a site page is shown. The fields jetonAttente, passagePret and
 * ouvertureEnCours coordinate an unlock between the appli.html load and the Coffre callback, with
 * minuterie as a timeout, while majProposee and majEnCours track one update from the announcement
 * through to the installer broadcast.
 */
package fr.landatro.appli;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintDocumentAdapter;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * A single activity holds every screen: only one of the WebView and the lock layout is visible at
 * a time, and all state below is read and written on the main thread.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The trailing slash matters: paths are appended directly (SITE + "appli.html"), and
     * pageDuSite and onPageFinished test URLs with startsWith(SITE).
     */
    private static final String SITE = "https://appli-site.example/";
    /**
     * Parsed once; links, navigations and login intents are compared against this host, and only
     * over https.
     */
    private static final String HOTE = Uri.parse(SITE).getHost();
    // Action du broadcast envoyé par l'installeur du système.
    private static final String ACTION_INSTALLATION = "fr.landatro.appli.INSTALLATION";

    /**
     * Created in construireVues and used by nearly every method, so nothing may touch it before
     * onCreate has built the views.
     */
    private WebView web;
    private SharedPreferences prefs;
    private Coffre coffre;
    /**
     * The page's pending file-input callback; at most one is kept, and it is set back to null once
     * answered.
     */
    private ValueCallback<Uri[]> choixFichier;
    /**
     * Registered in onCreate, because AndroidX only accepts registerForActivityResult before the
     * activity is started.
     */
    private ActivityResultLauncher<Intent> lanceurFichier;

    // Écran de verrouillage affiché pendant l'ouverture par empreinte.
    private LinearLayout verrou;
    private TextView verrouMsg;
    private Button btnDeverrouiller;
    private Button btnAutrement;

    /**
     * Limits the fingerprint offer to once per process; it is cleared after a failed activation or
     * a logout so that a later login can offer it again.
     */
    private boolean propositionFaite = false;   // proposition de l'empreinte déjà faite
    /**
     * Set only when the user leaves for the install-permission setting; onResume reads it to
     * resume the update.
     */
    private boolean attenteAutorisation = false; // retour depuis les réglages d'installation
    /**
     * The WebView agent plus an app suffix, reused for the APK download so both requests carry the
     * same agent.
     */
    private String agent;

    // Jeton déchiffré en attente d'être remis à la page appli.html.
    private String jetonAttente;
    /**
     * True only after appli.html has finished loading; cleared before each reload of that page so
     * a token is never handed to the previous document.
     */
    private boolean passagePret = false;
    /**
     * True from a successful decryption until a non-appli site page finishes, the user gives up,
     * or the site refuses; the timeout and refusOuverture do nothing when it is false.
     */
    private boolean ouvertureEnCours = false;
    /**
     * One handler on the main looper carries only the unlock timeout, so
     * removeCallbacksAndMessages(null) cancels it wherever it is called.
     */
    private final Handler minuterie = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content draws under the system bars; the insets listener in construireVues then moves
        // the WebView back inside them with margins.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        // Private preferences shared with Coffre; this class also stores plus_tard_jusqua in them.
        prefs = getSharedPreferences("appli", MODE_PRIVATE);
        coffre = new Coffre(this, prefs);
        // The result callback hands the chosen files back to the page: parseResult gives a Uri
        // array, or null when the picker was cancelled.
        lanceurFichier = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Nothing to answer if the page's request was already settled.
                    if (choixFichier == null) return;
                    choixFichier.onReceiveValue(WebChromeClient.FileChooserParams
                            .parseResult(result.getResultCode(), result.getData()));
                    // Cleared so the next file input starts without a stale callback.
                    choixFichier = null;
                });

        // Compte rendu de l'installation de la mise à jour (la confirmation d'Android arrive par ici).
        ContextCompat.registerReceiver(this, recepteurInstallation,
                new IntentFilter(ACTION_INSTALLATION), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Views must exist before configurerWeb and the back handler, which both use web. The
        // receiver registered just above is not exported; it receives the installer result through
        // the PendingIntent that miseAJour addresses to this package.
        construireVues();
        configurerWeb();

        // Touche « retour » : navigue dans l'historique avant de quitter.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // History is used only while the site is shown; on the lock screen, Back always
                // asks to quit.
                if (web.getVisibility() == View.VISIBLE && web.canGoBack()) {
                    web.goBack();
                } else {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage("Quitter Plannings ULIS ?")
                            .setPositiveButton("Quitter", (d, w) -> finish())
                            .setNegativeButton("Annuler", null)
                            .show();
                }
            }
        });

        // Non-null only for a well-formed login link, which takes priority over the fingerprint.
        String adresse = urlEntree(getIntent());
        if (coffre.aUnJeton()) {
            // Avec un jeton enregistré, on repart sans cookies : l'ouverture passe par l'empreinte.
            CookieManager.getInstance().removeAllCookies(fait -> {
                // Runs after the cookies are gone, so any session comes either from the link or
                // from the unlocked token.
                if (adresse != null) {
                    ouvrirAdresse(adresse);
                } else {
                    // appli.html and the fingerprint prompt run at the same time; whichever
                    // finishes last triggers lancerOuverture, through onPageFinished or
                    // connecterAvecJeton.
                    passagePret = false;
                    web.loadUrl(SITE + "appli.html");
                    demanderEmpreinte();
                }
            });
        } else if (adresse != null) {
            ouvrirAdresse(adresse);
        } else {
            ouvrirSite();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in line with the latest link, because the activity is reused rather
        // than recreated.
        setIntent(intent);
        String adresse = urlEntree(intent); // lancement déjà actif, quand un lien est ouvert
        if (adresse != null) ouvrirAdresse(adresse);
    }

    /** L'URL du site à charger pour une entrée donnée, ou null si rien à faire. */
    private static String urlEntree(Intent intent) {
        // Accepts only an https VIEW on HOTE, with path /entrer.html and a connexion parameter of
        // exactly 64 lowercase hex characters; the result is rebuilt from SITE, so only the token
        // is carried over. For example, /entrer.html?connexion= followed by 64 hex digits becomes
        // SITE + "?connexion=" + those digits, while 63 characters or uppercase hex gives null.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return null;
        Uri data = intent.getData();
        if (data == null || !"https".equals(data.getScheme()) || !HOTE.equals(data.getHost())) return null;
        if (!"/entrer.html".equals(data.getPath())) return null;
        String jeton = data.getQueryParameter("connexion");
        if (jeton == null || !jeton.matches("[a-f0-9]{64}")) return null;
        return SITE + "?connexion=" + jeton;
    }

    private void ouvrirAdresse(String adresse) {
        // Abandons any unlock in progress: with the token dropped, a late appli.html load hands
        // nothing over, and a pending timeout finds ouvertureEnCours false and returns.
        ouvertureEnCours = false;
        jetonAttente = null;
        verrou.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        barresClaires(true);
        web.loadUrl(adresse);
    }

    @Override protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // so that case is ignored.
        try { unregisterReceiver(recepteurInstallation); } catch (IllegalArgumentException ignore) {}
        super.onDestroy();
    }

    @Override protected void onPause() {
        super.onPause();
        // Writes the session cookies to storage so that a process killed in the background keeps
        // the login.
        CookieManager.getInstance().flush();
    }

    /**
     * Converts density-independent pixels to pixels and truncates the result; at a density of 2.0,
     * dp(32) gives 64.
     */
    private int dp(int valeur) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valeur,
                getResources().getDisplayMetrics());
    }

    private void construireVues() {
        // The WebView and the lock layout are full-screen siblings, and both start GONE; the
        // background colour shows until ouvrirSite, ouvrirAdresse or montrerVerrou picks one of
        // them.
        FrameLayout racine = new FrameLayout(this);
        racine.setBackgroundColor(getColor(R.color.fond));

        web = new WebView(this);
        web.setVisibility(View.GONE);
        racine.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        verrou = new LinearLayout(this);
        verrou.setOrientation(LinearLayout.VERTICAL);
        verrou.setGravity(Gravity.CENTER);
        verrou.setBackgroundColor(getColor(R.color.vert));
        verrou.setPadding(dp(32), dp(32), dp(32), dp(32));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_verrou);
        verrou.addView(logo, new LinearLayout.LayoutParams(dp(96), dp(96)));

        TextView titre = new TextView(this);
        titre.setText(R.string.nom_appli);
        titre.setTextColor(Color.WHITE);
        titre.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        titre.setTypeface(Typeface.SERIF, Typeface.BOLD);
        titre.setGravity(Gravity.CENTER);
        titre.setPadding(0, dp(16), 0, dp(8));
        verrou.addView(titre);

        verrouMsg = new TextView(this);
        // ARGB white with alpha 0xE6, about 90 % opacity, so the message looks slightly softer
        // than the title.
        verrouMsg.setTextColor(0xE6FFFFFF);
        verrouMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        verrouMsg.setGravity(Gravity.CENTER);
        verrouMsg.setPadding(0, dp(8), 0, dp(24));
        verrou.addView(verrouMsg);

        btnDeverrouiller = new Button(this);
        btnDeverrouiller.setText("Déverrouiller");
        btnDeverrouiller.setAllCaps(false);
        btnDeverrouiller.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // The default action; connecterAvecJeton and refusOuverture swap it for a retry, and
        // demanderEmpreinte and reessayerOuverture put it back.
        btnDeverrouiller.setOnClickListener(v -> demanderEmpreinte());
        verrou.addView(btnDeverrouiller, new LinearLayout.LayoutParams(dp(260), LinearLayout.LayoutParams.WRAP_CONTENT));

        // The third constructor argument applies the theme's borderless button style, giving a
        // text-only secondary action.
        btnAutrement = new Button(this, null, android.R.attr.borderlessButtonStyle);
        btnAutrement.setText("Se connecter autrement");
        btnAutrement.setAllCaps(false);
        btnAutrement.setTextColor(Color.WHITE);
        // Gives up on the fingerprint and opens the site with its normal login.
        btnAutrement.setOnClickListener(v -> ouvrirSite());
        verrou.addView(btnAutrement);

        verrou.setVisibility(View.GONE);
        racine.addView(verrou, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Marges pour les barres système.
        ViewCompat.setOnApplyWindowInsetsListener(racine, (v, barres) -> {
            // Combining system bars with the IME shrinks the WebView's bottom margin while the
            // keyboard is open. The margins apply to the WebView only, so the green lock screen
            // still fills the area behind the bars.
            Insets i = barres.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            web.setPadding(0, 0, 0, 0);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) web.getLayoutParams();
            lp.setMargins(i.left, i.top, i.right, i.bottom);
            web.requestLayout();
            // Consuming the insets stops the children from applying them a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(racine);
    }

    /**
     * Light bars mean dark icons: true over the light site, false over the green lock screen.
     */
    private void barresClaires(boolean claires) {
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(claires);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightNavigationBars(claires);
    }

    /**
     * INVISIBLE rather than GONE keeps the buttons' space, so the message does not shift when they
     * appear.
     */
    private void montrerVerrou(String texte, boolean boutons) {
        web.setVisibility(View.GONE);
        verrou.setVisibility(View.VISIBLE);
        barresClaires(false);
        verrouMsg.setText(texte);
        btnDeverrouiller.setVisibility(boutons ? View.VISIBLE : View.INVISIBLE);
        btnAutrement.setVisibility(boutons ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Cancels the timeout and drops the pending token, then shows the site. A site page other than
     * appli.html is reloaded so the user stays where they were; anything else (no page yet,
     * appli.html, the offline page) loads the site root.
     */
    private void ouvrirSite() {
        minuterie.removeCallbacksAndMessages(null);
        ouvertureEnCours = false;
        jetonAttente = null;
        verrou.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        barresClaires(true);
        String url = web.getUrl();
        if (url != null && url.startsWith(SITE) && !url.contains("appli.html")) {
            web.reload();
        } else {
            web.loadUrl(SITE);
        }
    }

    private void configurerWeb() {
        WebSettings s = web.getSettings();
        // The site and SCRIPT need JavaScript and DOM storage; file and content access, popups and
        // automatic windows are turned off.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        // The suffix lets the server tell app traffic apart; the same string is reused for the APK
        // download.
        agent = s.getUserAgentString() + " PlanningsULIS-Android/1.16";
        s.setUserAgentString(agent);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // Exposed as window.Appli to every page loaded in the WebView, which is why each Pont
        // method checks pageDuSite first.
        web.addJavascriptInterface(new Pont(), "Appli");

        web.setWebViewClient(new WebViewClient() {
            // Seul le domaine officiel reste dans l'appli ; tout le reste va au navigateur.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Returning false keeps https navigation to HOTE inside the WebView; anything else
                // goes to an external app, and if no app can open it the navigation is still
                // blocked.
                if ("https".equals(u.getScheme()) && HOTE.equals(u.getHost())) return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, u));
                } catch (ActivityNotFoundException ignored) {}
                return true;
            }

            @Override public void onPageFinished(WebView v, String url) {
                // The offline page has no matching URL, so it gets neither the script nor the
                // unlock handling.
                if (url != null && url.startsWith(SITE)) {
                    // La page d'ouverture est prête à recevoir le jeton.
                    if (url.contains("appli.html")) {
                        // Marks the page ready and hands over the token only if the fingerprint
                        // finished first; otherwise connecterAvecJeton hands it over when the
                        // token arrives.
                        passagePret = true;
                        if (jetonAttente != null) lancerOuverture();
                        return;
                    }
                    // Branche le site sur le pont (fichiers, impression, partage, connexion).
                    v.evaluateJavascript(SCRIPT, null);
                    // Another site page finishing during an unlock means appli.html has navigated
                    // on after accepting the token, so the lock is lifted and the timeout
                    // cancelled.
                    if (ouvertureEnCours) {
                        ouvertureEnCours = false;
                        jetonAttente = null;
                        minuterie.removeCallbacksAndMessages(null);
                        verrou.setVisibility(View.GONE);
                        web.setVisibility(View.VISIBLE);
                        barresClaires(true);
                    }
                }
            }

            // Hors-ligne : l'erreur du navigateur est remplacée par une page claire.
            @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Errors on images, scripts and other subresources are ignored; only a failed main
                // page is replaced.
                if (!req.isForMainFrame()) return;
                String html = "<!doctype html><meta name=viewport content='width=device-width'>"
                        + "<body style='font-family:sans-serif;padding:32px;color:#222;background:#FAF9F6'>"
                        + "<h2 style='font-family:serif'>Pas de connexion</h2>"
                        + "<p>Plannings ULIS a besoin d'internet. Vérifiez le Wi-Fi ou les données mobiles, puis réessayez.</p>"
                        + "<p><a href='" + SITE + "' style='display:inline-block;padding:12px 18px;"
                        + "background:#1E6B5F;color:#fff;border-radius:6px;text-decoration:none'>Réessayer</a></p>";
                // With a null base URL, pageDuSite is false for this page, so Pont ignores it; the
                // retry link points at SITE, which shouldOverrideUrlLoading keeps inside the
                // WebView.
                v.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
        });

        // Téléchargements ordinaires confiés au navigateur ; les blob: et data: passent par le script.
        web.setDownloadListener((url, ua, cd, mime, length) -> {
            // blob: and data: URLs exist only inside the page, so an external app could not open
            // them; SCRIPT sends those files through Appli.enregistrer instead.
            if (url == null || url.startsWith("blob:") || url.startsWith("data:")) return;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException ignored) {}
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // Any earlier request from the page is answered with null before the new callback
                // replaces it, so none is left without a reply.
                if (choixFichier != null) choixFichier.onReceiveValue(null);
                choixFichier = cb;
                try {
                    // If no app can pick files, the callback is dropped and false is returned, so
                    // the WebView treats the request as cancelled.
                    lanceurFichier.launch(p.createIntent());
                    return true;
                } catch (ActivityNotFoundException e) {
                    choixFichier = null;
                    return false;
                }
            }
        });
    }

    // === Pont JavaScript -> Java ============================================================
    // N'agit que sur les pages du site, jamais sur une page étrangère éventuellement affichée.
    private class Pont {
        /**
         * JavaScript interface calls arrive on a WebView background thread; each method moves to
         * the UI thread before reading web.getUrl() or touching views and fields.
         */
        @JavascriptInterface public void connecte() {
            runOnUiThread(() -> {
                if (!pageDuSite()) return;
                proposerEmpreinte();
            });
        }

        @JavascriptInterface public void deconnecte() {
            runOnUiThread(() -> {
                if (!pageDuSite()) return;
                oublierEmpreinte();
            });
        }

        /**
         * rangerJeton accepts the token only when demanderJeton asked for it.
         */
        @JavascriptInterface public void jetonRecu(String jeton, String erreur) {
            runOnUiThread(() -> {
                if (!pageDuSite()) return;
                rangerJeton(jeton);
            });
        }

        /**
         * The status comes from the site's ouvrirAppli code; refusOuverture decides from it
         * between retrying and erasing the token.
         */
        @JavascriptInterface public void ouvertureRefusee(int statut) {
            runOnUiThread(() -> {
                if (!pageDuSite()) return;
                refusOuverture(statut);
            });
        }

        // Version annoncée par le serveur.
        @JavascriptInterface public void versionDisponible(int code) {
            runOnUiThread(() -> {
                if (!pageDuSite()) return;
                proposerMiseAJour(code);
            });
        }

        @JavascriptInterface public void miseAJourDemandee(int code) {
            runOnUiThread(() -> {
                if (!pageDuSite()) return;
                // Same threshold as proposerMiseAJour, but an explicit request skips the once-only
                // dialog and starts the update directly.
                if (code > 16) miseAJour();
                else message("L'appli est déjà à jour.");
            });
        }

        // Fichier produit par le site, reçu en base64.
        @JavascriptInterface public void enregistrer(String base64, String mime, String nom) {
            // Decoded on the bridge thread so that only bytes cross to the UI thread; text that is
            // not valid base64 is dropped without a message.
            byte[] donnees;
            try { donnees = Base64.decode(base64, Base64.DEFAULT); }
            catch (IllegalArgumentException e) { return; }
            runOnUiThread(() -> {
                if (!pageDuSite()) return;
                enregistrerFichier(donnees, mime, nom);
            });
        }

        // window.print du site, en paysage si sa feuille de style le demande.
        @JavascriptInterface public void imprimer(boolean paysage) {
            runOnUiThread(() -> {
                if (!pageDuSite()) return;
                imprimerPage(paysage);
            });
        }

        // navigator.share du site : ouvre le sélecteur de partage d'Android.
        @JavascriptInterface public void partager(String titre, String texte, String url) {
            runOnUiThread(() -> {
                if (!pageDuSite()) return;
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, titre);
                // Empty text sends the URL alone; otherwise the text and the URL are joined by a
                // newline, for example "Planning" and a link give "Planning\n" followed by the
                // link.
                send.putExtra(Intent.EXTRA_TEXT, texte.isEmpty() ? url : texte + "\n" + url);
                startActivity(Intent.createChooser(send, "Envoyer le lien"));
            });
        }
    }

    /**
     * Based on the URL currently shown: null, the offline page or a page on another site all give
     * false.
     */
    private boolean pageDuSite() {
        String u = web.getUrl();
        return u != null && u.startsWith(SITE);
    }

    // === Empreinte digitale ===================================================================
    private static final long TRENTE_JOURS = 30L * 24 * 60 * 60 * 1000;
    /**
     * Injected once per document. It records Blob URLs as they are created; when an anchor with a
     * download attribute points at a recorded blob, through click() or a real click caught during
     * capture, the blob is read as a data URL and the part after the comma is sent to
     * Appli.enregistrer, with defaults for the type and the name. print asks for landscape when
     * the element with id pageStyle contains "landscape". share always resolves. The fetch wrapper
     * reports logout, and successful lien, code or login calls whose JSON has ok. It then checks
     * the version once and reports an active session found through action=moi.
     */
    private static final String SCRIPT = ""
            + "(function(){if(window.__appliPU)return;window.__appliPU=1;"
            + "var blobs={};var cree=URL.createObjectURL.bind(URL);"
            + "URL.createObjectURL=function(o){var u=cree(o);if(o instanceof Blob)blobs[u]=o;return u;};"
            + "function envoyer(b,nom){var r=new FileReader();r.onload=function(){"
            + "Appli.enregistrer(String(r.result).split(',')[1]||'',b.type||'application/octet-stream',nom||'fichier');};"
            + "r.readAsDataURL(b);}"
            + "var clic=HTMLAnchorElement.prototype.click;"
            + "HTMLAnchorElement.prototype.click=function(){"
            + "if(this.hasAttribute('download')&&blobs[this.href]){envoyer(blobs[this.href],this.getAttribute('download'));return;}"
            + "return clic.apply(this,arguments);};"
            + "document.addEventListener('click',function(e){"
            + "var a=e.target&&e.target.closest?e.target.closest('a[download]'):null;"
            + "if(a&&blobs[a.href]){e.preventDefault();envoyer(blobs[a.href],a.getAttribute('download'));}},true);"
            // window.print et navigator.share passent par l'appli
            + "window.print=function(){var s=document.getElementById('pageStyle');"
            + "Appli.imprimer(!!(s&&/landscape/.test(s.textContent)));};"
            + "navigator.share=function(d){d=d||{};"
            + "Appli.partager(d.title||'',d.text||'',d.url||'');return Promise.resolve();};"
            // déconnexion et connexions réussies sont signalées à l'appli
            + "var f=window.fetch;window.fetch=function(i,o){var u=String((i&&i.url)||i);"
            + "var p=f.apply(window,arguments);"
            + "if(/api\\.php\\?action=logout/.test(u))Appli.deconnecte();"
            + "if(/api\\.php\\?action=(lien|code|login)(&|$)/.test(u))p.then(function(r){if(r.ok)"
            + "r.clone().json().then(function(j){if(j&&j.ok)Appli.connecte();}).catch(function(){});}).catch(function(){});"
            + "return p;};"
            // une fois par page : demande au serveur la dernière version, sans cache
            + "if(!window.__appliVersion){window.__appliVersion=1;"
            + "f.call(window,'appli/version-appli.json',{cache:'no-store'})"
            + ".then(function(r){return r.json();}).then(function(v){"
            + "if(v&&v.versionCode)Appli.versionDisponible(v.versionCode|0);}).catch(function(){});}"
            // session déjà active : le site est signalé comme connecté
            + "f.call(window,'api.php?action=moi',{cache:'no-store',credentials:'same-origin'})"
            + ".then(function(r){if(r.ok)Appli.connecte();}).catch(function(){});}"
            + ")();";

    /**
     * Each attempt starts from the default button and a bare lock screen. The Coffre callbacks
     * then choose the next step: ok starts the opening, echec shows the reason with a "Se
     * connecter" action, and annule shows both buttons again.
     */
    private void demanderEmpreinte() {
        btnDeverrouiller.setText("Déverrouiller");
        btnDeverrouiller.setOnClickListener(v -> demanderEmpreinte());
        montrerVerrou("", false);
        coffre.dechiffrer(new Coffre.Rappel() {
            @Override public void ok(String jeton) {
                montrerVerrou("Ouverture…", false);
                connecterAvecJeton(jeton);
            }

            @Override public void echec(String raison) {
                montrerVerrou(raison, false);
                btnAutrement.setVisibility(View.VISIBLE);
                btnAutrement.setText("Se connecter");
                // Unlock is offered again only while Coffre still reports a stored token.
                if (coffre.aUnJeton()) btnDeverrouiller.setVisibility(View.VISIBLE);
            }

            @Override public void annule() {
                montrerVerrou("Plannings ULIS s'ouvre avec votre empreinte, votre visage ou le code du téléphone.", true);
            }
        });
    }

    // Remet le jeton à la page appli.html dès qu'elle est prête, avec un délai maximal.
    private void connecterAvecJeton(String jeton) {
        // The token is kept until the opening succeeds or is abandoned, so Réessayer can reuse it
        // without a new fingerprint prompt.
        jetonAttente = jeton;
        ouvertureEnCours = true;
        // If appli.html is already ready the token goes now; otherwise onPageFinished sends it
        // when the page arrives.
        if (passagePret) lancerOuverture();
        minuterie.removeCallbacksAndMessages(null);
        // A 20-second timeout replaces any earlier one; it does nothing if onPageFinished or
        // refusOuverture has already ended the opening.
        minuterie.postDelayed(() -> {
            if (!ouvertureEnCours) return;
            montrerVerrou("L'ouverture prend trop de temps. Vérifiez la connexion internet, puis réessayez.", true);
            btnDeverrouiller.setText("Réessayer");
            btnDeverrouiller.setOnClickListener(v -> reessayerOuverture());
        }, 20000);
    }

    private void lancerOuverture() {
        if (jetonAttente == null) return;
        // JSONObject.quote produces a quoted and escaped JavaScript string, and the
        // window.ouvrirAppli check avoids a script error if the page has not defined the function.
        web.evaluateJavascript("window.ouvrirAppli&&ouvrirAppli(" + JSONObject.quote(jetonAttente) + ")", null);
    }

    /**
     * Restores the default button first. With no kept token a full fingerprint prompt is needed;
     * otherwise appli.html is reloaded with passagePret cleared, so the kept token goes to the
     * fresh page.
     */
    private void reessayerOuverture() {
        btnDeverrouiller.setText("Déverrouiller");
        btnDeverrouiller.setOnClickListener(v -> demanderEmpreinte());
        if (jetonAttente == null) {
            demanderEmpreinte();
            return;
        }
        montrerVerrou("Ouverture…", false);
        String jeton = jetonAttente;
        passagePret = false;
        web.loadUrl(SITE + "appli.html");
        connecterAvecJeton(jeton);
    }

    // Le site a refusé le jeton : 401/403 le rendent inutilisable, le reste est un souci de réseau.
    private void refusOuverture(int statut) {
        // Late refusals after success or abandonment are ignored.
        if (!ouvertureEnCours) return;
        minuterie.removeCallbacksAndMessages(null);
        // Only 401 and 403 mean the token itself was rejected; any other status, for example 500
        // or 0, is treated as a network problem and offers a retry with the kept token.
        if (statut != HttpURLConnection.HTTP_UNAUTHORIZED && statut != HttpURLConnection.HTTP_FORBIDDEN) {
            montrerVerrou("Le serveur ne répond pas. Vérifiez la connexion internet, puis réessayez.", true);
            btnDeverrouiller.setText("Réessayer");
            btnDeverrouiller.setOnClickListener(v -> reessayerOuverture());
        } else {
            // The stored token is erased before the site opens, so the next launch skips the
            // fingerprint.
            coffre.effacer();
            message("L'empreinte n'est plus valable sur ce téléphone : connectez-vous, puis réactivez-la.");
            ouvrirSite();
        }
    }

    // Connexion réussie : propose d'ouvrir les prochaines fois avec l'empreinte.
    private void proposerEmpreinte() {
        // Offered only with no stored token, once per run, outside the postpone window and when
        // Coffre's disponibilite() is not 0.
        if (coffre.aUnJeton() || propositionFaite) return;
        // plus_tard_jusqua is an epoch time in milliseconds, and the default of 0 means it was
        // never postponed. "Plus tard" stores now + 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms,
        // which exceeds the int range and is therefore computed as a long.
        if (System.currentTimeMillis() < prefs.getLong("plus_tard_jusqua", 0)) return;
        if (coffre.disponibilite() == 0) return;
        // Set before the dialog appears, because SCRIPT calls connecte on every page through
        // action=moi and would otherwise stack dialogs.
        propositionFaite = true;
        new AlertDialog.Builder(this)
                .setTitle("Ouvrir avec votre empreinte ?")
                .setMessage("La prochaine fois, Plannings ULIS s'ouvrira avec votre empreinte, votre visage ou le code du téléphone, sans e-mail ni mot de passe.")
                .setPositiveButton("Activer", (d, w) -> demanderJeton())
                .setNegativeButton("Plus tard", (d, w) ->
                        prefs.edit().putLong("plus_tard_jusqua", System.currentTimeMillis() + TRENTE_JOURS).apply())
                .show();
    }

    // Le jeton doit naître sur le domaine officiel (cookie de session) : on le demande à la page.
    private boolean jetonDemande = false;

    /**
     * The request runs inside the current site page so the session cookie goes with it. The device
     * name is manufacturer and model, for example "Acme X1", quoted for JavaScript. The page
     * always answers through jetonRecu: with the token, or with an empty string on a server
     * refusal or a network failure.
     */
    private void demanderJeton() {
        jetonDemande = true;
        String nom = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        web.evaluateJavascript("fetch('api.php?action=appareil_creer',{method:'POST',credentials:'same-origin',"
                + "headers:{'Content-Type':'application/json'},body:JSON.stringify({nom:" + JSONObject.quote(nom) + "})})"
                + ".then(function(r){return r.json();})"
                + ".then(function(j){Appli.jetonRecu(j&&j.ok?j.jeton:'',(j&&j.erreur)||'');}).catch(function(){Appli.jetonRecu('','reseau');});",
                null);
    }

    private void rangerJeton(String jeton) {
        // Clearing the flag on the first answer means one request is followed by at most one
        // stored token.
        if (!jetonDemande) return; // seul un jeton demandé par l'appli est accepté
        jetonDemande = false;
        // An empty token leaves nothing stored and allows the offer to come back without
        // restarting the app.
        if (jeton == null || jeton.isEmpty()) {
            message("L'empreinte n'a pas pu être activée pour l'instant. Elle vous sera reproposée à la prochaine connexion.");
            propositionFaite = false; // on pourra retenter sans redémarrer l'appli
            return;
        }
        // Coffre stores the token encrypted. If that fails or is cancelled, the server is asked to
        // forget the new device using the token's first 24 characters as the selector.
        coffre.chiffrer(jeton, new Coffre.Rappel() {
            @Override public void ok(String resultat) {
                message("Empreinte activée : la prochaine fois, Plannings ULIS s'ouvrira avec elle.");
            }

            @Override public void echec(String raison) {
                message(raison);
                // A token shorter than 24 characters gives an empty selector, and prevenirServeur
                // then sends nothing.
                prevenirServeur(jeton.length() >= 24 ? jeton.substring(0, 24) : "");
            }

            @Override public void annule() {
                // Le jeton qui vient d'être créé n'est pas gardé : le serveur l'oublie aussi.
                prevenirServeur(jeton.length() >= 24 ? jeton.substring(0, 24) : "");
            }
        });
    }

    private void oublierEmpreinte() {
        // Reset even with no stored token, so the next login can offer the fingerprint again.
        propositionFaite = false; // une reconnexion pourra reproposer
        if (!coffre.aUnJeton()) return;
        // The selector is read before effacer so that it is captured before Coffre's stored data
        // is removed.
        String selecteur = coffre.selecteur();
        coffre.effacer();
        prevenirServeur(selecteur);
    }

    // Une empreinte oubliée ici est aussi oubliée du serveur.
    private void prevenirServeur(String selecteur) {
        // Without a selector there is nothing to name. Otherwise the request is fire-and-forget
        // from the current page, with network errors swallowed, and it depends on that page's
        // session cookie.
        if (selecteur == null || selecteur.isEmpty()) return;
        web.evaluateJavascript("fetch('api.php?action=appareil_oublier',{method:'POST',credentials:'same-origin',"
                + "headers:{'Content-Type':'application/json'},body:JSON.stringify({selecteur:"
                + JSONObject.quote(selecteur) + "})}).catch(function(){});", null);
    }

    private void message(String texte) {
        // Long toasts are used because several messages are full sentences.
        Toast.makeText(this, texte, Toast.LENGTH_LONG).show();
    }

    // === Mise à jour ==========================================================================
    private boolean majProposee = false;
    /**
     * Set from the start of the download until a failure is reported; after a successful commit it
     * stays set, which blocks a second download and lets the receiver act.
     */
    private boolean majEnCours = false;

    /** Le serveur annonce une version : on la propose si elle est plus récente. */
    private void proposerMiseAJour(int code) {
        // Codes of 16 or below are not offered. Once shown, the dialog is not shown again this run
        // unless majProposee is reset by the permission dialog's "Plus tard" or by a failure.
        if (code <= 16) return;
        if (majProposee || majEnCours) return;
        majProposee = true;
        new AlertDialog.Builder(this)
                .setTitle("Nouvelle version de l'appli")
                .setMessage("Une version plus récente de Plannings ULIS est disponible. Elle s'installe en quelques secondes ; l'appli redémarre ensuite.")
                .setPositiveButton("Mettre à jour", (d, w) -> miseAJour())
                .setNegativeButton("Plus tard", null)
                .show();
    }

    /**
     * Télécharge l'APK depuis le site, puis le confie à l'installeur du système.
     */
    private void miseAJour() {
        // Sans l'autorisation d'installer, on envoie vers le réglage ; onResume relance l'appel au retour.
        if (!getPackageManager().canRequestPackageInstalls()) {
            // Without install permission, "Continuer" sends the user to this package's setting and
            // onResume resumes the update; "Plus tard" resets majProposee so a later announcement
            // offers it again.
            new AlertDialog.Builder(this)
                    .setTitle("Une autorisation, une seule fois")
                    .setMessage("Pour se mettre à jour, Plannings ULIS a besoin de l'autorisation « Installer des applis inconnues ». Activez-la sur l'écran suivant, puis revenez : la mise à jour démarrera.")
                    .setPositiveButton("Continuer", (d, w) -> {
                        attenteAutorisation = true;
                        startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName())));
                    })
                    .setNegativeButton("Plus tard", (d, w) -> majProposee = false)
                    .show();
            return;
        }
        // Guards against a second tap or onResume starting a parallel download.
        if (majEnCours) return;
        majEnCours = true;
        message("Téléchargement de la nouvelle version…");

        // The network and installer work runs on a plain thread; only the failure message goes
        // back through runOnUiThread.
        new Thread(() -> {
            String erreur = null;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection)
                        new URL(SITE + "appli/plannings-ulis.apk").openConnection();
                c.setConnectTimeout(20000);
                c.setReadTimeout(60000);
                c.setRequestProperty("User-Agent", agent);
                c.setUseCaches(false);
                // Any status other than 200 throws and ends in the generic failure message.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IllegalStateException("http " + c.getResponseCode());

                // -1 when the length is unknown, which is then passed to openWrite as an unknown
                // size.
                long taille = c.getContentLengthLong();
                PackageInstaller installeur = getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(getPackageName());
                // From API 31 the session asks to install without a prompt; the system may still
                // answer with STATUS_PENDING_USER_ACTION, which the receiver handles.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                }
                // The session is opened from a new session id and closed by try-with-resources
                // after commit; the output stream is closed before commit.
                try (PackageInstaller.Session session = installeur.openSession(installeur.createSession(params))) {
                    try (InputStream in = c.getInputStream();
                         OutputStream out = session.openWrite("appli.apk", 0, taille > 0 ? taille : -1)) {
                        byte[] tampon = new byte[65536];
                        // Copies in 64 KiB chunks until read returns -1 at the end of the stream.
                        for (int n; (n = in.read(tampon)) > 0; ) out.write(tampon, 0, n);
                        // fsync makes sure the written bytes are persisted before the session is
                        // committed.
                        session.fsync(out);
                    } catch (Exception e) {
                        // A copy cut short abandons the session, so no staged session or partial
                        // file is left behind.
                        session.abandon();
                        throw e;
                    }

                    // Limited to this package, so the result reaches only recepteurInstallation
                    // registered in onCreate.
                    Intent retour = new Intent(ACTION_INSTALLATION).setPackage(getPackageName());
                    // From API 31 the PendingIntent must be mutable so the installer can add
                    // EXTRA_STATUS and EXTRA_INTENT to it.
                    int drapeau = PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                    session.commit(PendingIntent.getBroadcast(this, 7, retour, drapeau).getIntentSender());
                }
                // On success the outcome arrives later through the broadcast, not here.
            } catch (Exception e) {
                // Any failure (connection, HTTP status, session) gives one message, and the flags
                // are reset on the UI thread below.
                erreur = "La mise à jour n'a pas pu être téléchargée. Réessayez plus tard.";
            } finally {
                // The connection is released on failure as on success.
                if (c != null) c.disconnect();
            }
            final String fin = erreur;
            runOnUiThread(() -> {
                // Only failures are handled here: the flags are reset so the update can be offered
                // and started again.
                if (fin != null) { majEnCours = false; majProposee = false; message(fin); }
            });
        }).start();
    }

    // Compte rendu de l'installeur du système.
    private final BroadcastReceiver recepteurInstallation = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts when no update from this run is in progress.
            if (!majEnCours) return;
            // A missing status counts as a failure.
            int statut = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            // The system needs a confirmation: the Intent it supplies shows the install prompt,
            // majEnCours stays set, and the final status comes in a later broadcast.
            if (statut == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirmation != null) {
                    try { startActivity(confirmation); }
                    catch (ActivityNotFoundException ignore) {}
                }
            } else if (statut != PackageInstaller.STATUS_SUCCESS) {
                majEnCours = false;
                majProposee = false;
                // STATUS_FAILURE_ABORTED is reported when the install is cancelled, for example
                // when the prompt is refused, so no message is shown; the flags are still reset.
                if (statut != PackageInstaller.STATUS_FAILURE_ABORTED)
                    message("La mise à jour n'a pas pu s'installer.");
            }
        }
    };

    @Override protected void onResume() {
        super.onResume();
        // retour du réglage « Installer des applis inconnues » : on reprend la mise à jour.
        if (attenteAutorisation && getPackageManager().canRequestPackageInstalls()) {
            attenteAutorisation = false;
            miseAJour();
        }
    }

    /** Écrit le fichier dans Téléchargements. */
    private void enregistrerFichier(byte[] donnees, String mime, String nom) {
        // Characters not allowed in file names (\ / : * ? " < > |) become '-', so "plan 3/4.pdf"
        // becomes "plan 3-4.pdf"; an empty result falls back to "fichier".
        String nomAffiche = nom.replaceAll("[\\\\/:*?\"<>|]", "-");
        if (nomAffiche.isEmpty()) nomAffiche = "fichier";
        try {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, nomAffiche);
            v.put(MediaStore.Downloads.MIME_TYPE, mime);
            v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // MediaStore places the entry in Téléchargements under the given name; a null Uri is
            // turned into an exception so it reaches the same failure message.
            Uri lien = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (lien == null) throw new IllegalStateException("insert");
            try (OutputStream out = getContentResolver().openOutputStream(lien)) {
                if (out == null) throw new IllegalStateException("flux");
                out.write(donnees);
            }
            message("Enregistré dans Téléchargements : " + nomAffiche);
            // on tente l'ouverture dans la foulée ; si rien ne sait lire ce format, le
            // fichier reste enregistré et on n'insiste pas.
            Intent ouvrir = new Intent(Intent.ACTION_VIEW);
            // Read permission on the content Uri lets the chosen viewer open the file.
            ouvrir.setDataAndType(lien, mime);
            ouvrir.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try { startActivity(ouvrir); } catch (ActivityNotFoundException ignored) {}
        } catch (Exception e) {
            message("Le fichier n'a pas pu être enregistré.");
        }
    }

    /**
     * Dialogue d'impression Android pour la page affichée, en A4 portrait ou paysage.
     */
    private void imprimerPage(boolean paysage) {
        android.print.PrintManager pm = (android.print.PrintManager) getSystemService(PRINT_SERVICE);
        // The WebView adapter prints the page as currently displayed.
        PrintDocumentAdapter base = web.createPrintDocumentAdapter("Plannings ULIS");
        // Enveloppe de l'adaptateur de la WebView : à la fin, le site reçoit l'événement afterprint.
        PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
            @Override public void onStart() { base.onStart(); }
            @Override public void onLayout(android.print.PrintAttributes oldAttributes, android.print.PrintAttributes newAttributes,
                    android.os.CancellationSignal cancellationSignal, LayoutResultCallback callback,
                    Bundle extras) {
                base.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras);
            }
            @Override public void onWrite(android.print.PageRange[] pages, android.os.ParcelFileDescriptor destination,
                    android.os.CancellationSignal cancellationSignal, WriteResultCallback callback) {
                base.onWrite(pages, destination, cancellationSignal, callback);
            }
            @Override public void onFinish() {
                base.onFinish();
                // The event is posted to the main looper, where evaluateJavascript must run, after
                // the WebView adapter has finished.
                new Handler(Looper.getMainLooper())
                        .post(() -> web.evaluateJavascript("window.dispatchEvent(new Event('afterprint'));", null));
            }
        };
        // A4 portrait or landscape is given as the starting attribute of the system print dialog,
        // following the flag from SCRIPT.
        pm.print("Plannings ULIS", adapter,
                new android.print.PrintAttributes.Builder()
                        .setMediaSize(paysage
                                ? android.print.PrintAttributes.MediaSize.ISO_A4.asLandscape()
                                : android.print.PrintAttributes.MediaSize.ISO_A4)
                        .build());
    }
}
