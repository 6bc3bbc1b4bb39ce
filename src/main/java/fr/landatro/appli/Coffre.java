/*
 * Keeps the login token encrypted behind the fingerprint: an AES key of the Android keystore that
 * only a user authentication unlocks, and the system biometric prompt bound to a cipher of that
 * key. The ciphertext, its IV and the selector (the token's first 24 characters, which the server
 * needs to forget the device) live in the preferences given by MainActivity.
 */
package fr.landatro.appli;

import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps one login token encrypted under a keystore AES-GCM key that needs a user authentication
 * before each use, so no cipher of that key works until the system prompt has succeeded on it.
 * chiffrer generates a new key under the single alias and initialises an encrypting cipher, then
 * hands it to demander; only after the prompt succeeds does it encrypt and write ciphertext, IV
 * and selector in one edit. dechiffrer does the reverse: it loads the key, initialises a
 * decrypting cipher with the stored IV, prompts, then decrypts the stored ciphertext. The caller
 * learns the outcome only through Rappel, relayed from prompt callbacks that run on the main
 * executor. effacer drops the three preference entries and the key together.
 */
public class Coffre {

    // Réponse d'une opération du coffre, toujours sur le fil principal.
    public interface Rappel {
        /**
         * Carries the decrypted token after dechiffrer, and an empty string after chiffrer, which
         * has nothing to return.
         */
        void ok(String resultat);
        /**
         * Carries a French sentence describing the failure, either written here or taken from the
         * system prompt.
         */
        void echec(String raison);
        /**
         * The user or the system dismissed the prompt; no reason is passed.
         */
        void annule();
    }

    private static final String MAGASIN = "AndroidKeyStore";
    /**
     * Only one alias exists, so each chiffrer replaces the previous key and at most one protected
     * token is kept.
     */
    private static final String ALIAS = "jeton_appli";
    /**
     * Must match the GCM block mode and the absence of padding declared on the key, or the
     * keystore refuses to initialise the cipher.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private final AppCompatActivity activite;
    /**
     * Holds jeton_chiffre, jeton_iv and jeton_selecteur, which are written in one edit and removed
     * in one edit.
     */
    private final SharedPreferences prefs;

    public Coffre(AppCompatActivity activite, SharedPreferences prefs) {
        this.activite = activite;
        this.prefs = prefs;
    }

    /**
     * Only the ciphertext is tested: the IV and selector are always written and removed in the
     * same edit as the ciphertext.
     */
    public boolean aUnJeton() {
        return prefs.contains("jeton_chiffre");
    }

    public String selecteur() {
        // Empty when nothing is stored, and also when the stored token was shorter than 24
        // characters.
        return prefs.getString("jeton_selecteur", "");
    }

    public void effacer() {
        // The preferences are cleared before the keystore is touched, so a keystore failure, which
        // is swallowed, still leaves no token behind.
        prefs.edit().remove("jeton_chiffre").remove("jeton_iv").remove("jeton_selecteur").apply();
        try {
            KeyStore magasin = KeyStore.getInstance(MAGASIN);
            // The Android keystore must be loaded with a null parameter before any entry can be
            // read or deleted.
            magasin.load(null);
            magasin.deleteEntry(ALIAS);
        } catch (Exception ignore) {}
    }

    /** Les façons de prouver l'utilisateur qui peuvent protéger le jeton ; 0 quand aucune. */
    public int disponibilite() {
        BiometricManager bm = activite.getSystemService(BiometricManager.class);
        if (bm == null) return 0;
        // Example: with strong biometrics enrolled and a PIN set, Android 11 gives
        // BIOMETRIC_STRONG | DEVICE_CREDENTIAL, while Android 10 on the same phone gives only
        // BIOMETRIC_STRONG.
        int moyens = 0;
        if (bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS)
            moyens |= BiometricManager.Authenticators.BIOMETRIC_STRONG;
        // Le code du téléphone ne protège une clé qu'à partir d'Android 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && bm.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS)
            moyens |= BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        return moyens;
    }

    public void chiffrer(String jeton, Rappel rappel) {
        Cipher chiffre;
        try {
            // This is the same mask demander later passes to the prompt, so the key accepts the
            // means the prompt offers.
            int moyens = disponibilite();
            // Adding a fingerprint invalidates this key, and dechiffrer then receives
            // KeyPermanentlyInvalidatedException.
            KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(true)
                    .setInvalidatedByBiometricEnrollment(true);
            // A timeout of 0 requires an authentication by one of the means in moyens for every
            // use of the key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) spec.setUserAuthenticationParameters(0, moyens);
            KeyGenerator generateur = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, MAGASIN);
            generateur.init(spec.build());
            chiffre = Cipher.getInstance(TRANSFORMATION);
            // In encrypt mode the cipher chooses its own IV, which is read back with getIV after
            // encryption.
            chiffre.init(Cipher.ENCRYPT_MODE, generateur.generateKey());
        } catch (Exception e) {
            // Any failure while creating the key or initialising the cipher is reported here,
            // before a prompt is shown.
            rappel.echec("L'empreinte n'est pas disponible sur ce téléphone.");
            return;
        }
        // The anonymous Rappel captures this exact cipher, because the prompt unlocks that object
        // and not any other cipher.
        demander(chiffre, "Activer l'ouverture par empreinte", new Rappel() {
            @Override public void ok(String r) {
                try {
                    byte[] donnees = chiffre.doFinal(jeton.getBytes(StandardCharsets.UTF_8));
                    // Example: a 64-character token stores its first 24 characters as the
                    // selector, and a 20-character token stores an empty one.
                    prefs.edit()
                            .putString("jeton_chiffre", Base64.encodeToString(donnees, Base64.NO_WRAP))
                            .putString("jeton_iv", Base64.encodeToString(chiffre.getIV(), Base64.NO_WRAP))
                            .putString("jeton_selecteur", jeton.length() >= 24 ? jeton.substring(0, 24) : "")
                            .apply();
                    rappel.ok("");
                } catch (Exception e) {
                    rappel.echec("L'empreinte n'a pas pu être enregistrée.");
                }
            }
            @Override public void echec(String raison) { rappel.echec(raison); }
            @Override public void annule() { rappel.annule(); }
        });
    }

    public void dechiffrer(Rappel rappel) {
        // With no stored token, the method fails early without touching the keystore or showing a
        // prompt.
        if (!aUnJeton()) {
            rappel.echec("Aucune empreinte n'est enregistrée : connectez-vous.");
            return;
        }
        Cipher chiffre;
        try {
            KeyStore magasin = KeyStore.getInstance(MAGASIN);
            magasin.load(null);
            Key cle = magasin.getKey(ALIAS, null);
            // Clé supprimée (verrouillage retiré) : comme une clé invalidée.
            if (cle == null) throw new KeyPermanentlyInvalidatedException();
            chiffre = Cipher.getInstance(TRANSFORMATION);
            // The IV saved by chiffrer is required here, and 128 is the GCM tag length in bits.
            chiffre.init(Cipher.DECRYPT_MODE, cle,
                    new GCMParameterSpec(128, Base64.decode(prefs.getString("jeton_iv", ""), Base64.NO_WRAP)));
        } catch (KeyPermanentlyInvalidatedException e) {
            // Nouvelle empreinte ou verrouillage retiré : le jeton ne peut plus être lu.
            effacer();
            // effacer has already removed the ciphertext, so aUnJeton is false afterwards and the
            // next call fails at the first check.
            rappel.echec("Les empreintes du téléphone ont changé : connectez-vous, puis réactivez l'empreinte.");
            return;
        } catch (Exception e) {
            // Other failures keep the stored token, so a later attempt can still succeed.
            rappel.echec("L'empreinte n'est pas disponible pour l'instant.");
            return;
        }
        demander(chiffre, "Ouvrir Plannings ULIS", new Rappel() {
            @Override public void ok(String r) {
                try {
                    // A changed ciphertext or a wrong IV makes the GCM tag check throw, and the
                    // catch below reports it.
                    byte[] clair = chiffre.doFinal(Base64.decode(prefs.getString("jeton_chiffre", ""), Base64.NO_WRAP));
                    rappel.ok(new String(clair, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    rappel.echec("Le jeton enregistré n'a pas pu être lu.");
                }
            }
            @Override public void echec(String raison) { rappel.echec(raison); }
            @Override public void annule() { rappel.annule(); }
        });
    }

    /** Demande l'empreinte (ou le code du téléphone) liée au chiffre donné. */
    private void demander(Cipher chiffre, String titre, Rappel rappel) {
        int moyens = disponibilite();
        // The allowed means are recomputed from disponibilite at the time the prompt is shown.
        BiometricPrompt.Builder invite = new BiometricPrompt.Builder(activite)
                .setTitle(titre)
                .setAllowedAuthenticators(moyens);
        // Sans le code du téléphone, le système exige un bouton d'abandon.
        if ((moyens & BiometricManager.Authenticators.DEVICE_CREDENTIAL) == 0)
            invite.setNegativeButton("Annuler", activite.getMainExecutor(), (d, w) -> rappel.annule());
        // The CryptoObject binds the prompt to the cipher so that a success unlocks it, and the
        // main executor keeps the Rappel calls on the main thread.
        invite.build().authenticate(new BiometricPrompt.CryptoObject(chiffre), new CancellationSignal(),
                activite.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult resultat) {
                        rappel.ok("");
                    }
                    @Override public void onAuthenticationError(int code, CharSequence message) {
                        // Dismissal by the user, cancellation by the system and the negative
                        // button are all reported as annule rather than as a failure.
                        if (code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                                || code == BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON) {
                            rappel.annule();
                        } else if (code == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT
                                || code == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT) {
                            // Temporary and permanent lockouts share one message; any other error
                            // passes the system's own message through.
                            rappel.echec("Trop d'essais : réessayez plus tard ou connectez-vous.");
                        } else {
                            rappel.echec(String.valueOf(message));
                        }
                    }
                });
    }
}
