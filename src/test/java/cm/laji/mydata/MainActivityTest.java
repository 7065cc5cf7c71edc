package cm.laji.mydata;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void opensPageWithBridgeAndRevealsIt() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowWebView w = shadowOf(a.web);
        Bridge dm = (Bridge) w.getJavascriptInterface("DM");
        assertEquals("file:///android_asset/index.html", w.getLastLoadedUrl());
        assertEquals(View.INVISIBLE, a.web.getVisibility());
        dm.ready();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.web.getVisibility());
        assertEquals(MeterService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        MainActivity.refresh();
        assertEquals("window.DM_onRefresh&&DM_onRefresh()", w.getLastEvaluatedJavascript());
        System.out.println("opened " + a.getComponentName().getClassName() + ": page " + w.getLastLoadedUrl()
                + ", bridge DM, " + (a.web.getVisibility() == View.VISIBLE ? "revealed" : "hidden"));
    }
}
