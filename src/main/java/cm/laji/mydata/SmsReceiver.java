/*
 * Receives incoming SMS and joins the parts of a message into one body. If Bundles.interesting()
 * accepts it, the body goes to Bundles with its sender, receive time and the SIM found by simOf().
 * The service and the main screen are then refreshed.
 */
package cm.laji.mydata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

// 运营商短信接收: 合并正文, 流量相关的交给 Bundles 记录与解析
public class SmsReceiver extends BroadcastReceiver {

    // 哪张卡收到短信 -> subId; 先试 sub 类 extra, 再按卡槽回退; 判不出记 -1
    static int simOf(Context c, Intent i) {
        // The three sub-id extras are tried in this order. A value counts only if it is
        // nonnegative and still an active subscription, so an unknown id falls through to the slot
        // lookup.
        int[] cand = { i.getIntExtra("android.telephony.extra.SUBSCRIPTION_INDEX", -1),
                i.getIntExtra("subscription", -1), i.getIntExtra("sub_id", -1) };
        try {
            android.telephony.SubscriptionManager sm = (android.telephony.SubscriptionManager)
                    c.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            for (int sub : cand) {
                if (sub >= 0 && sm.getActiveSubscriptionInfo(sub) != null) return sub; // 直接活sub
            }
            // 按卡槽回退
            int slot = i.getIntExtra("android.telephony.extra.SLOT_INDEX",
                    i.getIntExtra("slot", i.getIntExtra("simSlot", -1)));
            // The slot extras are tried as nested defaults, so the first key present wins.
            if (slot >= 0) {
                android.telephony.SubscriptionInfo si = sm.getActiveSubscriptionInfoForSimSlotIndex(slot);
                if (si != null) return si.getSubscriptionId();
            }
        } catch (Exception ignored) {}
        return -1;
    }

    @Override public void onReceive(Context c, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
        try {
            SmsMessage[] m = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (m == null || m.length == 0) return;
            StringBuilder sb = new StringBuilder();
            // Appending the parts in order rebuilds the multipart text, and null parts or bodies
            // are skipped. The sender comes from the first part.
            for (SmsMessage s : m) if (s != null && s.getMessageBody() != null)
                sb.append(s.getMessageBody());
            String body = sb.toString();
            String sender = m[0].getOriginatingAddress();
            if (!Bundles.interesting(body)) return;        // 与流量无关 -> 忽略
            int sub = simOf(c, intent);                    // 哪张卡收的
            // The same time and sub are passed to all three Bundles calls, which run in this
            // order.
            long now = System.currentTimeMillis();
            Bundles.storeEvent(c, sender, body, now, sub);
            Bundles.addFromSms(c, sender, body, now, sub);
            Bundles.applyStatus(c, body, sub);
            Bridge.ensureService(c); MainActivity.refresh();
        } catch (Exception ignored) {}
    }
}
