/*
 * Stand-in for the system installer's answer. Robolectric's session answers commit at once, with
 * no status in the broadcast; the system answers later, with EXTRA_STATUS. This session keeps the
 * written bytes and the status IntentSender at commit, and repondre sends the status the test
 * chooses, as the system would. Tests apply it as a shadow.
 */
package bouchons;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class Installeur extends ShadowPackageInstaller.ShadowSession {
    public static ByteArrayOutputStream octets;
    private static IntentSender retour;

    @Implementation @Override
    protected OutputStream openWrite(String nom, long debut, long taille) {
        return octets = new ByteArrayOutputStream();
    }

    @Implementation @Override
    protected void commit(IntentSender statut) {
        retour = statut;
    }

    /** Envoie le compte rendu de l'installation au destinataire donné au commit. */
    public static void repondre(Context contexte, int statut, Intent confirmation) throws IntentSender.SendIntentException {
        retour.sendIntent(contexte, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, statut)
                .putExtra(Intent.EXTRA_INTENT, confirmation), null, null);
    }
}
