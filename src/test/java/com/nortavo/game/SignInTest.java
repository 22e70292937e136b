/*
 * Checks account handling across app starts. A first start signs in anonymously and writes a
 * record under U/<uid> with provider "f", a name and an avatar, which a later start finds again. A
 * Facebook token, given from the profile dialog or present at start, links to that same uid and
 * switches the provider to "fb". Other checks cover a lost local copy being read back, a
 * signed-out online tap signing in again, and the numeric login status for every mix of Firebase
 * user, Facebook token and stored account.
 */
package com.nortavo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.game.cache.LogInUtil;
import com.nortavo.game.cache.TypefaceCache;
import com.nortavo.game.customViews.BetSelectionDialog;
import com.nortavo.others.model.Account;
import com.nortavo.queen.game.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * Native graphics give bitmaps real pixels, which the avatar checks need to compare shown colours
 * and images.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {

    @Before
    public void setUp() {
        Apps.reset();
    }

    /**
     * Reads the whole database record of the menu's current user as a map of short keys: p
     * provider, n name, a avatar.
     */
    private static Map<?, ?> user(LudoMenu menu) {
        return (Map<?, ?>) Apps.read("U/" + menu.getUid());
    }

    @Test
    public void firstStartSignsInAnonymouslyAndALaterStartFindsTheAccount() throws Exception {
        LudoMenu menu = Apps.start(null);
        Account saved = GamePreferences.getInstance().loadUserData();
        // The anonymous first start stores provider "f", and the name and avatar written remotely
        // match the local Account.
        assertEquals("f", user(menu).get("p"));
        assertEquals(saved.getN(), user(menu).get("n"));
        assertEquals(saved.getA(), user(menu).get("a"));
        TextView name = menu.findViewById(R.id.profileName);
        assertEquals(saved.getN(), name.getText().toString());
        assertEquals(Apps.avatar(menu, saved.getA()), Apps.shown((ImageView) menu.findViewById(R.id.profileAvatar)));
        assertNotSame(Typeface.DEFAULT, name.getTypeface());
        // The name view must use the cached Noto Sans typeface instance itself, not the default or
        // a freshly loaded copy.
        assertSame(TypefaceCache.getInstance().getTypeface("fonts/NotoSans-Regular.ttf"), name.getTypeface());

        // A second start reuses the same sign-in: same uid and same name, with the provider still
        // "f".
        LudoMenu later = Apps.start(null);
        assertEquals(menu.getUid(), later.getUid());
        assertEquals(saved.getN(), ((TextView) later.findViewById(R.id.profileName)).getText().toString());
        assertEquals("f", GamePreferences.getInstance().loadUserData().getP());
    }

    @Test
    public void facebookButtonInTheProfileLinksTheSameAccount() {
        LudoMenu menu = Apps.start(null);
        String uid = menu.getUid();
        menu.findViewById(R.id.profileHeader).performClick();
        Dialog profile = ShadowDialog.getLatestDialog();
        profile.findViewById(R.id.facebookLogin).performClick();
        // Idling lets the login work posted by the click finish; with no Facebook token yet, the
        // record keeps provider "f".
        Apps.idle(100);
        assertEquals("f", user(menu).get("p"));

        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-1", "4711"));
        // With token user id 4711 set, the same click links rather than creating an account: the
        // uid is kept, p becomes "fb", and a becomes "fb_" plus the id.
        profile.findViewById(R.id.facebookLogin).performClick();
        Apps.idle(100);
        assertEquals(uid, menu.getUid());
        assertEquals("fb", user(menu).get("p"));
        assertEquals("fb_4711", user(menu).get("a"));
        Account saved = GamePreferences.getInstance().loadUserData();
        assertEquals("fb", saved.getP());
        assertEquals(saved.getN(), GamePreferences.getInstance().getName(menu));
        assertEquals(saved.getN(), ((EditText) profile.findViewById(R.id.userNameEdit)).getText().toString());
        // Status 5 is the Facebook user with a token and a stored account, as traced in
        // loginStatusCodes.
        assertEquals(5, LogInUtil.getInstance().getLoginStatus(menu.getFirebaseUser()));
    }

    @Test
    public void aStartReadsBackALostAccountAndLinksAFacebookToken() {
        LudoMenu first = Apps.start(null);
        String name = GamePreferences.getInstance().loadUserData().getN();
        // Clearing the local account makes the next start rebuild it from the database record, so
        // the name comes back.
        GamePreferences.getInstance().saveUserData(first, null);
        Apps.start(null);
        assertEquals(name, GamePreferences.getInstance().loadUserData().getN());

        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-2", "99"));
        // A token present at start is linked during startup with no tap, giving avatar fb_99 on
        // the same uid.
        LudoMenu linked = Apps.start(null);
        assertEquals(first.getUid(), linked.getUid());
        assertEquals("fb_99", user(linked).get("a"));
        assertEquals(5, LogInUtil.getInstance().getLoginStatus(linked.getFirebaseUser()));
    }

    @Test
    public void loginStatusCodes() {
        LogInUtil login = LogInUtil.getInstance();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        AccessToken token = new AccessToken("fb-token-3", "7");
        // Codes traced in order: no user and no token gives 1; a token alone gives 7; an anonymous
        // user with a token still gives 7, and without one gives 6, or 4 once an Account is
        // stored.
        assertEquals(1, login.getLoginStatus(null));
        AccessToken.setCurrentAccessToken(token);
        assertEquals(7, login.getLoginStatus(null));
        FirebaseUser anonymous = auth.signInAnonymously().getResult().getUser();
        assertEquals(7, login.getLoginStatus(anonymous));
        AccessToken.setCurrentAccessToken(null);
        assertEquals(6, login.getLoginStatus(anonymous));
        GamePreferences.getInstance().saveUserData(null, new Account());
        assertEquals(4, login.getLoginStatus(anonymous));
        // A Facebook user with a stored account gives 2 without a token and 5 with one; clearing
        // the stored account with the token still set gives 3. A custom-token user with no token
        // gives -1.
        FirebaseUser facebook = auth.signInWithCredential(FacebookAuthProvider.getCredential("fb-token-3")).getResult().getUser();
        assertEquals(2, login.getLoginStatus(facebook));
        AccessToken.setCurrentAccessToken(token);
        assertEquals(5, login.getLoginStatus(facebook));
        GamePreferences.getInstance().saveUserData(null, null);
        assertEquals(3, login.getLoginStatus(facebook));
        AccessToken.setCurrentAccessToken(null);
        assertEquals(-1, login.getLoginStatus(auth.signInWithCustomToken("custom-1").getResult().getUser()));
    }

    @Test
    public void anOnlineTapWhileSignedOutSignsInAndGoesOnToTheFees() {
        LudoMenu menu = Apps.start(null);
        // Signing out leaves the menu open with no user, so the online tap has to sign in before
        // it can continue.
        FirebaseAuth.getInstance().signOut();
        Fragment home = menu.getSupportFragmentManager().findFragmentById(R.id.screenHolder);
        home.getView().findViewById(R.id.multiPlayer_mode).performClick();
        Apps.idle(300);
        assertNotNull(menu.getUid());
        // After signing in again, the tap goes on to the fee choice rather than stopping at login.
        assertTrue(ShadowDialog.getLatestDialog() instanceof BetSelectionDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aLaterStartShowsAStoredPictureAddressAndTakesARecordWithoutProvider() throws Exception {
        LudoMenu menu = Apps.start(null);
        File picture = File.createTempFile("avatar", ".png");
        // A 40×40 all-red PNG is written to a temporary file, and its file URI is stored as the
        // avatar; the next start must load that address and show red.
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FirebaseDatabase.getInstance().getReference("U/" + menu.getUid() + "/a").setValue(Uri.fromFile(picture).toString());
        LudoMenu later = Apps.start(null);
        assertEquals(Color.RED, Apps.shown((ImageView) later.findViewById(R.id.profileAvatar)));

        // A record without p is completed on the next start: "f" is written back both to the
        // database and to the local Account.
        FirebaseDatabase.getInstance().getReference("U/" + menu.getUid() + "/p").removeValue();
        Apps.start(null);
        assertEquals("f", user(menu).get("p"));
        assertEquals("f", GamePreferences.getInstance().loadUserData().getP());
    }
}
