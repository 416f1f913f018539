/*
 * Drives MainActivity under Robolectric: pagina builds and sets up the activity and returns the
 * shadow of the WebView placed in its content view, and puente pulls the object registered under
 * the name Verificador from that shadow. The tests then call the bridge methods directly, with no
 * JavaScript running, and parse the JSON strings they return.
 */
package co.dravora.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static ShadowWebView pagina() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup contenido = a.findViewById(android.R.id.content);
        // getChildAt(0) works because onCreate passes the WebView itself to setContentView, making
        // it the first child of android.R.id.content.
        return shadowOf((WebView) contenido.getChildAt(0));
    }

    private static MainActivity.Puente puente(ShadowWebView web) {
        return (MainActivity.Puente) web.getJavascriptInterface("Verificador");
    }

    @Test
    public void informeDeIntegridad() throws Exception {
        ShadowWebView web = pagina();
        assertEquals("file:///android_asset/www/index.html", web.getLastLoadedUrl());
        JSONObject e = new JSONObject(puente(web).estadoJson());
        assertEquals("co.dravora.app", e.getString("paquete"));
        assertEquals("lite", e.getString("edicion"));
        assertEquals(Integridad.AUTOR, e.getString("autor"));
        assertEquals(Integridad.HUELLA, e.getString("huella"));
        // Under Robolectric both the signature check and the asset check come out false, and
        // detalle names www/index.html.
        assertFalse(e.getBoolean("firma"));
        assertFalse(e.getBoolean("assets"));
        assertEquals("www/index.html", e.getString("detalle"));
    }

    @Test
    public void licenciaPegadaQueNingunaClaveFirmo() throws Exception {
        String datos = "{\"cliente\":\"Ana\",\"edicion\":\"pro\"}";
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String carga = b64.encodeToString(datos.getBytes(UTF_8));
        byte[] cruda = new byte[64];
        Arrays.fill(cruda, (byte) 0x11);
        // The token sits behind a byte-order mark and a lead-in line, and its payload is split
        // after character 10 by a newline and two spaces; getting datos back intact shows the
        // verifier finds and rejoins the token, while the 64 filler bytes, which no key signed,
        // give error firma.
        String texto = "\ufeffLicencia de Ana:\nSIGPRO1." + carga.substring(0, 10) + "\n  " + carga.substring(10)
            + "." + b64.encodeToString(cruda) + "\nGracias por su compra.";
        MainActivity.Puente p = puente(pagina());
        JSONObject r = new JSONObject(p.verificarLicencia(texto));
        assertFalse(r.getBoolean("ok"));
        assertEquals("firma", r.getString("error"));
        assertEquals(datos, r.getString("datos"));
        // Text with no token at all gives error formato instead of firma.
        r = new JSONObject(p.verificarLicencia("Sin licencia aquí"));
        assertFalse(r.getBoolean("ok"));
        assertEquals("formato", r.getString("error"));
    }
}
