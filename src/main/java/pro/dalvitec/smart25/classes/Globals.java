/*
 * Holds process-wide state behind a lazily created singleton: the signed-in Account, the sync
 * progress fields, the last position, a personnel list and the date formats shared by the screens.
 * Every Account setter first commits its values to the "personal_data" SharedPreferences and then
 * updates the in-memory field. After a restart, getAcc must run to fill the fields again. The
 * remaining helpers are pure functions for formatting, work-hour lookup, distance, connectivity
 * and the device name.
 */
package pro.dalvitec.smart25.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.TypedValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import pro.dalvitec.smart25.BuildConfig;
import pro.dalvitec.smart25.data.DbHelper;

/**
 * Application-wide state: the signed-in account (kept in SharedPreferences "personal_data"),
 * the sync state shown on the home screen, the server address and the common formats.
 */
public class Globals {

    private static Globals instance;

    /**
     * synchronized, so two threads calling it first at the same time still share one instance.
     */
    public static synchronized Globals getInstance() {
        if (instance == null) {
            instance = new Globals();
        }
        return instance;
    }


    public final Account acc = new Account();
    public final SmartSync smartSync = new SmartSync();
    public final MyPos myPos = new MyPos();
    public final ArrayList<Person> personalList = new ArrayList<>();
    /**
     * volatile, so a write on one thread is visible to readers on other threads.
     */
    public volatile boolean needUpdate = false;

    public final DateFormat sfD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public final DateFormat sfDt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public final DateFormat sfYmdOut = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    public final DateFormat sfYmdkmOut = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
    public final DateFormat sfMdOut = new SimpleDateFormat("dd.MM", Locale.US);
    public final DateFormat sfMdtOut = new SimpleDateFormat("dd.MM HH:mm", Locale.US);
    public final DateFormat sfDay = new SimpleDateFormat("dd", Locale.US);

    /** Hours a day of each league, A to E (ktu 1 to 5). */
    private static final int[] LEAGUE_HH = {10, 9, 8, 7, 6};

    public String LOG_TAG() {
        return "Smart25";
    }

    /** Server address; the system property smart25.server points the app at another server. */
    private static String server() {
        // The default applies when the property is unset; API_HOST and MEDIA_HOST append "/api"
        // and "/media" to the result.
        return System.getProperty("smart25.server", "http://127.0.0.1:8025");
    }

    public String API_HOST() {
        return server() + "/api";
    }

    public String MEDIA_HOST() {
        return server() + "/media";
    }

    public int API_VERSION() {
        // Sends the app's build version code as the API version.
        return BuildConfig.VERSION_CODE;
    }

    public float convertDpToPx(Context context, int dp) {
        // Scales by the display density; 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** 12.0 gives "12", 12.5 gives "12.5". */
    public String doubleToString(double d) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(d);
    }

    /** "Иван" gives " И."; an empty or missing name gives "". */
    public String initial(String name) {
        return (name == null || name.isEmpty()) ? "" : " " + name.charAt(0) + ".";
    }

    /** 12500 gives "12 500". */
    public String priceToString(double price) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        symbols.setGroupingSeparator(' ');
        return new DecimalFormat("#,##0", symbols).format(price);
    }

    public int ktuToHh(double ktu) {
        // The cast truncates toward zero: ktu 2.7 gives league 2 and index 1, so 9 hours; 0, 5,
        // 5.9 or negative values all fall to index 4, giving 6.
        int league = (int) ktu;
        return LEAGUE_HH[league >= 1 && league <= 4 ? league - 1 : 4];
    }

    public int leagueToHh(String league) {
        // "C" gives index 2 and 8 hours; "E", "AB", "" and any other string give index 4 and 6
        // hours, since the length check stops "AB" from matching at 0. A null league throws.
        int idx = "ABCD".indexOf(league);
        return LEAGUE_HH[league.length() == 1 && idx >= 0 ? idx : 4];
    }

    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline.
        NetworkInfo netInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public String getDeviceName() {
        // Avoids doubling the maker's name: maker "Acme" with model "Acme X1" stays "Acme X1",
        // while model "X1" becomes "Acme X1".
        return Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** Distance in metres between two points given in degrees. */
    public static double getDistance(double lon1, double lat1, double lon2, double lat2) {
        // Haversine formula on a sphere of radius 6371000 m; 0.001° of latitude at equal longitude
        // gives about 111 m. Note that longitude comes first in each pair.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Its fields are volatile because sync progress is written and read on different threads.
     */
    public static class SmartSync {
        public volatile int type = 0;
        public volatile String status = "";
        public volatile int taskCount = 0;
        public volatile int taskNumber = 0;
    }

    public static class MyPos {
        public double lat = 0;
        public double lon = 0;
    }

    public static class Person {
        public int id;
        public String soname = "";
        public String names = "";
    }

    /** The signed-in user; every field is stored in "personal_data". */
    public static class Account {
        public String token = "";
        public long id = 0;
        public String soname = "";
        public String names = "";
        public String otch = "";
        public String ava = "";
        public Set<Integer> roles = new HashSet<>();
        public boolean lock = false;
        public long targetSectionId = 0;
        public ArrayList<Integer> targetContractIds = new ArrayList<>();
        public double zp = 0;
        public double plan_zp = 0;
        public double hold_zp = 0;
        public double rate = 0;
        public double ktu = 0;
        public int ksTask = 0;
        public String planDt = "";
        public double hhComplete = 0;

        private static SharedPreferences prefs(Context context) {
            return context.getApplicationContext().getSharedPreferences("personal_data", Context.MODE_PRIVATE);
        }

        /**
         * Used only by clearAcc; new collections are created rather than cleared, so a list or set
         * taken from the old account is left unchanged.
         */
        private void reset() {
            token = "";
            id = 0;
            soname = names = otch = ava = planDt = "";
            roles = new HashSet<>();
            lock = false;
            targetSectionId = 0;
            targetContractIds = new ArrayList<>();
            zp = plan_zp = hold_zp = rate = ktu = hhComplete = 0;
            ksTask = 0;
        }

        /** Loads the account from "personal_data". */
        public void getAcc(Context context) {
            SharedPreferences sp = prefs(context);
            token = sp.getString("token", "");
            id = sp.getLong("id", 0);
            soname = sp.getString("soname", "");
            names = sp.getString("names", "");
            otch = sp.getString("otch", "");
            ava = sp.getString("ava", "");
            lock = sp.getBoolean("lock", false);
            targetSectionId = sp.getLong("targetSectionId", 0);
            // Money and ktu values are stored as floats and widened back to double, so they keep
            // only float precision.
            zp = sp.getFloat("zp", 0);
            plan_zp = sp.getFloat("plan_zp", 0);
            hold_zp = sp.getFloat("hold_zp", 0);
            rate = sp.getFloat("rate", 0);
            ktu = sp.getFloat("ktu", 0);
            ksTask = sp.getInt("ksTask", 0);
            planDt = sp.getString("planDt", "");
            hhComplete = sp.getFloat("hhComplete", 0);
            roles = new HashSet<>();
            // "3,7" gives {3, 7}; an empty string splits to one empty item, which is skipped. A
            // non-numeric item throws NumberFormatException.
            for (String role : sp.getString("roles", "").split(",")) {
                if (!role.isEmpty()) roles.add(Integer.parseInt(role));
            }
            targetContractIds = new ArrayList<>();
            for (String contractId : sp.getString("targetContractIds", "").split(",")) {
                if (!contractId.isEmpty()) targetContractIds.add(Integer.parseInt(contractId));
            }
        }

        /** Stores the user of user/get_user_data; a null token keeps the stored one. */
        public void setAcc(Context context, JSONObject personal, String token) throws JSONException {
            StringBuilder rolesStr = new StringBuilder();
            JSONArray rolesArray = personal.optJSONArray("roles");
            // Roles [2, 5] are stored as "2,5"; a missing roles array stores "".
            for (int i = 0; rolesArray != null && i < rolesArray.length(); i++) {
                rolesStr.append(i == 0 ? "" : ",").append(rolesArray.getInt(i));
            }
            // getLong throws JSONException for a missing id before anything is written; optString
            // stores "" for a missing name field.
            SharedPreferences.Editor ed = prefs(context).edit()
                    .putLong("id", personal.getLong("id"))
                    .putString("soname", personal.optString("soname"))
                    .putString("names", personal.optString("names"))
                    .putString("otch", personal.optString("otch"))
                    .putString("ava", personal.isNull("ava") ? "" : personal.getString("ava"))
                    .putString("roles", rolesStr.toString());
            if (token != null) {
                ed.putString("token", token);
            }
            // commit writes synchronously, so the getAcc below reads the new values; fields that
            // setAcc does not write, such as lock or the target section, keep their stored values.
            ed.commit();
            getAcc(context);
        }

        /** Forgets the account, the chosen construction included. */
        public void clearAcc(Context context) {
            // Clears every key in the file, token and target section included, then resets the
            // fields to match.
            prefs(context).edit().clear().commit();
            reset();
        }

        /** Signs out: the token is dropped, the rest stays until the next sign-in. */
        public void clear(Context context) {
            // Removes only the token key; the name, roles and targets stay stored for the next
            // getAcc.
            prefs(context).edit().remove("token").commit();
            token = "";
        }

        public void lock(Context context) {
            prefs(context).edit().putBoolean("lock", true).commit();
            lock = true;
        }

        public void unLock(Context context) {
            prefs(context).edit().putBoolean("lock", false).commit();
            lock = false;
        }

        public void setTargetSection(Context context, long sectionId) {
            prefs(context).edit().putLong("targetSectionId", sectionId).commit();
            targetSectionId = sectionId;
        }

        public void setTargetContractIds(Context context, JSONArray contractIds) throws JSONException {
            StringBuilder ids = new StringBuilder();
            ArrayList<Integer> list = new ArrayList<>();
            // [3, 7] is stored as "3,7" and kept as the list [3, 7]; an empty array stores "" and
            // an empty list.
            for (int i = 0; i < contractIds.length(); i++) {
                ids.append(i == 0 ? "" : ",").append(contractIds.getInt(i));
                list.add(contractIds.getInt(i));
            }
            prefs(context).edit().putString("targetContractIds", ids.toString()).commit();
            targetContractIds = list;
        }

        /** zp: [{zp, plan_zp, hold_zp}], summed. */
        public void setZp(Context context, JSONArray zpArray) throws JSONException {
            // [{zp: 100, plan_zp: 200}, {zp: 50}] gives zp 150, plan_zp 200 and hold_zp 0, because
            // missing keys count as 0.
            double sum = 0, planSum = 0, holdSum = 0;
            for (int i = 0; i < zpArray.length(); i++) {
                JSONObject cur = zpArray.getJSONObject(i);
                sum += cur.optDouble("zp", 0);
                planSum += cur.optDouble("plan_zp", 0);
                holdSum += cur.optDouble("hold_zp", 0);
            }
            prefs(context).edit().putFloat("zp", (float) sum).putFloat("plan_zp", (float) planSum)
                    .putFloat("hold_zp", (float) holdSum).commit();
            zp = sum;
            plan_zp = planSum;
            hold_zp = holdSum;
        }

        public void setKsTask(Context context, int ksTaskCount) {
            prefs(context).edit().putInt("ksTask", ksTaskCount).commit();
            ksTask = ksTaskCount;
        }

        public void setRateKtu(Context context, float rateValue, float ktuValue) {
            prefs(context).edit().putFloat("rate", rateValue).putFloat("ktu", ktuValue).commit();
            rate = rateValue;
            ktu = ktuValue;
        }

        public void setPlan(Context context, String dt, double hh) {
            prefs(context).edit().putString("planDt", dt).putFloat("hhComplete", (float) hh).commit();
            planDt = dt;
            hhComplete = hh;
        }

        /** The foreman's contracts (type-3 links) as "3,7", for SQL IN (...). */
        public String getContractIds(Context context) {
            StringBuilder ids = new StringBuilder();
            DbHelper dbHelper = new DbHelper(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Filters by the signed-in account's id, so getAcc or setAcc must have run first;
            // DISTINCT keeps a contract linked to several sections to a single entry.
            Cursor cur = db.rawQuery("SELECT DISTINCT contract_id FROM spr_contract_section_personal WHERE prorab_id = ? AND type = 3",
                    new String[]{String.valueOf(id)});
            while (cur.moveToNext()) {
                // Commas go only between ids; no rows give "", which the caller must handle before
                // building IN ().
                ids.append(ids.length() == 0 ? "" : ",").append(cur.getLong(0));
            }
            cur.close();
            // Each call opens its own helper and closes the cursor, database and helper before
            // returning.
            db.close();
            dbHelper.close();
            return ids.toString();
        }
    }
}
