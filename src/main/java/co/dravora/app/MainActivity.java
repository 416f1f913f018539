/*
 * The app's start: a WebView that loads the page in assets/www and hands it Verificador through a
 * JavaScript bridge of the same name.
 */
package co.dravora.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/** Pantalla única: la página web con el informe de integridad y la comprobación de licencia. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle estadoGuardado) {
        super.onCreate(estadoGuardado);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Puente(), "Verificador");
        web.loadUrl("file:///android_asset/www/index.html");
        setContentView(web);
    }

    /** Lo que la página ve como window.Verificador. */
    final class Puente {
        @JavascriptInterface
        public String estadoJson() { return Verificador.estadoJson(MainActivity.this); }

        @JavascriptInterface
        public String verificarLicencia(String contenido) { return Verificador.verificarLicencia(contenido); }
    }
}
