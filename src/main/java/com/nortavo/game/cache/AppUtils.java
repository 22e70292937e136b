/*
 * Static helpers for the game client: reading app, device and locale facts, building the header,
 * device and user JSON blocks that server requests share, and sending requests through ApiClient
 * with a SHA-1 hex digest of the body attached. It also connects to Firebase projects named per
 * channel, creating each FirebaseApp from server-supplied keys on first use and reusing it
 * afterward. The rest covers a feedback email intent, a check of saved rule settings against fixed
 * values, level lookup from XP, and random nickname and avatar picks. The methods keep no state of
 * their own; shared state lives in GamePreferences and the Firebase app registry.
 */
package com.nortavo.game.cache;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Logger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.nortavo.game.LudoApp;
import com.nortavo.game.LudoMenu;
import com.nortavo.game.network.ApiClient;
import com.nortavo.game.network.RawResultCallback;
import com.nortavo.game.network.ResultCallback;
import com.nortavo.others.model.Progress;
import com.nortavo.queen.game.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Returns the installed versionName, or an empty string if the package lookup fails; request
     * headers send this as versionName.
     */
    public static String getAppVersion(Context context){
        String appVersion = "";
        try{
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        }catch(PackageManager.NameNotFoundException e){}

        return appVersion;
    }

    /**
     * Gives a language name in the default locale's own wording, such as "English", not a language
     * code.
     */
    public static String getSystemLanguage(){
        return Locale.getDefault().getDisplayLanguage();
    }

    /**
     * Prefers the saved country code. Only when that is null or empty does it ask
     * TelephonyManager, first for the SIM country and then, on non-CDMA phones, for the network
     * country. Either value must be two letters and is upper-cased, so "in" becomes "IN". Returns
     * null when nothing qualifies or any step throws, and the telephony result is not saved back.
     */
    public static String getCountryCode(Context context) {
        String countryCode = null;
        try {
            countryCode = GamePreferences.getInstance().getCountryCode(context);
            if (countryCode == null || countryCode.isEmpty()) {
                TelephonyManager telMngr = (TelephonyManager)
                        context.getSystemService(Context.TELEPHONY_SERVICE);
                String simCountryISO = telMngr.getSimCountryIso();
                if (simCountryISO != null && simCountryISO.length() == 2) { // SIM country code is available
                    countryCode = simCountryISO.toUpperCase(Locale.ENGLISH);
                } else if (telMngr.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    String networkCountryISO = telMngr.getNetworkCountryIso();
                    if (networkCountryISO != null && networkCountryISO.length() == 2) {
                        // network country code is available
                        countryCode = networkCountryISO.toUpperCase(Locale.ENGLISH);
                    }
                }
            }
        } catch (Exception e) {
            countryCode = null;
        }
        return countryCode;
    }

    /**
     * Formats epoch milliseconds as yyyy-MM-dd in the device time zone; 0 gives 1970-01-01 when
     * the zone is UTC.
     */
    public static String formatDate(long i){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return sdf.format(new Date(i));
    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Header block shared by server calls, e.g. {"versionName":"<installed
     * version>","call":"addToMatchList"}.
     */
    public static JsonObject buildBaseRequest(String methodName){
        JsonObject rObj = new JsonObject();
        rObj.addProperty("versionName", getAppVersion(LudoApp.getAppContext()));
        rObj.addProperty("call",methodName);
        return rObj;
    }

    /**
     * A null country triggers getCountryCode. If that is also null, the field is sent as an empty
     * string, so the key is always present.
     */
    public static JsonObject buildUserInfo(String country) {
        JsonObject userData = new JsonObject();
        userData.addProperty("instanceId",FirebaseInstanceId.getInstance().getId());
        if (country == null) {
            country = getCountryCode(LudoApp.getAppContext());
        }
        userData.addProperty("country", country == null ? "" : country);
        return userData;
    }

    /**
     * The date here is dd-MM-yyyy, unlike formatDate's yyyy-MM-dd, and the time zone is its long
     * display name in the default locale.
     */
    public static JsonObject buildDeviceInfo(){
        JsonObject deviceJsonObject = new JsonObject();
        deviceJsonObject.addProperty("os", android.os.Build.VERSION.RELEASE);
        deviceJsonObject.addProperty("type", LudoApp.getAppContext().getResources().getString(R.string.os));
        deviceJsonObject.addProperty("timeZone", Calendar.getInstance().getTimeZone().getDisplayName());
        deviceJsonObject.addProperty("date", new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date()));
        deviceJsonObject.addProperty("model", Build.MODEL);

        return deviceJsonObject;
    }

    /**
     * Builds a support email carrying the player id, device, app version and language. It targets
     * Gmail when Gmail is installed and otherwise any app handling message/rfc822. If no app can
     * take it, a toast is shown instead.
     */
    public static void sendFeedbackEmail(Context context){
        String displayMessage = "Player Id: "+ GamePreferences.getInstance().getUniqueId(context);



        displayMessage += "\n" + "OS Version: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL +
                "\n" + "Platform: Android" + "\n" + "Appversion" +AppUtils.getAppVersion(context) + "\n" +
                "Language: " + AppUtils.getSystemLanguage() ;


        final String emailID = "support@feedback.example";
        final String subject = context.getResources().getString(R.string.write_to_us_subject) + " " + AppUtils.getAppVersion(context);
        final String body = context.getString(R.string.write_to_us_body) + "\n\n\nFeedback:\n\n" + displayMessage;



        final String[] addresses = {emailID};

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // checking for gmail
        boolean isGmailExistst = isPackageInstalled("com.google.android.gm",context);
        // Setting the package sends the intent straight to Gmail; without it Android resolves any
        // matching email app.
        if(isGmailExistst ){
            emailIntent.setPackage("com.google.android.gm");

        }
        emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.setType("message/rfc822");
        try {
            context.startActivity(emailIntent);
        }catch (ActivityNotFoundException e){
            ToastHelper.getInstance().showToast(context,"There is no email client installed.",false);
        }

    }

    /**
     * Presence is tested by asking for package info: NameNotFoundException means not installed and
     * its trace is printed.
     */
    private static boolean isPackageInstalled(String packagename, Context context){
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Serializes the JSON and wraps it in a RequestInfo whose key is that text and whose value is
     * its SHA-1 hex. The serialized RequestInfo goes to a new ApiClient under the custom_tkn
     * action at path, and callback is given to that client for the result.
     */
    private static void postJson(final ResultCallback callback, JsonObject jsonObject, int requestId, String path, String param) {
        String jsonString = new Gson().toJson(jsonObject);
        Log.d("json", "SERVICE_URL:: " + "http://203.0.113.10:8080/FirebaseAdmin/Token");
        String sha = sha1Hex(jsonString);
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.setKey(jsonString);
        requestInfo.setValue(sha);
        Log.d("json", "msdWithRequestObject:: " + requestInfo);
        ApiClient apiClient = new ApiClient();
        apiClient.setResultCallback(callback);
        String reqInfo = new Gson().toJson(requestInfo);
        apiClient.execute("custom_tkn", path, reqInfo);
    }

    /**
     * The body is header {call: custom_tkn, versionName} plus data {uid, db}. It is posted to the
     * server_path resource through postJson, and the outcome reaches the caller through callback.
     */
    public static void requestCustomToken(String appVersion,String uid,String db ,final ResultCallback callback) {
        JsonObject jsonObject = new JsonObject();

        JsonObject headerObject = new JsonObject();
        headerObject.addProperty("call", "custom_tkn");
        headerObject.addProperty("versionName", appVersion);
        jsonObject.add("header", headerObject);

        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("uid" , uid );
        dataObject.addProperty("db" , db );
        jsonObject.add("data", dataObject);

        postJson(callback, jsonObject, 7, LudoApp.getAppContext().getString(R.string.server_path), "");

    }


    /**
     * Returns the lowercase hex SHA-1 of the string's bytes, always 40 characters for the 20-byte
     * digest.
     */
    public static String sha1Hex(String secret) {
        MessageDigest sha1Digest = null;
        try {
            sha1Digest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // getBytes uses the platform default charset, so the digest depends on how the device
        // encodes non-ASCII text.
        byte[] bytes = secret.getBytes();
        sha1Digest.update(bytes, 0, bytes.length);
        byte[] sha1Bytes = sha1Digest.digest();

        StringBuilder sha1Builder = new StringBuilder("");
        for (byte b : sha1Bytes) {
            // Adding 0x100 and dropping the first digit zero-pads each byte: 0x0a becomes 0x10a,
            // then "10a", then "0a".
            sha1Builder.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        String CheckSum = sha1Builder.toString();
        Log.e("CHECK SUM", "CheckSum:: " + CheckSum);

        return sha1Builder.toString();
    }



    /**
     * Receives the finished sign-in task whether it succeeded or failed; the implementer inspects
     * it.
     */
    public interface TokenCallback{
        void onTokenSignIn(Task<AuthResult> task);
    }
    /**
     * Finds the FirebaseApp registered under chanelName, or creates it from api_key, app_id and
     * db_url in jsonObject. It then signs into that app's FirebaseAuth with the custem_token
     * value. The callback fires when the sign-in task completes, on success or failure. A missing
     * JSON key is logged and no callback happens.
     */
    public static void signInWithToken(Activity activity,JSONObject jsonObject, String chanelName,TokenCallback callback){

        try {
            FirebaseApp app = null;
            List<FirebaseApp> listOfApps = FirebaseApp.getApps(activity);
            for (FirebaseApp application : listOfApps) {
                Log.e(LudoMenu.TAG, "appName : " + application.getName());
                if (application.getName().equals(chanelName)) {


                     app = application;
                    break;
                }
            }

            // Apps are registered by name, so each channel gets its own Firebase instance. Options
            // are read only on first use, and later calls reuse the existing app even if
            // jsonObject differs.
            if (app == null) {

                FirebaseOptions.Builder  builder = new FirebaseOptions.Builder( )
                        .setApiKey(jsonObject.getString("api_key"))
                        .setApplicationId(jsonObject.getString("app_id"))
                        .setDatabaseUrl(jsonObject.getString("db_url"));

                FirebaseApp.initializeApp(activity, builder.build(), chanelName);

                app = FirebaseApp.getInstance(chanelName);
            }

            FirebaseAuth.getInstance(app)
                    .signInWithCustomToken(jsonObject.getString("custem_token"))
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {

                            if(callback != null){
                                callback.onTokenSignIn(task);
                            }

                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("error", e.toString());
        }

    }

    /**
     * Receives the channel app's auth and root database reference; no sign-in has been done on
     * them here.
     */
    public interface AuthDbCallback{
        void onAuthReady(FirebaseAuth auth, DatabaseReference reference);
    }
    /**
     * Performs the same find-or-create of the channel's FirebaseApp as signInWithToken, but no
     * sign-in. It hands the app's FirebaseAuth and root DatabaseReference to the callback
     * synchronously. A missing JSON key means the callback is never called.
     */
    public static void signInWithTokenAndDatabase(Activity activity, JSONObject jsonObject, String chanelName, AuthDbCallback callback){
        try {

            FirebaseApp app = null;
            List<FirebaseApp> listOfApps = FirebaseApp.getApps(activity);
            for (FirebaseApp application : listOfApps) {
                Log.e(LudoMenu.TAG, "appName : " + application.getName());
                if (application.getName().equals(chanelName)) {
                    app = application;
                    break;
                }
            }

            if (app == null) {

                FirebaseOptions.Builder  builder = new FirebaseOptions.Builder( )
                        .setApplicationId(jsonObject.getString("app_id"))
                        .setApiKey(jsonObject.getString("api_key"))
                        .setDatabaseUrl(jsonObject.getString("db_url"));

                FirebaseApp.initializeApp(activity, builder.build(), chanelName);

                app = FirebaseApp.getInstance(chanelName);
                // The log level is set right after creation because Firebase Database accepts it
                // only before the instance is first used; reused apps skip this.
                FirebaseDatabase.getInstance(app).setLogLevel(Logger.Level.DEBUG);
            }

            FirebaseAuth auth = FirebaseAuth.getInstance(app);
            DatabaseReference baseRef = FirebaseDatabase.getInstance(app).getReference();

            if(callback != null){

                callback.onAuthReady(auth,baseRef);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("error", e.toString());
        }

    }

    /**
     * Returns true when any saved rule differs from these values: spawn value 6, 4 tokens, both
     * second-spawn-parent options off, showSafeZone on, consecutive-roll cuts coin off,
     * consecutive-roll turn skip on, consecutive spawns token off, isTurnOnKill on, isTurnOnHome
     * on, and must-kill off. For example, a spawn value of 1 with everything else as listed gives
     * true.
     */
    public static boolean isTampered(Context context) {
        int spawnValue = GamePreferences.getInstance().getSpawnValue(context);
        int tokens = GamePreferences.getInstance().getTokenCount(context);
        boolean isSecondSpawnParent = GamePreferences.getInstance().useSecondSpawnParentForTurn(context);
        boolean isSecondSpawnParentForPlayers = GamePreferences.getInstance().useSecondSpawnParent(context);
        boolean isTurnOffSafeZone = GamePreferences.getInstance().showSafeZone(context);
        boolean isConsecutiveRollCutsCoin = GamePreferences.getInstance().isConsecutiveRollCutsCoin(context);
        boolean isConsecutiveRollSkipTurn = GamePreferences.getInstance().isConsecutiveRollTurnSkip(context);
        boolean isConsecutiveSpawnsToken = GamePreferences.getInstance().isConsecutiveSpawnsToken(context);
        boolean isTurnOffKill = GamePreferences.getInstance().isTurnOnKill(context);
        boolean isTurnOffHome = GamePreferences.getInstance().isTurnOnHome(context);
        boolean isMustKill = GamePreferences.getInstance().isMustKill(context);

        if ( spawnValue != 6 || tokens != 4 || isSecondSpawnParent
                || isSecondSpawnParentForPlayers || !isTurnOffSafeZone
                || isConsecutiveRollCutsCoin || !isConsecutiveRollSkipTurn
                || isConsecutiveSpawnsToken || !isTurnOffKill || !isTurnOffHome || isMustKill ){
            return true;
        }
        return false;
    }

    /**
     * Sends params unchanged, paired with its SHA-1 hex in a RequestInfo, to the logs action at
     * server_path. The response is only written to the debug log.
     */
    public static void logToServer(String params){
        ApiClient apiClient = new ApiClient();
        RawResultCallback callback = new RawResultCallback() {
            @Override
            public void onRawResult(String result) {
                Log.d(LudoMenu.TAG,"logging server response : " + result );
            }
        };
        apiClient.setRawCallback(callback);
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.setKey(params);
        requestInfo.setValue(sha1Hex(params));

        String reqInfo = new Gson().toJson(requestInfo);
        Log.d(LudoMenu.TAG, "sending data to logging server : " + params );
        apiClient.execute("logs", LudoApp.getAppContext().getString(R.string.server_path), reqInfo);
    }

    /**
     * Ten message codes, "1" to "10", in a new array on each call, so callers may modify it.
     */
    public static String[] getMessageCodes(){
        return new String[]{
                "1","2","3","4","5","6","7","8","9","10"

        };
    }

    /**
     * Emoji codes "11" then "22" to "28"; like getMessageCodes, this builds a fresh array per
     * call.
     */
    public static String[] getEmojiCodes(){
        return new String[]{
                "11",
                "22",
                "23",
                "24",
                "25",
                "26",
                "27",
                "28"

        };
    }

    /**
     * Reports a match id with header, device and data blocks; data carries instanceId, country and
     * match_id. Both result callbacks are empty, so the response is discarded.
     */
    public static void addToMatchList(Context context, String matchId){

        JsonObject topObject = new JsonObject();
        JsonObject headerObject = AppUtils.buildBaseRequest("addToMatchList");
        topObject.add("header", headerObject);
        JsonObject deviceObject = AppUtils.buildDeviceInfo();
        topObject.add("device", deviceObject);

        // Can be null; buildUserInfo then retries getCountryCode and sends an empty string as the
        // last resort.
        String countryCode = getCountryCode(context);
        JsonObject dataObject = AppUtils.buildUserInfo(countryCode);
        dataObject.addProperty("match_id",matchId);

        topObject.add("data", dataObject);

        ApiClient apiClient = new ApiClient();
        apiClient.setResultCallback(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {

            }

            @Override
            public void onFailure(String errorMessage) {

            }
        });

        String rObj = new Gson().toJson(topObject);
        apiClient.execute("addToMatchList", context.getString(R.string.server_path), rObj);
    }

    /**
     * Walks progressList in order and keeps the level of each entry whose xp threshold is at or
     * below xp, stopping at the first higher threshold, so the list must be in ascending xp order.
     * With thresholds 0, 100 and 250 for levels 1, 2 and 3, xp 180 gives 2. An xp below the first
     * threshold, or an empty list, gives 0.
     */
    public static int getLevelForXp(int xp, List<Progress> progressList){
        int l = 0;
        for(Progress progress : progressList){
            if(xp < progress.getXp()){
                break;
            }
            l = progress.getL();
        }
        return l;
    }

    /**
     * Joins one random adjective and one random noun with no separator, e.g. "Icy" and "Moon" give
     * "IcyMoon"; names can repeat across calls.
     */
    public static String randomNickname(){
        String[] randomNouns = {
                "Bun", "User", "Win", "Egg", "Nut",
                "Mom", "Moon", "Dime", "Heart", "Wonky",
                "Virus", "Buddy", "Boy", "Bae", "Boss",
                "Punk", "Mint", "Feel", "High", "Wave",
                "Lamp", "Wife", "Love", "Pizza", "Wagon",
                "Ghost", "Honey", "Shape", "Jelly", "Jewel",
                "Magic", "Devil", "Royal", "Pie", "Wing",
                "Poem", "Girl", "Beer", "Doll", "Bird",
                "Hook", "Wine", "Bone", "Chip", "Mind",
                "Tail", "Fizzy", "Kitty", "Actor", "Model",
                "Earth", "Woman", "Donut", "Brain"
        };
        String[] randomAdjectives = {
                "Red", "Icy", "Epic", "Fair", "Rosy", "Gray",
                "Cozy", "Pink", "Chic", "Soft", "Cute", "Puny",
                "White", "Young", "Fancy", "Grand", "Zesty",
                "Black", "Minty", "Raspy", "Shiny", "Vital",
                "Tangy", "Jolly", "Novel", "Witty", "Dingy",
                "Funny", "Proud", "Sassy", "Showy", "Swift",
                "Woozy", "Yummy", "Alive", "Crazy", "Elite",
                "Jazzy", "Lucky", "Mushy", "Teeny"
        };
        Random r = new Random();
        String adjective = randomAdjectives[r.nextInt(randomAdjectives.length)];
        String noun = randomNouns[r.nextInt(randomNouns.length)];
        return adjective + noun;
    }


    /**
     * Picks a uniformly random entry from AvatarNames; an empty array would make nextInt throw.
     */
    public static String randomAvatar(){
        String[] names = AvatarNames.getAvatarNames();
        Random random = new Random();
        return names[random.nextInt(names.length)];
    }


}
