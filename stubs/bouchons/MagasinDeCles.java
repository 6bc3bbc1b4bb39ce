/*
 * Stand-in for the Android keystore, which Robolectric lacks: a software provider registered
 * under the name "AndroidKeyStore" that really generates AES keys, keeps them by alias in memory
 * and hands them to the default JCE cipher. Tests and the start command install it; the app never
 * does.
 */
package bouchons;

import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class MagasinDeCles extends Provider {
    /**
     * Keys live only in this JVM-wide map and are lost when the JVM ends, whereas the Android
     * keystore keeps them across process restarts.
     */
    private static final Map<String, Key> CLES = new ConcurrentHashMap<>();

    private MagasinDeCles() {
        super("AndroidKeyStore", "1.0", "Magasin de clés logiciel pour les tests");
        put("KeyStore.AndroidKeyStore", Magasin.class.getName());
        put("KeyGenerator.AES", Generateur.class.getName());
    }

    /** Installe le magasin une fois pour toute la JVM. */
    public static void installer() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new MagasinDeCles());
    }

    public static final class Magasin extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] mdp) { return CLES.get(alias); }
        @Override public void engineSetKeyEntry(String alias, Key cle, char[] mdp, Certificate[] c) { CLES.put(alias, cle); }
        @Override public void engineDeleteEntry(String alias) { CLES.remove(alias); }
        @Override public boolean engineContainsAlias(String alias) { return CLES.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(CLES.keySet()); }
        @Override public int engineSize() { return CLES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return CLES.containsKey(alias); }
        @Override public void engineLoad(java.io.InputStream in, char[] mdp) {}
        @Override public void engineStore(java.io.OutputStream out, char[] mdp) {}
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, byte[] cle, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
    }

    /** Lit l'alias de la KeyGenParameterSpec et range la clé AES créée sous ce nom. */
    public static final class Generateur extends KeyGeneratorSpi {
        private String alias;

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom alea) {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
        @Override protected void engineInit(SecureRandom alea) { throw new IllegalStateException("spec"); }
        @Override protected void engineInit(int taille, SecureRandom alea) { throw new IllegalStateException("spec"); }

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator logiciel = KeyGenerator.getInstance("AES", "SunJCE");
                // The spec's key size and purposes are ignored: every key is 256-bit AES made by
                // SunJCE, and its bytes can be read through getEncoded, unlike Android keystore
                // keys, which give null there.
                logiciel.init(256);
                SecretKey cle = logiciel.generateKey();
                CLES.put(alias, cle);
                return cle;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
