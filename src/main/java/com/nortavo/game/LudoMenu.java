/*
 * Hosts the app's screens and the shared services they reach through the static instance. On a
 * fresh start it shows the home screen through ScreenNavigator, then either the blocking dialog or
 * the daily bonus, a room invitation from the launch link and the popup task. The profile header
 * mirrors the name and avatar kept in GamePreferences, and edits made in ProfileDialog are written
 * back to preferences, the stored account and the database under U/uid. Sign-in runs in two steps:
 * fetchConfig stores the listener, then syncUser, linkFacebookWithAuth or loginAnonymously hands
 * it to LogInUtil, so fetchConfig must come first or those calls pass null or an earlier listener.
 * Coin rewards credit GamePreferences first and only then animate the header, and onDestroy stops
 * the dialog, ad, time-sync and sound singletons.
 */
package com.nortavo.game;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.greedygame.android.core.campaign.GreedygameManager;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.nortavo.game.ads.AdManager;
import com.nortavo.game.cache.DataListener;
import com.nortavo.game.cache.GameImages;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.game.cache.LogInUtil;
import com.nortavo.game.cache.Marker;
import com.nortavo.game.cache.SoundManager;
import com.nortavo.game.cache.ToastHelper;
import com.nortavo.game.customViews.ChallengeDialog;
import com.nortavo.game.customViews.DailyBonusDialog;
import com.nortavo.game.customViews.LoginBlockedDialog;
import com.nortavo.game.customViews.ProfileDialog;
import com.nortavo.game.notification.PopupTask;
import com.nortavo.game.dialog.DialogManager;
import com.nortavo.multiplayer.GameFragment;
import com.nortavo.multiplayer.GameOverFragment;
import com.nortavo.multiplayer.MultiplayerGameOverFragment;
import com.nortavo.multiplayer.HomeFragment;
import com.nortavo.multiplayer.MultiplayerFragment;
import com.nortavo.multiplayer.ScreenNavigator;
import com.nortavo.others.board2.ServerTimeSync;
import com.nortavo.others.model.Account;
import com.nortavo.others.model.GameState;
import com.nortavo.others.model.PlayerStats;
import com.nortavo.queen.game.R;
import com.telranix.game.SnakeGameFragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The launcher activity. It holds the screens in screenHolder (home first, off the back stack),
 * the profile header (name, avatar, coins) shown on the home screens, and the sign-in, analytics,
 * ads, billing and Play Games hooks the screens call. The back press goes to the current screen's
 * own handler.
 */
public class LudoMenu extends FragmentActivity {

    /**
     * Shared log tag; the multiplayer game-over screen logs under it as well.
     */
    public static final String TAG = "LudoMenu";
    public static int exitScreenCount = 0;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this activity, so a
     * newer activity created before the old one is destroyed keeps its reference.
     */
    public static LudoMenu instance;

    /** Set from remote config when the servers are down; this build has none, so it stays false. */
    public boolean multiplayerEnabled = false;

    /**
     * Created once in onCreate; the getters below hand these same objects to the screens.
     */
    private FirebaseAuth auth;
    private DatabaseReference database;
    private FirebaseAnalytics analytics;
    /**
     * Receives Facebook login results forwarded by onActivityResult; loginWithFallback registers
     * its callback against it.
     */
    private CallbackManager callbackManager;
    private DialogManager dialogManager;
    /** The listener the sign-in started after fetchConfig reports to. */
    private DataListener signInListener;
    private String referrer;

    /**
     * One product id serves both the ownership check in isPremium and the purchase flow.
     */
    private static final String REMOVE_ADS = "remove_ads";
    private static final String LEADERBOARD_LUDO = "leaderboard_ludo";
    private static final String LEADERBOARD_SNAKE = "leaderboard_snake";
    private static final String ACHIEVEMENT_FIRST_SIX = "achievement_first_six";
    /**
     * Request code for the Play Games screens; their results come back through onActivityResult.
     */
    private static final int RC_GAMES = 9001;
    private BillingClient billingClient;

    /**
     * Bound in onCreate; every header method assumes onCreate has run.
     */
    private View profileHeader;
    private TextView profileName, profileCoins;
    private ImageView profileAvatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.ludo_menu);
        auth = FirebaseAuth.getInstance();
        database = FirebaseDatabase.getInstance().getReference();
        analytics = FirebaseAnalytics.getInstance(this);
        callbackManager = CallbackManager.Factory.create();
        dialogManager = new DialogManager(this);
        // The purchase listener only logs the response code; ownership is read later through
        // isPremium.
        billingClient = BillingClient.newBuilder(this).setListener(new BillingClient.PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<String> purchases) {
                Log.d(TAG, "purchase result " + responseCode);
            }
        }).build();
        // Enabled here and released in onDestroy, so sound follows this activity's life.
        SoundManager.getInstance().enable();

        profileHeader = findViewById(R.id.profileHeader);
        profileName = findViewById(R.id.profileName);
        profileAvatar = findViewById(R.id.profileAvatar);
        profileCoins = findViewById(R.id.profileCoins);
        profileHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfileDialog();
            }
        });
        // Goes through updateProfile, so the stored name and avatar are written back unchanged
        // before being shown.
        updateProfile(GamePreferences.getInstance().getName(this), GamePreferences.getInstance().getAvatar(this));

        // Only on a fresh start: on recreation the fragment manager restores the screens, and the
        // bonus, invite and popup are not offered again.
        if (savedInstanceState == null) {
            // Home is shown before any dialog so the dialogs open over it.
            ScreenNavigator.getInstance().showScreen(this, 1, false, "home", null);
            // A disabled app gets only the blocking dialog; bonus, invite and popup are all
            // skipped.
            if (GamePreferences.getInstance().isDisableApp()) {
                showLoginBlocked();
            } else {
                showDailyBonus();
                showInvite(getIntent().getData());
                PopupTask popup = new PopupTask();
                popup.context = this;
                // Run with an empty argument array; the task takes its context from the field set
                // just above, so that assignment must stay before execute.
                popup.execute((Object[]) new String[0]);
            }
        }
    }

    /** The push service's DisableApp flag: the app only tells so and closes. */
    private void showLoginBlocked() {
        LoginBlockedDialog blocked = new LoginBlockedDialog(this, R.style.SlidingDialog);
        // Not cancelable, so back or an outside tap cannot close it; confirming is the only way
        // out and it finishes the activity.
        blocked.setCancelable(false);
        blocked.setListener(new LoginBlockedDialog.LoginBlockedListener() {
            @Override
            public void onConfirm() {
                finish();
            }
        });
        blocked.show();
    }

    /**
     * Once a calendar day the bonus (the config's db, 500 by default) is offered; on the first
     * start the dialog itself calls it the install bonus. Collecting credits it.
     */
    private void showDailyBonus() {
        // getPreferences keeps the day key in this activity's own preference file, apart from
        // GamePreferences.
        SharedPreferences days = getPreferences(MODE_PRIVATE);
        // A fixed pattern and Locale.ENGLISH give an eight-digit ASCII key whatever the device
        // locale, so keys from different starts compare equal.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
        // The same key means today's offer was already made; on the first run the stored value is
        // null and never matches.
        if (today.equals(days.getString("bonus_day", null))) return;
        // Saved before the dialog shows, so closing it without collecting still uses up today's
        // offer.
        days.edit().putString("bonus_day", today).apply();
        GameState config = GamePreferences.getInstance().loadConfig();
        DailyBonusDialog bonus = new DailyBonusDialog(this, R.style.FullDialogTheme);
        // With no stored config a fresh GameState supplies the default amount through getDb.
        bonus.setCoins((config == null ? new GameState() : config).getDb());
        bonus.setListener(new DailyBonusDialog.CoinsListener() {
            @Override
            public void onCoinsSelected(int coins) {
                // animateCoinReward both credits the amount and counts the header up.
                animateCoinReward(coins);
            }
        });
        bonus.show();
    }

    /**
     * An invite link (see shareInvite) opens the app on the invitation; accepting joins the room
     * as ChallengeFragment's join does.
     */
    private void showInvite(Uri link) {
        // Without a roomId there is nothing to join; a link without roomFee still opens the dialog
        // and passes null as the fee.
        if (link == null || link.getQueryParameter("roomId") == null) return;
        final ChallengeDialog invite = new ChallengeDialog(this, R.style.SlidingDialog);
        invite.setRoomId(link.getQueryParameter("roomId"));
        invite.setEntryFee(link.getQueryParameter("roomFee"));
        invite.setListener(new ChallengeDialog.ChallengeActionListener() {
            @Override
            public void onReject() {
                invite.dismiss();
            }

            @Override
            public void onAccept(String roomId, String entryFee) {
                invite.dismiss();
                try {
                    // Built as the multiplayer screen's argument string; bettingcoins carries the
                    // fee as the link's text, not as a number.
                    JSONObject join = new JSONObject().put("roomId", roomId).put("challenge_mode", true)
                            .put("challenge_action", 1).put("bettingcoins", entryFee);
                    // Uses the multiPlayerScreen tag that MultiplayerGameOverFragment.goToHome
                    // searches for on the back stack.
                    ScreenNavigator.getInstance().showScreen(LudoMenu.this, 2, true, "multiPlayerScreen", join.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCopy(String gameRoomId) {
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("roomId", gameRoomId));
                ToastHelper.getInstance().showToastMessage("Copied successfully on clip board.", false);
            }
        });
        invite.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the singletons the screens share: dialogs, ads, the server time sync and the sound
        // enabled in onCreate.
        dialogManager.release();
        AdManager.getInstance().destroy();
        ServerTimeSync.getInstance().stopServerTimeSync();
        SoundManager.getInstance().release();
        if (instance == this) instance = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, including the Play Games request code, is passed on to the Facebook
        // callback manager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each screen handles the back press its own way; screens without a handler go back one step.
     */
    @Override
    public void onBackPressed() {
        // The current screen is the fragment in screenHolder; the checks match exact types, so a
        // new screen class falls through to the default pop unless a branch is added for it.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.screenHolder);
        if (current instanceof HomeFragment) {
            ((HomeFragment) current).showInfoDialog();
        } else if (current instanceof GameFragment) {
            ((GameFragment) current).onExitRequested();
        } else if (current instanceof SnakeGameFragment) {
            ((SnakeGameFragment) current).showMenuDialog();
        } else if (current instanceof MultiplayerFragment) {
            ((MultiplayerFragment) current).onExitRequested();
        } else if (current instanceof GameOverFragment) {
            ((GameOverFragment) current).goHome();
        } else if (current instanceof MultiplayerGameOverFragment) {
            ((MultiplayerGameOverFragment) current).goToHome();
        } else {
            // Default behaviour: pops one back-stack entry, or finishes the activity when the
            // stack is empty.
            super.onBackPressed();
        }
    }

    // ---- profile header ----

    public void applyVisibility(int visibility) {
        // Toggles only the header; unlike setProfileVisibility it leaves the coin text as it was.
        profileHeader.setVisibility(visibility);
    }

    public void setProfileVisibility(int visibility) {
        profileHeader.setVisibility(visibility);
        // Refreshes the coin text from the stored points each time the header is shown, because
        // credits made elsewhere do not touch this view.
        showCoins(GamePreferences.getInstance().getRewardPoints());
    }

    /** The header and the ProfileDialog, which opens on the preferences, show the same profile. */
    public void updateProfile(String name, String avatar) {
        // Stored first, so the header and later readers of GamePreferences see the same profile.
        GamePreferences.getInstance().setName(this, name);
        GamePreferences.getInstance().setAvatar(this, avatar);
        profileName.setText(name);
        GameImages.loadAvatar(this, profileAvatar, avatar);
    }

    private void showCoins(long coins) {
        profileCoins.setText(String.valueOf(coins));
    }

    /**
     * Credits the coins and counts the header up to the new balance.
     */
    public void animateCoinReward(int coins) {
        // Example: 200 stored and 50 credited counts the header from 200 to 250 over one second.
        long before = GamePreferences.getInstance().getRewardPoints();
        // Credited before the animation starts, so the balance is kept even if the animation never
        // finishes.
        GamePreferences.getInstance().addRewardPoints(coins);
        SoundManager.getInstance().playCoinDrop(this);
        ValueAnimator counter = ValueAnimator.ofInt((int) before, (int) GamePreferences.getInstance().getRewardPoints());
        counter.setDuration(1000);
        counter.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the current animated value, so the last frame shows the new
                // balance.
                showCoins((Integer) animation.getAnimatedValue());
            }
        });
        counter.start();
    }

    private void showProfileDialog() {
        ProfileDialog dialog = new ProfileDialog(this, R.style.FullDialogTheme);
        // Gives the dialog this activity so it can call back into the menu.
        dialog.setMenu(this);
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface d) {
                // Reads back what the dialog stored in preferences rather than taking values from
                // the dialog.
                String name = GamePreferences.getInstance().getName(LudoMenu.this);
                String avatar = GamePreferences.getInstance().getAvatar(LudoMenu.this);
                updateProfile(name, avatar);
                // The picked profile is kept for the account too, so the next start shows it.
                Account account = GamePreferences.getInstance().loadUserData();
                // With no stored account or no signed-in user only the header changes.
                if (account == null || getUid() == null) return;
                // An empty name leaves the account's name as it was, while the avatar is always
                // copied.
                if (!name.isEmpty()) account.setN(name);
                account.setA(avatar);
                GamePreferences.getInstance().saveUserData(LudoMenu.this, account);
                // updateChildren merges the map into U/uid, so keys the map lacks stay untouched
                // in the database.
                database.child("U").child(getUid()).updateChildren(account.toMap());
            }
        });
        dialog.show();
    }

    public DialogManager getDialogManager() {
        return dialogManager;
    }

    // ---- sign-in and user data ----

    public FirebaseAuth getAuth() {
        return auth;
    }

    public DatabaseReference getDatabase() {
        return database;
    }

    public FirebaseUser getFirebaseUser() {
        return auth.getCurrentUser();
    }

    /**
     * The signed-in user's uid, or null. (Context already has an int getUserId.)
     */
    public String getUid() {
        FirebaseUser user = auth.getCurrentUser();
        return user == null ? null : user.getUid();
    }

    /**
     * There is no remote config in this build: the listener is kept, and the sign-in call that
     * follows reports to it.
     */
    public void fetchConfig(DataListener listener) {
        // A later call replaces the listener for every sign-in call that follows.
        signInListener = listener;
    }

    public void syncUser() {
        LogInUtil.getInstance().onAuthSuccess(this, database, auth.getCurrentUser(), signInListener);
    }

    public void linkFacebookWithAuth(AccessToken token) {
        LogInUtil.getInstance().signInWithCredentialOrRetry(this, auth, database,
                FacebookAuthProvider.getCredential(token.getToken()), signInListener);
    }

    public void loginAnonymously() {
        LogInUtil.getInstance().signInAnonymously(this, auth, database, signInListener);
    }

    /**
     * A signed-in user with a saved account: its record is read back from U/uid and stored again.
     */
    public void ensureSignedUpData(DataListener listener) {
        // With no signed-in user there is nothing to read, so the listener is told at once and its
        // caller can move on.
        if (auth.getCurrentUser() == null) {
            listener.onDone();
            return;
        }
        LogInUtil.getInstance().onAuthSuccess(this, database, auth.getCurrentUser(), listener);
    }

    /**
     * Facebook login; on success the token becomes a Firebase credential that is linked to the
     * current user, or signs in when the link is refused.
     */
    public void loginWithFallback(final DataListener listener) {
        // Only the public_profile permission is requested.
        LogInUtil.getInstance().facebookLogin(this, callbackManager, Arrays.asList("public_profile"), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                LogInUtil.getInstance().signInWithCredentialOrRetry(LudoMenu.this, auth, database,
                        FacebookAuthProvider.getCredential(result.getAccessToken().getToken()), listener);
            }

            @Override
            public void onCancel() {
                // Cancel and error both end in onDone, so the caller continues the same way as
                // after a finished sign-in.
                listener.onDone();
            }

            @Override
            public void onError(FacebookException error) {
                listener.onDone();
            }
        });
    }

    /**
     * Keeps the user's stats.
     */
    public void updateUserData(PlayerStats stats) {
        // Stored locally through GamePreferences only; nothing is written to the database here.
        GamePreferences.getInstance().saveUserStats(stats);
    }

    public void setReferrer(String matchKey) {
        referrer = matchKey;
    }

    // ---- sharing and analytics ----

    /**
     * Shares a room invitation with its code and fee, through WhatsApp or a chooser. Its link opens
     * this activity on the invitation (showInvite).
     */
    public void shareInvite(String title, String description, String image, HashMap<String, Object> data, String channel, Marker callback) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.putExtra(Intent.EXTRA_TEXT, title + "\n" + description + ": room " + data.get("roomId")
                + ", entry fee " + data.get("roomFee") + "\n" + new Uri.Builder().scheme(getPackageName()).authority("invite")
                .appendQueryParameter("roomId", String.valueOf(data.get("roomId")))
                .appendQueryParameter("roomFee", String.valueOf(data.get("roomFee"))).build()
                + "\nhttps://play.google.com/store/apps/details?id=" + getPackageName());
        // Only the exact channel string "WhatsApp" targets one app; every other channel opens the
        // system chooser.
        if ("WhatsApp".equals(channel)) {
            // Pins the intent to that package so no chooser appears.
            share.setPackage("com.whatsapp");
            startActivity(share);
        } else {
            startActivity(Intent.createChooser(share, title));
        }
    }

    public void setScreenName(String name) {
        // Logs the screen under the given name for this activity.
        analytics.setCurrentScreen(this, name, null);
    }

    public void logAnalyticsEvent(String name, Bundle params) {
        analytics.logEvent(name, params);
    }

    // ---- ad units (GreedyGame), billing and Play Games ----

    /**
     * The native unit shows the same ad image as the float units; a tap opens the ad.
     */
    public void setAdImage(final ImageView nativeUnit) {
        // A null unit id here, the same id the tap below opens.
        loadImageInto(nativeUnit, null);
        nativeUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFloatAd(null);
            }
        });
    }

    /**
     * Shows the unit's ad image, or hides the view while no ad is ready.
     */
    public void loadImageInto(ImageView view, String unitId) {
        String path = GreedygameManager.getInstance().getFloatUnitPath(unitId);
        // No file path means no ad image is ready; GONE also frees the space in the layout.
        if (path == null) {
            view.setVisibility(View.GONE);
        } else {
            // Decodes the ad image straight from the file at the given path.
            view.setImageBitmap(BitmapFactory.decodeFile(path));
            view.setVisibility(View.VISIBLE);
        }
    }

    /** A tap on a float unit opens its ad. */
    public void openFloatAd(String unitId) {
        // The tap is handed to GreedygameManager with the same unit id used for the image.
        GreedygameManager.getInstance().showUII(unitId);
    }

    /** The float-unit tap of the game screens: the same as openFloatAd. */
    public void onFloatUnitClick(String unitId) {
        openFloatAd(unitId);
    }

    public boolean isPremium() {
        return billingClient.queryPurchases().contains(REMOVE_ADS);
    }

    public void onPurchaseButtonClicked(View view) {
        billingClient.launchBillingFlow(this, REMOVE_ADS);
    }

    /** Bound to the achievement button. */
    public void showAchievements() {
        showGamesScreen(Games.getAchievementsClient(this).getAchievementsIntent());
    }

    /** Bound to the leaderboard button. */
    public void showLeaderboards() {
        showGamesScreen(Games.getLeaderboardsClient(this).getAllLeaderboardsIntent());
    }

    /**
     * Only success opens a screen; a failed task is ignored and nothing is shown.
     */
    private void showGamesScreen(Task<Intent> screen) {
        screen.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                // The screen's result returns under RC_GAMES through onActivityResult.
                startActivityForResult(intent, RC_GAMES);
            }
        });
    }

    public void submitBestScore(int score) {
        // Submits to the leaderboard id named by the constant above.
        Games.getLeaderboardsClient(this).submitScore(LEADERBOARD_LUDO, score);
    }

    public void submitSnakeScore(int score) {
        Games.getLeaderboardsClient(this).submitScore(LEADERBOARD_SNAKE, score);
    }

    public void unlockFirstSix() {
        Games.getAchievementsClient(this).unlock(ACHIEVEMENT_FIRST_SIX);
    }
}
