/*
 * Keeps app settings, profile data, game rules and counters in one private SharedPreferences file,
 * reached through a lazily created shared instance. Each getter reads one key and returns a fixed
 * fallback when that key was never written. Each setter writes one key with apply(), so the next
 * read sees the value at once while the disk write happens later. Account, PlayerStats and
 * GameState objects are stored as Gson JSON strings and parsed back on load. Methods that take a
 * Context get their keys from string resources, so they need a Context that can resolve them.
 */
package com.nortavo.game.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.nortavo.game.LudoApp;
import com.nortavo.queen.game.R;

public class GamePreferences {

    /**
     * Shared by every getInstance() caller. clearInstance() sets it back to null.
     */
    private static GamePreferences instance;
    private final SharedPreferences prefs;

    /**
     * LudoApp.getAppContext() must already be available when the first getInstance() call arrives,
     * because the file is opened here.
     */
    private GamePreferences() {
        prefs = LudoApp.getAppContext().getSharedPreferences
                ("ludoqueenprefqueenqueen", Context.MODE_PRIVATE);
    }

    /**
     * Builds the instance on the first call and returns that same object on later calls.
     */
    public static GamePreferences getInstance() {
        if (null != instance) {
            return instance;
        } else {
            instance = new GamePreferences();
            return instance;
        }
    }


    //Sound
    public boolean isSoundOn() {
        // Sound defaults to on when the key was never written.
        return prefs.getBoolean("soundstate_pref", true);
    }

    public void setSoundOn(boolean soundOn) {
        prefs.edit().putBoolean("soundstate_pref", soundOn).apply();
    }

    //User
    public void saveUserData(Context context, com.nortavo.others.model.Account user) {
        final com.google.gson.Gson gson = new com.google.gson.Gson();
        // The whole Account is stored as one JSON string under user_data, replacing any earlier
        // copy.
        String jsonString = gson.toJson(user);
        prefs.edit().putString("user_data", jsonString).apply();
    }

    public com.nortavo.others.model.Account loadUserData() {
        final com.google.gson.Gson gson = new com.google.gson.Gson();
        final String json = prefs.getString("user_data", null);
        com.nortavo.others.model.Account user = null;
        if (null != json) {
            // Parsing runs only when a string was saved, so a fresh install returns null.
            user = gson.fromJson(json, com.nortavo.others.model.Account.class);
        }
        return user;
    }

    public void saveUserStats(com.nortavo.others.model.PlayerStats stats) {
        String jsonString = null;
        if (null != stats) {
            final com.google.gson.Gson gson = new com.google.gson.Gson();
            jsonString = gson.toJson(stats);
        }
        // When stats is null the key gets a null string, which the Editor treats as removing it,
        // so loadUserStats() then returns null.
        prefs.edit().putString("userStats", jsonString).apply();
    }

    public com.nortavo.others.model.PlayerStats loadUserStats() {
        final com.google.gson.Gson gson = new com.google.gson.Gson();
        final String json = prefs.getString("userStats", null);
        com.nortavo.others.model.PlayerStats stats = null;
        if (null != json) {
            stats = gson.fromJson(json, com.nortavo.others.model.PlayerStats.class);
        }
        return stats;
    }

    public void setDisableApp(boolean disableApp) {
        // The flag is stored with apply(), so isDisableApp() sees the new value on its next call.
        prefs.edit().putBoolean("DisableApp", disableApp).apply();
    }

    public boolean isDisableApp() {
        // Defaults to false, so the app counts as enabled until true is stored.
        return prefs.getBoolean("DisableApp", false);
    }

    public void setDisableShop(boolean disableShop) {
        prefs.edit().putBoolean("DisableShop", disableShop).apply();
    }

    //Force Save
    public boolean isForceSave() {
        // Defaults to true when the flag was never written.
        return prefs.getBoolean("preferences_doForceSave", true);
    }

    public void setForceSave(boolean forceSave) {
        prefs.edit().putBoolean("preferences_doForceSave", forceSave).apply();
    }

    //Save Config
    public void saveConfig(com.nortavo.others.model.GameState config) {
        String jsonString = null;
        if (null != config) {
            final com.google.gson.Gson gson = new com.google.gson.Gson();
            jsonString = gson.toJson(config);
        }
        // Null handling matches saveUserStats: a null config clears config_data, and loadConfig()
        // then returns null.
        prefs.edit().putString("config_data", jsonString).apply();
    }

    //Load Config
    public com.nortavo.others.model.GameState loadConfig() {
        com.nortavo.others.model.GameState config = null;
        final String json = prefs.getString("config_data", null);
        if (null != json) {
            final com.google.gson.Gson gson = new com.google.gson.Gson();
            config = gson.fromJson(json, com.nortavo.others.model.GameState.class);
        }
        return config;
    }

    //Config
    public long getConfigVersion() {
        // The literal 00 is zero, so a device that never stored a version reports 0.
        return prefs.getLong("currentConfigVersion", 00);
    }

    public void setConfigVersion(long version) {
        prefs.edit().putLong("currentConfigVersion", version).apply();
    }


    /**
     * Reads any string key and returns defPref when the key is absent.
     */
    public String getStringPref(String key, String defPref) {
        return prefs.getString(key, defPref);
    }


    public void setShow4POption(boolean show4POption) {
        prefs.edit().putBoolean("preferences_show_4P_option", show4POption).apply();
    }

    public boolean isShow4POption() {
        // Defaults to false when never written.
        return prefs.getBoolean("preferences_show_4P_option", false);
    }

    public void setAvailableServerIds(String availableServerIds) {
        // Trims before storing, so " 1,2 " is saved as "1,2". A null argument throws before
        // anything is written.
        prefs.edit().putString("preferences_available_server_ids", availableServerIds.trim()).apply();
    }

    public void setSavedRoom(String savedRoom) {
        prefs.edit().putString("preference_savedRoom", savedRoom).apply();
    }

    public String getSavedRoom() {
        // Returns null when no room was stored.
        return prefs.getString("preference_savedRoom",null);
    }

    public String getAvailableServerIds() {
        // Falls back to "1" when no ids were stored.
        return prefs.getString("preferences_available_server_ids", "1");
    }

    public String getAppInfo(String network) {
        // Each network has its own key: network "abc" reads preference_appInfo_abc. Returns null
        // when that key was never set.
        return prefs.getString("preference_appInfo_"+network,null);
    }

    public void setAppInfo(String network,String appInfo) {
        prefs.edit().putString("preference_appInfo_"+network, appInfo).apply();
    }

    public long getSavedRoomFee() {
        // Returns -1 when no fee has been saved.
        return prefs.getLong("preferences_saved_room_fee", -1);
    }

    public void setSavedRoomFee(long roomFee) {
        prefs.edit().putLong("preferences_saved_room_fee", roomFee).apply();
    }

    public boolean isSmartRobotMode() {
        // This flag and isTurnSkipTimer() both default to false when never written.
        return prefs.getBoolean("smartrobotmode", false);
    }


    public boolean isTurnSkipTimer() {
        return prefs.getBoolean("turnskiptimer", false);
    }

    public void incrementAppOpenCount() {
        // Reads the counter and then writes it back. The first call reads the default 0 and stores
        // 1; the next call stores 2.
        int current = getAppOpenCount();
        prefs.edit().putInt("pref_app_open_count", current + 1).apply();
    }

    public int getAppOpenCountWithContext(final Context context) {
        // Reads the same key as getAppOpenCount(); the Context is not used.
        return prefs.getInt("pref_app_open_count", 0);
    }
    public int getAppOpenCount() {
        return prefs.getInt("pref_app_open_count", 0);
    }

    public String getUserType(final Context context) {
        // The stored key is whatever text the resource holds. Returns null when no value is stored
        // under it.
        return prefs.getString(context.getString(R.string.preference_userType), null);
    }

    public String getUniqueId(final Context context) {
        return prefs.getString(context.getString(R.string.preference_uniqueId), null);
    }

    public String getCountryCode(final Context context) {
        return prefs.getString(context.getString(R.string.preference_countryCode), null);
    }

    public void setName(final Context context, final String name) {
        prefs.edit().putString(context.getString(R.string.preference_name), name).apply();
    }

    public String getDefaultName() {
        // getName() returns this when no name is saved.
        return "YourName";
    }

    public String getName(final Context context) {
        return prefs.getString(context.getString(R.string.preference_name), getDefaultName());
    }

    public void setAvatar(final Context context, final String avtar) {
        prefs.edit().putString(context.getString(R.string.preference_avtar), avtar).apply();
    }

    public String getAvatar(final Context context) {
        // Falls back to avtar8, one of the keys listed in AvatarNames.
        return prefs.getString(context.getString(R.string.preference_avtar), "avtar8");
    }

    public int getExitAdsFrequency(final Context context) {
        // Defaults to 1 when no frequency was stored.
        return prefs.getInt(context.getString(R.string.exitScreenAdsFrequency), 1);
    }


    public void setP2Name(Context context, String name) {
        prefs.edit().putString(context.getString(R.string.p2_name), name).apply();
    }

    public String getP2Name(Context context) {
        // When no name is stored, the fallback name also comes from a string resource.
        return prefs.getString(context.getString(R.string.p2_name), context.getString(R.string.defaultName_P2));
    }

    public void setP3Name(Context context, String name) {
        prefs.edit().putString(context.getString(R.string.p3_name), name).apply();
    }

    public String getP3Name(Context context) {
        return prefs.getString(context.getString(R.string.p3_name), context.getString(R.string.defaultName_P3));
    }

    public void setP4Name(Context context, String name) {
        prefs.edit().putString(context.getString(R.string.p4_name), name).apply();
    }

    public String getP4Name(Context context) {
        return prefs.getString(context.getString(R.string.p4_name), context.getString(R.string.defaultName_P4));
    }

    public String getPlayerId(Context context) {
        // Returns an empty string, not null, when no player id is stored.
        return prefs.getString(context.getString(R.string.preference_playerId), "");
    }

    public void setPlayerId(Context context, String playerId) {
        prefs.edit().putString(context.getString(R.string.preference_playerId), playerId).apply();
    }

    public void setPlayerIdRegistered(Context context, boolean registered) {
        prefs.edit().putBoolean(context.getString(R.string.preference_playerIdRegister), registered).apply();
    }

    public int getSpawnValue(Context context) {
        // Defaults to 6 when this rule value was never written.
        return prefs.getInt(context.getString(R.string.preference_spawnValue), 6);
    }

    public int getTokenCount(Context context) {
        // Defaults to 4 tokens when never written.
        return prefs.getInt(context.getString(R.string.preference_tokenCount), 4);
    }

    public boolean useSecondSpawnParentForTurn(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_useSecondSpawnParentForTurn), false);
    }


    public boolean useSecondSpawnParent(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_useSecondSpawnParent), false);
    }

    public boolean showSafeZone(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_showSafeZone), true);
    }

    public boolean isConsecutiveRollCutsCoin(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_consecutiveMainSpawnParentRollCutsCoin), false);
    }

    public boolean isConsecutiveRollTurnSkip(Context context) {
        // Of the three consecutive-roll flags, only this one defaults to true.
        return prefs.getBoolean(context.getString(R.string.preference_consecutiveMainSpawnParentRollTurnSkip), true);
    }

    public boolean isConsecutiveSpawnsToken(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_consecutiveSecondSpawnParentSpawnsToken), false);
    }

    public boolean isTurnOnKill(Context context) {
        // The extra turn after a kill and the extra turn after reaching home both default to true.
        // isMustKill defaults to false.
        return prefs.getBoolean(context.getString(R.string.preference_getTurnOnKill), true);
    }

    public boolean isTurnOnHome(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_getTurnOnHome), true);
    }

    public boolean isMustKill(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_mustKill), false);
    }

    public boolean isFirstTimeUser(Context context) {
        // Returns true until setFirstTimeUser(context, false) is stored.
        return prefs.getBoolean(context.getString(R.string.preference_firstTimeUser), true);
    }

    public void setFirstTimeUser(Context context, boolean firstTimeUser) {
        prefs.edit().putBoolean(context.getString(R.string.preference_firstTimeUser), firstTimeUser).apply();
    }

    public int getCompletedGames(Context context) {
        return prefs.getInt(context.getString(R.string.preference_completedGames), 0);
    }

    public void setCompletedGames(Context context, int gamePlayed) {
        prefs.edit().putInt(context.getString(R.string.preference_completedGames), gamePlayed).apply();
    }

    public void setHomeTokenCount(int noOfTokens) {
        // Uses a literal key, unlike the resource-keyed counters around it.
        prefs.edit().putInt("preference_hometokencount",noOfTokens).apply();
    }

    public int getAppSessions(Context context) {
        return prefs.getInt(context.getString(R.string.preference_appSessions), 0);
    }

    public void setAppSessions(Context context, int appSessions) {
        prefs.edit().putInt(context.getString(R.string.preference_appSessions), appSessions).apply();
    }

    public boolean hasLearnedTutorial(Context context) {
        return prefs.getBoolean(context.getString(R.string.preference_userLearnedTutorial), false);
    }

    public void setLearnedTutorial(Context context, boolean learnedTutorial) {
        prefs.edit().putBoolean(context.getString(R.string.preference_userLearnedTutorial), learnedTutorial).apply();
    }

    public boolean isReviewed(Context context) {
        // Defaults to false when never written.
        return prefs.getBoolean(context.getString(R.string.preference_reviewed), false);
    }

    public int getWinCount(Context context) {
        return prefs.getInt(context.getString(R.string.preference_winCount), 0);
    }

    public void setWinCount(Context context, int winCount) {
        prefs.edit().putInt(context.getString(R.string.preference_winCount), winCount).apply();
    }

    public void clearInstance() {
        // Drops only the cached object; stored values stay. The next getInstance() builds a new
        // instance over the same file.
        instance = null;
    }


    public int getReviewDialogLastShownAt(Context context) {
        // Returns 0 when nothing has been stored.
        return prefs.getInt(context.getString(R.string.preference_reviewDialogLastShownAt), 0);
    }

    public void setInitialKickStartTurnCount(int initialKickStartTurnCount) {
        prefs.edit().putInt("preference_initialKickStartTurnCount", initialKickStartTurnCount).apply();
    }
    public int getInitialKickStartTurnCount() {
        // Falls back to 5 when unset. The two settings below each fall back to 3.
        return prefs.getInt("preference_initialKickStartTurnCount", 5);
    }

    public void setTurnsToStuckPlayerKickStarter(int turnsToStuckPlayerKickStarter) {
        prefs.edit().putInt("preference_turnsToStuckPlayerKickStarter", turnsToStuckPlayerKickStarter).apply();
    }
    public int getTurnsToStuckPlayerKickStarter() {
        return prefs.getInt("preference_turnsToStuckPlayerKickStarter", 3);
    }

    public void setStuckPlayerKickStarterDuration(int stuckPlayerKickStarterDuration) {
        prefs.edit().putInt("preference_stuckPlayerKickStarterDuration", stuckPlayerKickStarterDuration).apply();
    }
    public int getStuckPlayerKickStarterDuration() {
        return prefs.getInt("preference_stuckPlayerKickStarterDuration", 3);
    }
    
    public void setReviewDialogLastShownAt(Context context, int reviewDialogLastShownAt) {
        prefs.edit().putInt(context.getString(R.string.preference_reviewDialogLastShownAt), reviewDialogLastShownAt).apply();
    }

    public void setFirstSixAchieved(boolean firstSixAchieved) {
        prefs.edit().putBoolean("achievement_first_six", firstSixAchieved).apply();
    }
    public boolean isFirstSixAchieved() {
        return prefs.getBoolean("achievement_first_six", false);
    }

    //Add and save Reward Points.
    public void addRewardPoints(long reward) {
        // Adds to the current total, which reads as 100 when nothing was stored. For example,
        // adding 50 on a fresh install stores 150.
        long previousReward = getRewardPoints();
        long newReward = previousReward + reward;
        prefs.edit().putLong("total_reward_point", newReward).apply();
    }

    //get Total Reward Points.
    public long getRewardPoints() {
        // A balance that was never written reads as 100.
        return prefs.getLong("total_reward_point", 100);
    }

    //Spend Reward Points.
    public void spendRewardPoints(int toDeduct) {
        // The int amount is widened to long before subtracting. For example, spending 30 from the
        // default 100 stores 70.
        long previousReward = getRewardPoints();
        previousReward = previousReward - toDeduct;
        prefs.edit().putLong("total_reward_point",previousReward).apply();
    }

}
