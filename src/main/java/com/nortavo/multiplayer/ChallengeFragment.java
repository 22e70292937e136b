/*
 * Lets the player open a challenge lobby or join one by a typed room id, and hands either choice
 * to ScreenNavigator as a JSON string. Setup parses the fragment's "data" argument for the lobby
 * name, wires the four buttons to one shared listener and shows the main menu. Clicks pass through
 * clickListener to onButtonClick. From there the code either swaps to the join panel, or checks
 * the typed id and goes through joinRoom to sendJoinRequest, or goes through createRoom and
 * createPublicLobby to sendLobbyRequest. Both payloads re-read "bettingcoins" from the same
 * argument through getBettingCoins().
 */
package com.nortavo.multiplayer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.game.cache.ToastHelper;
import com.nortavo.others.model.BetRoom;
import com.nortavo.queen.game.R;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two panels, a main menu and a room-id entry form. Both the join and create paths end by opening
 * screen 2, tagged "multiPlayerScreen", with a JSON payload.
 */
public class ChallengeFragment extends Fragment {
    /**
     * True from view setup and onResume() until onSaveInstanceState(Bundle). Both request senders
     * do nothing while it is false.
     */
    private boolean resumed;
    /**
     * Read in the join branch of onButtonClick. showPanel(2) focuses it and raises the soft
     * keyboard for it.
     */
    private EditText roomIdInput;
    private RelativeLayout joinParent;
    private ConstraintLayout mainMenuParent;
    /**
     * Sent as "lobbyName" by sendLobbyRequest. It stays null if the "data" argument fails to
     * parse, and Android's JSONObject.put then leaves the key out of the payload.
     */
    private String lobbyName;
    private boolean challengeMode;

    public ChallengeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_room, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.resumed = true;

        try {
            // getArguments() must be non-null, since only JSONException is caught here. Missing
            // keys fall back to "lobby4" and false, and a malformed string leaves both fields at
            // their defaults, null and false.
            JSONObject data = new JSONObject(getArguments().getString("data"));
            lobbyName = data.optString("lobbyName","lobby4");
            challengeMode = data.optBoolean("challenge_mode",false);
        }catch (JSONException ex){
            ex.printStackTrace();
        }


        this.roomIdInput = view.findViewById(R.id.enterRoomId_challengeFragment);
        this.joinParent = view.findViewById(R.id.joinParent_challengeFragment);
        this.mainMenuParent = view.findViewById(R.id.mainMenuParent_challengeFragment);

        view.findViewById(R.id.joinRoom_challengeFragment).setOnClickListener(this.clickListener);
        view.findViewById(R.id.createRoom_challengeFragment).setOnClickListener(this.clickListener);
        view.findViewById(R.id.joinMenu_challengeFragment).setOnClickListener(this.clickListener);
        view.findViewById(R.id.help_friendsMode).setOnClickListener(this.clickListener);
        this.showPanel(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        this.resumed = false;
    }

    /**
     * Each case checks getContext() again even though clickListener already did, and the join case
     * also requires isAdded() before it uses the input method service.
     */
    private void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.help_friendsMode:
                if (this.getContext() != null) {
                    showHelp();
                }
                break;
            case R.id.createRoom_challengeFragment:
                if (this.getContext() != null) {
                    this.createRoom();
                }
                break;
            case R.id.joinMenu_challengeFragment:
                if (this.getContext() != null) {
                    this.showPanel(2);
                }
                break;
            case R.id.joinRoom_challengeFragment:
                // The keyboard is hidden before validation, so it closes on both the toast path
                // and the join path.
                if (this.getContext() != null && this.isAdded()) {
                    InputMethodManager manager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (manager != null) {
                        manager.hideSoftInputFromWindow(this.roomIdInput.getWindowToken(), 0);
                    }

                    // Trims first, then removes every "#", so a pasted "#12345678" becomes
                    // "12345678". Spaces inside the id are kept and count toward the length.
                    String roomID = this.roomIdInput.getText().toString().trim().replace("#", "");
                    // An empty result and a failed check show the same toast.
                    if (roomID != null && !roomID.isEmpty() ) {
                        if (!this.isValidRoomId(roomID)) {
                            ToastHelper.getInstance().showToastMessage("Please enter a valid room id",false);
                        } else {
                            this.joinRoom(roomID);
                        }
                    } else {
                        ToastHelper.getInstance().showToastMessage("Please enter a valid room id",false);
                    }
                }
        }

    }

    private void showHelp() {
    }

    /**
     * Accepts exactly 8 characters, each a digit, underscore or whitespace. "12345678" and
     * "1234_678" pass, "1234567" fails on length and "1234567a" fails on the pattern, and null
     * returns false.
     */
    public boolean isValidRoomId(String inRoomId) {
        if (inRoomId == null) {
            return false;
        } else {
            Pattern pattern = Pattern.compile("^[0-9_\\s]+$");
            return inRoomId.length() == 8 && pattern.matcher(inRoomId).matches();
        }
    }

    private void createRoom() {
        String roomID = GamePreferences.getInstance().getSavedRoom();
        GamePreferences.getInstance().getSavedRoomFee();
        if (roomID != null && roomID.isEmpty()) {
        }

        // Reached on every call, whatever getSavedRoom() returned.
        this.createPublicLobby();

    }

    private void joinRoom(String roomId) {
        this.sendJoinRequest(roomId);
    }

    private void sendJoinRequest(String roomId) {
        // Needs a context, attachment, visibility and the resumed flag; if any of these fails, the
        // click is dropped without a message.
        if (this.getContext() != null && this.isAdded() && this.isVisible() && resumed) {
            JSONObject object = new JSONObject();

            try {
                object.put("roomId", roomId);
                // challenge_mode is always true here, whatever the arguments held.
                // challenge_action 1 marks a join, where sendLobbyRequest sends 0 for a create.
                object.put("challenge_mode", true);
                object.put("challenge_action", 1);
                object.put("bettingcoins", getBettingCoins());

                // "multiPlayerScreen" is the same name GameOverFragment.goHome() looks for on the
                // back stack.
                ScreenNavigator.getInstance().showScreen(this.getActivity(), 2, true, "multiPlayerScreen", object.toString());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void createPublicLobby() {
        if (this.getContext() != null && this.isAdded() && this.isVisible() && resumed) {
            // Clears any saved room (null) and fee (-1) before requesting a new lobby. The lobby
            // name sent is the one parsed from the arguments.
            GamePreferences.getInstance().setSavedRoom(null);
            GamePreferences.getInstance().setSavedRoomFee(-1L);

            try {
                this.sendLobbyRequest(true, lobbyName);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void sendLobbyRequest(boolean isPublic, String lobbyName) {
        BetRoom betRoom = new BetRoom();
        // Unlike the other senders, this checks only isAdded() and resumed, not getContext() or isVisible().
        if (this.isAdded() && resumed) {
            JSONObject object = new JSONObject();

            try {
                object.put("lobbyName", lobbyName);
                // The BetRoom is default-constructed and Gson-serialised to text, so "betRoom"
                // holds a JSON string value rather than a nested JSON object.
                object.put("betRoom", new Gson().toJson(betRoom));
                object.put("betRoomId", 1);
                object.put("challenge_mode", true);
                object.put("challenge_action", 0);
                object.put("bettingcoins", getBettingCoins());

                ScreenNavigator.getInstance().showScreen(this.getActivity(), 2, true, "multiPlayerScreen", object.toString());


            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Only type 2 selects the join form; 1 and every other value show the main menu.
     */
    private void showPanel(int type) {
        // Both panels are hidden first, so exactly one is visible afterwards.
        this.joinParent.setVisibility(View.GONE);
        this.mainMenuParent.setVisibility(View.GONE);
        switch (type) {
            case 2:
                this.joinParent.setVisibility(View.VISIBLE);
                this.roomIdInput.setFocusable(true);
                this.roomIdInput.setFocusableInTouchMode(true);
                this.roomIdInput.requestFocus();
                // getContext() is not checked here, since the panel-2 path is only reached from
                // onButtonClick after its getContext() check.
                InputMethodManager manager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (manager != null) {
                    manager.showSoftInput(this.roomIdInput, InputMethodManager.SHOW_IMPLICIT);
                }
                break;
            default:
                this.mainMenuParent.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Re-parses the "data" argument on every call. It returns 0 when "bettingcoins" is missing or
     * the string is malformed, and for example {"bettingcoins":50} yields 50.
     */
    private int getBettingCoins(){
        String data = this.getArguments().getString("data");

        int bettingCoins =0;
        try {
            JSONObject object = new JSONObject(data);
            bettingCoins = object.optInt("bettingcoins", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bettingCoins;
    }

    /**
     * Shared by all four buttons. Clicks are forwarded only while getContext() is non-null and the
     * clicked view itself is VISIBLE.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ChallengeFragment.this.getContext() != null && v.getVisibility() == View.VISIBLE) {
                ChallengeFragment.this.onButtonClick(v);
            }
        }
    };
}
