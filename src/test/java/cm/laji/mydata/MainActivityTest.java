/*
 * Checks MainActivity's launch under Robolectric: the bundled page loads into a hidden WebView,
 * the meter service starts, the page shows once the bridge reports ready, and refresh() calls the
 * page's hook.
 */
package cm.laji.mydata;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

/** Job 1; the README's start command runs it and it prints what opened. */
public class MainActivityTest extends AppTest {
    @Test public void opensThePageWithTheBridgeAndRevealsIt() {
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        // The page stays hidden until the bridge calls ready().
        assertEquals(View.INVISIBLE, act.web.getVisibility());
        assertEquals(MeterService.class.getName(), shadowOf(act).getNextStartedService().getComponent().getClassName());
        dm.ready();
        idle();
        assertEquals(View.VISIBLE, act.web.getVisibility());
        // Evaluating "0" first means the next check can only pass on a script sent by refresh().
        act.web.evaluateJavascript("0", null);
        MainActivity.refresh();
        assertEquals("window.DM_onRefresh&&DM_onRefresh()", web.getLastEvaluatedJavascript());
        System.out.println("opened " + act.getComponentName().getClassName() + " as the launcher does: page "
                + "file:///android_asset/index.html with bridge DM, " + (act.web.getVisibility() == View.VISIBLE ? "revealed" : "hidden"));
    }
}
