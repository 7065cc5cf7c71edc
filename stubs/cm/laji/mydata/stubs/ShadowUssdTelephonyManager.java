/*
 * Stand-in for the carrier's USSD service, which Robolectric never answers: sendUssdRequest replies
 * through the given callback on the given handler with the reply that the run set for the code, or
 * fails for a code it does not know. The rest of TelephonyManager stays Robolectric's.
 */
package cm.laji.mydata.stubs;

import android.os.Handler;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowUssdTelephonyManager extends ShadowTelephonyManager {
    public static final Map<String, String> REPLIES = new HashMap<>();
    @RealObject TelephonyManager real;

    @Implementation
    protected void sendUssdRequest(final String code, final TelephonyManager.UssdResponseCallback cb, Handler h) {
        final String reply = REPLIES.get(code);
        h.post(new Runnable() { public void run() {
            if (reply != null) cb.onReceiveUssdResponse(real, code, reply);
            else cb.onReceiveUssdResponseFailed(real, code, TelephonyManager.USSD_RETURN_FAILURE);
        }});
    }
}
