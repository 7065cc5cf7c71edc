/*
 * The bundle book: the data bundles the user holds, kept as one JSON object under "info" in the
 * "meter" preferences. Each bundle's left figure is true at the Meter total stored as cum; what the
 * meter counted since then is drawn from the data SIM's live bundles by allocate, and freeze writes
 * that back. Carrier SMS add bundles (addFromSms) and reset their balance (applyStatus); storeEvent
 * keeps the messages for the page. Members that read, change and save the book synchronize on the
 * class, the lock that Bridge.pushMeter takes.
 */
package cm.laji.mydata;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.SubscriptionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Bundles {
    private Bundles() {}

    // An amount such as "1.5GB", "500 Mo" or "200kb".
    static final Pattern AMOUNT = Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*([kmg])[bo]\\b", Pattern.CASE_INSENSITIVE);
    static final Pattern USSD = Pattern.compile("\\*\\d[\\d*]*#");
    static final Pattern DATE = Pattern.compile("(\\d{1,2})[/-](\\d{1,2})[/-](\\d{4}|\\d{2})(?!\\d)");
    static final Pattern TIME = Pattern.compile("(\\d{1,2})[:h](\\d{2})");
    static final Pattern SPAN = Pattern.compile("(\\d+)\\s*(day|jour|hour|heure)", Pattern.CASE_INSENSITIVE);
    static final String[] BUY = { "subscribed", "activated", "credited", "received", "purchased",
            "souscrit", "activé", "crédité", "reçu", "acheté" };
    static final String[] BALANCE = { "remaining", "left", "balance", "restant", "reste", "solde" };

    static SharedPreferences prefs(Context c) { return Meter.prefs(c); }

    static synchronized JSONObject info(Context c) {
        try { return new JSONObject(prefs(c).getString("info", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    static synchronized void save(Context c, JSONObject j) {
        prefs(c).edit().putString("info", j.toString()).apply();
    }

    static int dataSub() { return SubscriptionManager.getDefaultDataSubscriptionId(); }

    static String today() { return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()); }

    /* the SIM's carrier from Net.sims, the data SIM's for -1; "" when unknown */
    static String carrier(Context c, int sub) {
        JSONArray sims = Net.sims(c);
        for (int i = 0; i < sims.length(); i++) {
            JSONObject s = sims.optJSONObject(i);
            if (sub >= 0 ? s.optInt("subId", -1) == sub : s.optBoolean("data")) return s.optString("carrier", "");
        }
        return "";
    }

    /* a bundle of SIM a counts for SIM b when either is unknown (-1) or they are equal */
    static boolean sameSim(int a, int b) { return a < 0 || b < 0 || a == b; }

    static List<JSONObject> live(JSONObject j, long now) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray arr = j.optJSONArray("bundles");
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject b = arr.optJSONObject(i);
            long exp = b == null ? 0 : b.optLong("exp", 0);
            if (b != null && (exp == 0 || exp > now)) out.add(b);
        }
        return out;
    }

    static double usedMB(Context c, JSONObject j) { return usedMB(Meter.cum(c), j); }

    static double usedMB(long cum, JSONObject j) {
        if (!j.has("cum")) return 0;
        return Math.max(0, cum - j.optLong("cum")) / MeterService.MB;
    }

    /* what each live bundle still holds once usedMB is drawn from the data SIM's bundles,
       the one that expires first first and never-expiring last */
    static double[] allocate(final List<JSONObject> liv, double usedMB) {
        double[] r = new double[liv.size()];
        List<Integer> order = new ArrayList<>();
        int dataSub = dataSub();
        for (int i = 0; i < r.length; i++) {
            r[i] = Math.max(0, liv.get(i).optDouble("left", 0));
            if (sameSim(liv.get(i).optInt("sub", -1), dataSub)) order.add(i);
        }
        Collections.sort(order, new Comparator<Integer>() {
            long exp(int i) { long e = liv.get(i).optLong("exp", 0); return e > 0 ? e : Long.MAX_VALUE; }
            public int compare(Integer a, Integer b) { return Long.compare(exp(a), exp(b)); }
        });
        for (int i : order) { double d = Math.min(r[i], usedMB); r[i] -= d; usedMB -= d; }
        return r;
    }

    /* make the stored left figures true now */
    static synchronized void freeze(Context c) {
        JSONObject j = info(c);
        List<JSONObject> liv = live(j, System.currentTimeMillis());
        // one reading of the meter, so that what is drawn and the new cum agree
        long cum = Meter.cum(c);
        double[] a = allocate(liv, usedMB(cum, j));
        try {
            for (int i = 0; i < a.length; i++) liv.get(i).put("left", a[i]);
            j.put("cum", cum);
        } catch (Exception ignored) {}
        save(c, j);
    }

    static synchronized void dailyRollover(Context c) {
        JSONObject j = info(c);
        String day = today();
        if (day.equals(j.optString("day"))) return;
        try {
            if (j.has("bundles")) j.put("bundles", new JSONArray(live(j, System.currentTimeMillis())));
            j.put("day", day);
        } catch (Exception ignored) {}
        save(c, j);
    }

    static boolean interesting(String body) { return body != null && AMOUNT.matcher(body).find(); }

    static boolean any(String body, String[] words) {
        String low = body.toLowerCase(Locale.ROOT);
        for (String w : words) if (low.contains(w)) return true;
        return false;
    }

    /* the first amount in MB, -1 without one */
    static double firstMB(String body) {
        Matcher m = AMOUNT.matcher(body);
        if (!m.find()) return -1;
        double v = Double.parseDouble(m.group(1).replace(',', '.'));
        char u = Character.toLowerCase(m.group(2).charAt(0));
        return u == 'k' ? v / 1024 : u == 'g' ? v * 1024 : v;
    }

    /* the expiry that the text gives, in local time: a date (at its time or the end of that day),
       else N days or hours after t, else 0 */
    static long expiry(String body, long t) {
        Matcher d = DATE.matcher(body);
        if (d.find()) {
            int y = Integer.parseInt(d.group(3));
            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set(y < 100 ? 2000 + y : y, Integer.parseInt(d.group(2)) - 1, Integer.parseInt(d.group(1)), 23, 59, 59);
            cal.set(Calendar.MILLISECOND, 999);
            Matcher h = TIME.matcher(body.substring(d.end()));
            if (h.find()) {
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(h.group(1)));
                cal.set(Calendar.MINUTE, Integer.parseInt(h.group(2)));
                cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
            }
            return cal.getTimeInMillis();
        }
        Matcher s = SPAN.matcher(body);
        if (!s.find()) return 0;
        char u = Character.toLowerCase(s.group(2).charAt(0));
        return t + Long.parseLong(s.group(1)) * (u == 'h' ? 3600000L : 86400000L);
    }

    /* appends the message to the "sms" ring that Bridge.smsEvents reads, newest 100 kept */
    static synchronized void storeEvent(Context c, String from, String body, long t, int sub) {
        try {
            JSONArray ring = new JSONArray(prefs(c).getString("sms", "[]"));
            JSONObject e = new JSONObject();
            e.put("t", t); e.put("from", from); e.put("body", body); e.put("sub", sub);
            e.put("carrier", carrier(c, sub));
            ring.put(e);
            JSONArray keep = new JSONArray();
            for (int i = Math.max(0, ring.length() - 100); i < ring.length(); i++) keep.put(ring.get(i));
            prefs(c).edit().putString("sms", keep.toString()).apply();
        } catch (Exception ignored) {}
    }

    /* a purchase or credit confirmation adds a bundle */
    static synchronized void addFromSms(Context c, String from, String body, long t, int sub) {
        double mb = firstMB(body);
        if (mb < 0 || !any(body, BUY) || any(body, BALANCE)) return;
        freeze(c);
        JSONObject j = info(c);
        try {
            JSONObject b = new JSONObject();
            String net = carrier(c, sub);
            Matcher code = USSD.matcher(body);
            b.put("id", t); b.put("label", MeterService.fmt(mb)); b.put("net", net.length() > 0 ? net : from);
            b.put("code", code.find() ? code.group() : ""); b.put("sub", sub);
            b.put("total", mb); b.put("left", mb); b.put("exp", expiry(body, t));
            JSONArray arr = j.optJSONArray("bundles");
            if (arr == null) j.put("bundles", arr = new JSONArray());
            arr.put(b);
            // a new checkedAt arms MeterService's alerts again
            j.put("checkedAt", t);
        } catch (Exception ignored) {}
        save(c, j);
    }

    /* j's live bundles of that SIM */
    static List<JSONObject> mine(JSONObject j, int sub) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : live(j, System.currentTimeMillis())) if (sameSim(b.optInt("sub", -1), sub)) out.add(b);
        return out;
    }

    /* a balance message sets that SIM's live bundles to the amount it gives */
    static synchronized void applyStatus(Context c, String body, int sub) {
        double mb = firstMB(body);
        if (mb < 0 || !any(body, BALANCE) || mine(info(c), sub).isEmpty()) return;
        freeze(c);
        JSONObject j = info(c);
        List<JSONObject> mine = mine(j, sub);
        double sum = 0;
        for (JSONObject b : mine) sum += b.optDouble("left", 0);
        try {
            // shared in proportion to what each held; all to the first when none held anything
            for (int i = 0; i < mine.size(); i++)
                mine.get(i).put("left", sum > 0 ? mb * mine.get(i).optDouble("left", 0) / sum : i == 0 ? mb : 0);
            j.put("checkedAt", System.currentTimeMillis());
        } catch (Exception ignored) {}
        save(c, j);
    }
}
