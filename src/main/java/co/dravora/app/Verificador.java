/*
 * Checks the installed app against Integridad and validates license tokens, returning JSON strings
 * instead of throwing. estadoJson combines the certificate digest from firmaDe with the asset scan
 * from assetsMal and caches the result, so both checks run once per process. verificarLicencia
 * passes through extraer to find the token, the base64url decoder, and der to rebuild the ECDSA
 * signature, then tries each configured public key.
 */
package co.dravora.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Comprobaciones de integridad (firma del paquete y hash de assets)
 *  y verificación del bloque público de licencia. */
final class Verificador {
    private static final String B64 =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /**
     * Assigned only inside the synchronized estadoJson and never cleared, so later asset or
     * signature changes go unseen until the process restarts.
     */
    private static JSONObject estado;

    private Verificador() {}

    static synchronized String estadoJson(Context ctx) {
        if (estado == null) {
            JSONObject o = new JSONObject();
            try {
                // On any lookup failure firmaDe returns an empty string, which never equals FIRMA,
                // so the flag becomes false.
                o.put("firma", Integridad.FIRMA.equalsIgnoreCase(firmaDe(ctx)));
                String mal = assetsMal(ctx);
                o.put("assets", mal == null);
                if (mal != null) o.put("detalle", mal);
                o.put("edicion", Integridad.EDICION);
                o.put("paquete", ctx.getPackageName());
                o.put("autor", Integridad.AUTOR);
                o.put("huella", Integridad.HUELLA);
            } catch (JSONException ignorar) {}
            estado = o;
        }
        return estado.toString();
    }

    static String firmaDe(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            Signature[] fs;
            // From API 28 the signer array comes from signingInfo, otherwise from the older
            // signatures field; in both cases the last element is hashed below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
                if (pi.signingInfo == null) return "";
                fs = pi.signingInfo.hasMultipleSigners()
                    ? pi.signingInfo.getApkContentsSigners()
                    : pi.signingInfo.getSigningCertificateHistory();
            } else {
                fs = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
            }
            if (fs == null || fs.length == 0) return "";
            return hex(MessageDigest.getInstance("SHA-256").digest(fs[fs.length - 1].toByteArray()));
        } catch (Exception e) { return ""; }
    }

    // Devuelve la ruta del primer asset cuyo hash no coincide, o null si todos bien.
    static String assetsMal(Context ctx) {
        for (String[] a : Integridad.ASSETS) {
            // A missing or unreadable asset hashes to null and counts as a mismatch, which ends
            // the scan at that path.
            String real = sha256Asset(ctx, a[0]);
            if (real == null || !real.equalsIgnoreCase(a[1])) return a[0];
        }
        return null;
    }

    private static String sha256Asset(Context ctx, String ruta) {
        try (InputStream in = ctx.getAssets().open(ruta)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return hex(md.digest());
        } catch (Exception e) { return null; }
    }

    /**
     * Returns JSON with ok and, on failure, an error value: "formato" when no token is found,
     * otherwise "firma". Once the key loop completes, datos holds the decoded payload.
     */
    static String verificarLicencia(String contenido) {
        JSONObject o = new JSONObject();
        try {
            String token = extraer(contenido);
            if (token == null) return o.put("ok", false).put("error", "formato").toString();
            // Tokens have the shape SIGPRO1.payload.signature, so index 1 is the payload and index
            // 2 the 86-character signature, which decodes to 64 bytes.
            String[] p = token.split("\\.");
            byte[] firma = b64url(p[2]);
            if (firma.length != 64) return o.put("ok", false).put("error", "firma").toString();
            // The signed message is the literal prefix plus the still-encoded payload, not the
            // decoded bytes.
            byte[] msg = ("SIGPRO1." + p[1]).getBytes(StandardCharsets.UTF_8);
            // SHA256withECDSA verification expects a DER SEQUENCE, so the raw r||s pair is
            // converted once, before any key is tried.
            byte[] der = der(firma);
            boolean valida = false;
            // Acepta si la licencia fue firmada por cualquier clave de LICENCIA_PUBS
            for (String b64 : Integridad.LICENCIA_PUBS) {
                if (b64 == null || b64.isEmpty()) continue;
                PublicKey pub = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(b64(b64)));
                java.security.Signature v = java.security.Signature.getInstance("SHA256withECDSA");
                v.initVerify(pub);
                v.update(msg);
                if (v.verify(der)) { valida = true; break; }
            }
            o.put("ok", valida);
            if (!valida) o.put("error", "firma");
            o.put("datos", new String(b64url(p[1]), StandardCharsets.UTF_8));
            return o.toString();
        } catch (Exception e) {
            try { return o.put("ok", false).put("error", "firma").toString(); }
            catch (JSONException x) { return "{\"ok\":false,\"error\":\"firma\"}"; }
        }
    }

    static String extraer(String contenido) {
        if (contenido == null) return null;
        // The BOM and all whitespace are removed first, so a token wrapped across lines or pasted
        // with spaces is joined back together before matching.
        String s = contenido.replace("\ufeff", "").replaceAll("\\s+", "");
        Matcher m = Pattern.compile("SIGPRO1\\.([A-Za-z0-9_-]+)\\.([A-Za-z0-9_-]{86})").matcher(s);
        return m.find() ? m.group(0) : null;
    }

    // Convierte la firma cruda IEEE-P1363 (r||s, 64 bytes) a DER.
    static byte[] der(byte[] raw) {
        byte[] r = entero(new BigInteger(1, Arrays.copyOfRange(raw, 0, 32)));
        byte[] s = entero(new BigInteger(1, Arrays.copyOfRange(raw, 32, 64)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each integer adds a tag byte and a length byte. With r and s of 1 to 33 bytes each,
        // cuerpo falls between 6 and 70, so 64-byte input always takes the short-form length.
        int cuerpo = 2 + r.length + 2 + s.length;
        out.write(0x30);
        if (cuerpo >= 128) out.write(0x81);
        out.write(cuerpo);
        out.write(0x02); out.write(r.length); out.write(r, 0, r.length);
        out.write(0x02); out.write(s.length); out.write(s, 0, s.length);
        return out.toByteArray();
    }

    private static byte[] entero(BigInteger v) {
        byte[] b = v.toByteArray();
        int i = 0;
        while (i < b.length - 1 && b[i] == 0 && (b[i + 1] & 0x80) == 0) i++;
        return i == 0 ? b : Arrays.copyOfRange(b, i, b.length);
    }

    static byte[] b64url(String s) {
        // Maps the URL-safe alphabet to the standard one and pads to a multiple of four; 86
        // characters get two '=' to reach 88.
        s = s.replace('-', '+').replace('_', '/');
        while (s.length() % 4 != 0) s += "=";
        return b64(s);
    }

    static byte[] b64(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '=' || c == '\n' || c == '\r' || c == ' ') continue;
            int v = B64.indexOf(c);
            if (v < 0) throw new IllegalArgumentException("base64");
            buf = (buf << 6) | v; bits += 6;
            // Takes in 6 bits per character and emits a byte whenever 8 are available. Fewer than
            // 8 leftover bits are dropped: 86 characters give 516 bits, which is 64 bytes with 4
            // bits discarded.
            if (bits >= 8) { bits -= 8; out.write((buf >> bits) & 0xff); }
        }
        return out.toByteArray();
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff maps signed bytes to 0..255, so each byte yields exactly two lowercase
        // hex digits, and Locale.ROOT keeps those digits ASCII.
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return sb.toString();
    }
}
