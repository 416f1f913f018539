/*
 * Calls two Verificador helpers directly. One edits the SigningInfo in the package record
 * Robolectric serves and checks which certificate firmaDe hashes as the signers and rotation
 * history change, and that it returns an empty string when there is no signing info. The other
 * signs with a fresh 256-bit EC key in raw form and checks that b64url followed by der gives a
 * signature the standard DER verifier accepts.
 */
package co.dravora.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

@RunWith(RobolectricTestRunner.class)
public class VerificadorTest {
    /**
     * These are the expected firmaDe results for the one-byte certificates built below: SHA_01 for
     * {1} and SHA_02 for {2}.
     */
    private static final String SHA_01 = "4bf5122f344554c53bde2ebb8cd2b7e3d1600ad631c385a5d7cce23c7785459a";
    private static final String SHA_02 = "dbc1b4c900ffe48d575b5da5c638040125f65db0fe3e24494b76ea986457d986";

    @Test
    public void firmaDeHasheaElUltimoFirmanteOVacioSinDatosDeFirma() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The package manager hands out this same record, so setting signingInfo on it changes
        // what firmaDe reads without reinstalling the package.
        PackageInfo pi = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName());
        Signature viejo = new Signature(new byte[] {1}), actual = new Signature(new byte[] {2});
        SigningInfo si = Shadow.newInstanceOf(SigningInfo.class);
        ShadowSigningInfo ssi = shadowOf(si);
        pi.signingInfo = si;
        // Un firmante con rotación: el historial va del original al actual.
        ssi.setSignatures(new Signature[] {actual});
        ssi.setPastSigningCertificates(new Signature[] {viejo, actual});
        // With a single signer, firmaDe is expected to hash the current certificate {2}, not the
        // first entry of the rotation history.
        assertEquals(SHA_02, Verificador.firmaDe(ctx));
        // Varios firmantes: se toma el último de getApkContentsSigners.
        ssi.setSignatures(new Signature[] {actual, viejo});
        assertEquals(SHA_01, Verificador.firmaDe(ctx));
        pi.signingInfo = null;
        assertEquals("", Verificador.firmaDe(ctx));
    }

    @Test
    public void derDeUnaFirmaCrudaEnB64urlVerificaConSha256withEcdsa() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        KeyPair par = g.generateKeyPair();
        byte[] msg = "SIGPRO1.eyJhIjoxfQ".getBytes(UTF_8);
        // Varias firmas, para que r y s caigan con y sin el bit alto (enteros de 33 y 32 bytes).
        for (int i = 0; i < 32; i++) {
            // The P1363 format gives r followed by s at a fixed length, which der has to rewrap as
            // an ASN.1 sequence before the plain SHA256withECDSA verifier will accept it.
            java.security.Signature f = java.security.Signature.getInstance("SHA256withECDSAinP1363Format");
            f.initSign(par.getPrivate());
            f.update(msg);
            String cruda = Base64.getUrlEncoder().withoutPadding().encodeToString(f.sign());
            java.security.Signature v = java.security.Signature.getInstance("SHA256withECDSA");
            v.initVerify(par.getPublic());
            v.update(msg);
            assertTrue(cruda, v.verify(Verificador.der(Verificador.b64url(cruda))));
        }
    }
}
