/*
 * The launcher screen: one WebView that loads the page from the assets and hands it the Bridge as
 * "DM". The WebView stays invisible over the theme's splash until the page calls DM.ready(), and
 * opening the screen starts the meter service. refresh() asks the open page to read its figures
 * again; it is safe from any thread and does nothing while the screen is closed.
 */
package cm.laji.mydata;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public class MainActivity extends Activity {
    /** The screen while it is open, so that refresh can reach its page from other parts. */
    static volatile MainActivity open;
    WebView web;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.addJavascriptInterface(new Bridge(this, web), "DM");
        web.setVisibility(View.INVISIBLE);
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
        open = this;
        Bridge.ensureService(this);
    }

    void reveal() { web.setVisibility(View.VISIBLE); }

    /* back from a permission dialog or a settings page: the page reads again */
    @Override protected void onResume() { super.onResume(); refresh(); }

    @Override protected void onDestroy() {
        if (open == this) open = null;
        super.onDestroy();
    }

    static void refresh() {
        final MainActivity a = open;
        if (a == null) return;
        a.runOnUiThread(new Runnable() { public void run() { a.web.evaluateJavascript("window.DM_onRefresh&&DM_onRefresh()", null); } });
    }
}
