/*
 * Lets the user choose 2, 3 or 4 seats, with a colour and a name for each, and then starts a game
 * with those players. The opponent type arrives as JSON in the "data" argument. onViewCreated
 * binds the views and sends the count, play and colour controls to onSelectorClick and
 * onColorChecked. Choosing a count rebuilds the layout, and resetSelection seeds seat 1;
 * propagateColorChoice then gives the other visible seats colours rotated from the chosen one, and
 * the skipCheck flags stop those checks made by code from re-entering propagation. On play, typed
 * names are checked, Player objects are built and serialized with Gson, and the result goes to
 * ScreenNavigator along with an analytics event.
 */
package com.nortavo.multiplayer;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nortavo.game.LudoMenu;
import com.nortavo.game.ads.FloatTags;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.game.cache.TypefaceCache;
import com.nortavo.others.localmo.Player;
import com.nortavo.queen.game.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ColorSelectorFragment extends Fragment {

    private RadioGroup p1Group, p2Group, p3Group, p4Group;
    /**
     * One flag per seat: while true, that seat's next onColorChecked callback is swallowed instead
     * of propagated, because the change came from code. The flag must be raised before setChecked,
     * since the group's listener runs inside that call.
     */
    private boolean skipCheckP1 = false, skipCheckP2 = false, skipCheckP3 = false,
            skipCheckP4 = false;

    /**
     * Current colour of each seat. It is null after resetSelection until a check sets it, and a
     * build method returns no players while any visible seat's colour is null.
     */
    private Player.PlayerColor playerColorP1, playerColorP2, playerColorP3, playerColorP4;
    /**
     * Seat count whose layout is shown. It is 0 until onViewCreated calls selectPlayerCount;
     * onPlayAction and propagateColorChoice both branch on it.
     */
    private int selectedPlayerCount = 0;
    /**
     * Opponent type read from the arguments; seat 1 is always built as NORMAL, and seats 2 to 4
     * take this type.
     */
    private Player.PlayerType playerType;
    private RelativeLayout inactiveSelector2, inactiveSelector3, inactiveSelector4;
    private RelativeLayout activeSelector2, activeSelector3, activeSelector4;
    private LinearLayout p1Parent, p2Parent, p3Parent, p4Parent;
    private EditText inP1, inP2, inP3, inP4;
    /**
     * Names used when players are built. They are filled from preferences or string resources on a
     * fresh start, and typed input replaces them only when isValidName accepts it.
     */
    private String pName1, pName2, pName3, pName4;
    private ImageView nativeAdImageView,clickableAdUnitImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.color_selector_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String jsonVal;
        try {
            // The arguments must carry a "data" JSON string holding an integer "opponentType"
            // ordinal.
            jsonVal = getArguments().getString("data");
            Log.i("jsonVal", "" + jsonVal);
            JSONObject jsonObject = new JSONObject(jsonVal);

            // deserialize
            playerType = Player.getPlayerTypeViaOrdinal(jsonObject.getInt("opponentType"));

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Excep:" + e.getMessage(), Toast.LENGTH_LONG).show();
            // On a parse failure the method returns before any view is bound, so no listener is
            // set and the inflated layout does not respond.
            return;
        }

        inactiveSelector2 = view.findViewById(R.id.p2SelectorInactive);
        inactiveSelector3 = view.findViewById(R.id.p3SelectorInactive);
        inactiveSelector4 = view.findViewById(R.id.p4SelectorInactive);
        activeSelector2 = view.findViewById(R.id.p2SelectorActive);
        activeSelector3 = view.findViewById(R.id.p3SelectorActive);
        activeSelector4 = view.findViewById(R.id.p4SelectorActive);
        p1Parent = view.findViewById(R.id.p1SelectorParent);
        p2Parent = view.findViewById(R.id.p2SelectorParent);
        p3Parent = view.findViewById(R.id.p3SelectorParent);
        p4Parent = view.findViewById(R.id.p4SelectorParent);
        p1Group = view.findViewById(R.id.p1SelectorGroup);
        p2Group = view.findViewById(R.id.p2SelectorGroup);
        p3Group = view.findViewById(R.id.p3SelectorGroup);
        p4Group = view.findViewById(R.id.p4SelectorGroup);
        inP1 = view.findViewById(R.id.p1SelectorName);
        inP2 = view.findViewById(R.id.p2SelectorName);
        inP3 = view.findViewById(R.id.p3SelectorName);
        inP4 = view.findViewById(R.id.p4SelectorName);
        // Count and play taps go through onSelectorClick, which switches on the view id. The
        // getContext() check drops taps that arrive once the fragment is detached.
        view.findViewById(R.id.p2CountSelectorParent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getContext() != null) {
                    onSelectorClick(view);
                }
            }
        });
        view.findViewById(R.id.p3CountSelectorParent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getContext() != null) {
                    onSelectorClick(view);
                }
            }
        });
        view.findViewById(R.id.p4CountSelectorParent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getContext() != null) {
                    onSelectorClick(view);
                }
            }
        });
        view.findViewById(R.id.play_colorSelector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getContext() != null) {
                    onSelectorClick(view);
                }
            }
        });
        // Each seat's group reports every change to onColorChecked, including the -1 that
        // clearCheck reports.
        p1Group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (getContext() != null) {
                    onColorChecked(group, checkedId);
                }
            }
        });
        p2Group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (getContext() != null) {
                    onColorChecked(group, checkedId);
                }
            }
        });
        p3Group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (getContext() != null) {
                    onColorChecked(group, checkedId);
                }
            }
        });
        p4Group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (getContext() != null) {
                    onColorChecked(group, checkedId);
                }
            }
        });

        // With selectedPlayerCount still 0 this takes the default branch, and since 0 differs from
        // 2 it shows the two-seat layout; that also seeds the colours through resetSelection.
        selectPlayerCount(selectedPlayerCount);

        TextView playerTypeLabel = view.findViewById(R.id.title_ColorSelector);
        if (playerType.equals(Player.PlayerType.AI)) {
            playerTypeLabel.setText(R.string.choseColorTitle_1);
        } else {
            playerTypeLabel.setText(R.string.choseColorTitle_2);
        }

        // Names are read only when there is no saved state; otherwise the pName fields keep
        // whatever this instance already holds.
        if (savedInstanceState == null) {
            // if we are opening it for the first time,
            // get the names from shared preferences
            String name = GamePreferences.getInstance().getName(getContext());
            if (name.isEmpty()) {
                // if the name is empty, just set it to default
                name = getString(R.string.defaultName_P1);
            }
            pName1 = name;

            // AI opponents get fixed robot names from resources, while human ones get the names
            // that the build methods saved after the last game.
            if (playerType.equals(Player.PlayerType.AI)) {
                pName2 = getString(R.string.robo_1);
            } else {
                pName2 = GamePreferences.getInstance().getP2Name(getContext());
            }

            if (playerType.equals(Player.PlayerType.AI)) {
                pName3 = getString(R.string.robo_2);
            } else {
                pName3 = GamePreferences.getInstance().getP3Name(getContext());
            }

            if (playerType.equals(Player.PlayerType.AI)) {
                pName4 = getString(R.string.robo_3);
            } else {
                pName4 = GamePreferences.getInstance().getP4Name(getContext());
            }

        }

        // The font is taken from the shared cache; only on a miss is it created from assets and
        // stored, so later screens reuse one Typeface.
        Typeface typeface = TypefaceCache.getInstance().
                getTypeface("fonts/NotoSans-Regular.ttf");
        if (typeface == null) {
            typeface = Typeface.
                    createFromAsset(getResources().
                            getAssets(), "fonts/NotoSans-Regular.ttf");
            TypefaceCache.getInstance().putTypeface("fonts/NotoSans-Regular.ttf", typeface);
        }
        inP1.setTypeface(typeface);
        inP2.setTypeface(typeface);
        inP3.setTypeface(typeface);
        inP4.setTypeface(typeface);
        inP1.setText(pName1);
        inP2.setText(pName2);
        inP3.setText(pName3);
        inP4.setText(pName4);
        // The host activity must be a LudoMenu, since these calls cast getActivity() to it. The
        // clickable unit opens, and has an image loaded for, the same slot tag.
        nativeAdImageView = view.findViewById(R.id.nativeNClickableUnit);
        clickableAdUnitImageView = view.findViewById(R.id.floatClickableUnit);
        clickableAdUnitImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LudoMenu) getActivity()).openFloatAd(FloatTags.floatSlot3333);
            }
        });

        ((LudoMenu) getActivity()).setAdImage(nativeAdImageView);
        ((LudoMenu) getActivity()).loadImageInto(clickableAdUnitImageView,FloatTags.floatSlot3333);
    }

    /**
     * Maps the three count views to 2, 3 or 4 seats and the play view to onPlayAction; any other
     * id does nothing.
     */
    private void onSelectorClick(View view) {
        switch (view.getId()) {
            case R.id.p2CountSelectorParent:
                selectPlayerCount(2);
                break;
            case R.id.p3CountSelectorParent:
                selectPlayerCount(3);
                break;
            case R.id.p4CountSelectorParent:
                selectPlayerCount(4);
                break;
            case R.id.play_colorSelector:
                onPlayAction();
                break;
        }
    }

    /**
     * Rebuilds the layout only when the count changes, so tapping the count already shown keeps
     * the current colours. Any value other than 3 or 4 means two seats.
     */
    private void selectPlayerCount(int playerCount) {
        switch (playerCount) {
            case 3:
                if (selectedPlayerCount != 3) {
                    showThreePlayerLayout();
                }
                break;
            case 4:
                if (selectedPlayerCount != 4) {
                    showFourPlayerLayout();
                }
                break;
            default:
                // any other count falls back to the two player layout
                if (selectedPlayerCount != 2) {
                    showTwoPlayerLayout();
                }
                break;
        }
    }

    /**
     * The three show methods follow one pattern for n seats: count n's active view is shown and
     * its inactive view is gone, the other counts get the reverse, and seat rows 1 to n are
     * visible. resetSelection runs after the rows are shown, and only the visible groups are
     * resized.
     */
    private void showFourPlayerLayout() {
        inactiveSelector2.setVisibility(View.VISIBLE);
        activeSelector2.setVisibility(View.GONE);
        inactiveSelector3.setVisibility(View.VISIBLE);
        activeSelector3.setVisibility(View.GONE);
        inactiveSelector4.setVisibility(View.GONE);
        activeSelector4.setVisibility(View.VISIBLE);

        p1Parent.setVisibility(View.VISIBLE);
        p2Parent.setVisibility(View.VISIBLE);
        p3Parent.setVisibility(View.VISIBLE);
        p4Parent.setVisibility(View.VISIBLE);

        // Clearing and reseeding here is what gives all four visible seats their starting colours.
        resetSelection(4);

        adjustRadioButtonHeights(p1Group);
        adjustRadioButtonHeights(p2Group);
        adjustRadioButtonHeights(p3Group);
        adjustRadioButtonHeights(p4Group);
    }

    /**
     * Same steps as the four-seat layout with row 4 hidden; group 4 is still cleared by
     * resetSelection but is not resized.
     */
    private void showThreePlayerLayout() {
        inactiveSelector2.setVisibility(View.VISIBLE);
        activeSelector2.setVisibility(View.GONE);
        inactiveSelector3.setVisibility(View.GONE);
        activeSelector3.setVisibility(View.VISIBLE);
        inactiveSelector4.setVisibility(View.VISIBLE);
        activeSelector4.setVisibility(View.GONE);

        p1Parent.setVisibility(View.VISIBLE);
        p2Parent.setVisibility(View.VISIBLE);
        p3Parent.setVisibility(View.VISIBLE);
        p4Parent.setVisibility(View.GONE);

        resetSelection(3);

        adjustRadioButtonHeights(p1Group);
        adjustRadioButtonHeights(p2Group);
        adjustRadioButtonHeights(p3Group);
    }

    /**
     * Rows 3 and 4 are hidden. This is also the first layout shown and the fallback for counts
     * other than 3 or 4.
     */
    private void showTwoPlayerLayout() {
        inactiveSelector2.setVisibility(View.GONE);
        activeSelector2.setVisibility(View.VISIBLE);
        inactiveSelector3.setVisibility(View.VISIBLE);
        activeSelector3.setVisibility(View.GONE);
        inactiveSelector4.setVisibility(View.VISIBLE);
        activeSelector4.setVisibility(View.GONE);

        p1Parent.setVisibility(View.VISIBLE);
        p2Parent.setVisibility(View.VISIBLE);
        p3Parent.setVisibility(View.GONE);
        p4Parent.setVisibility(View.GONE);

        resetSelection(2);

        adjustRadioButtonHeights(p1Group);
        adjustRadioButtonHeights(p2Group);
    }

    /**
     * Clears every seat and seeds seat 1. All flags go up first because clearCheck reports a
     * change (id -1) to each group's listener, which uses up that flag. With p1's flag spent,
     * checking p1's first button then reaches propagateColorChoice and colours the other visible
     * seats.
     */
    private void resetSelection(int playerCount) {
        skipCheckP1 = true;
        skipCheckP2 = true;
        skipCheckP3 = true;
        skipCheckP4 = true;
        playerColorP1 = null;
        playerColorP2 = null;
        playerColorP3 = null;
        playerColorP4 = null;
        p1Group.clearCheck();
        p2Group.clearCheck();
        p3Group.clearCheck();
        p4Group.clearCheck();
        // The count is stored before seat 1 is checked because propagateColorChoice branches on
        // it.
        selectedPlayerCount = playerCount;
        ((RadioButton) p1Group.getChildAt(0)).setChecked(true);
    }

    /**
     * Makes each button in the group square. The work is posted so that it runs after layout, when
     * getWidth() returns the measured width instead of 0.
     */
    private void adjustRadioButtonHeights(final RadioGroup group) {
        group.post(new Runnable() {
            @Override
            public void run() {
                int N = group.getChildCount();
                for (int i = 0; i < N; i++) {
                    View child = group.getChildAt(i);
                    RadioGroup.LayoutParams params =
                            (RadioGroup.LayoutParams) child.getLayoutParams();
                    // Height is copied from width; setLayoutParams is what makes the new height
                    // take effect.
                    params.height = child.getWidth();
                    child.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * Maps a radio button id to its colour; button cN gives the same colour in all four seats. Any
     * other id, including the -1 that clearCheck reports, gives null.
     */
    private Player.PlayerColor colorForButtonId(int id) {
        Player.PlayerColor color = null;
        switch (id) {
            case R.id.c1_p1:
                color = Player.PlayerColor.BLUE;
                break;
            case R.id.c2_p1:
                color = Player.PlayerColor.RED;
                break;
            case R.id.c3_p1:
                color = Player.PlayerColor.GREEN;
                break;
            case R.id.c4_p1:
                color = Player.PlayerColor.YELLOW;
                break;
            case R.id.c1_p2:
                color = Player.PlayerColor.BLUE;
                break;
            case R.id.c2_p2:
                color = Player.PlayerColor.RED;
                break;
            case R.id.c3_p2:
                color = Player.PlayerColor.GREEN;
                break;
            case R.id.c4_p2:
                color = Player.PlayerColor.YELLOW;
                break;
            case R.id.c1_p3:
                color = Player.PlayerColor.BLUE;
                break;
            case R.id.c2_p3:
                color = Player.PlayerColor.RED;
                break;
            case R.id.c3_p3:
                color = Player.PlayerColor.GREEN;
                break;
            case R.id.c4_p3:
                color = Player.PlayerColor.YELLOW;
                break;
            case R.id.c1_p4:
                color = Player.PlayerColor.BLUE;
                break;
            case R.id.c2_p4:
                color = Player.PlayerColor.RED;
                break;
            case R.id.c3_p4:
                color = Player.PlayerColor.GREEN;
                break;
            case R.id.c4_p4:
                color = Player.PlayerColor.YELLOW;
                break;
        }

        return color;
    }

    /**
     * Routes a change to the seat whose group fired. A raised skip flag means the change came from
     * code, so the flag is lowered and nothing else happens. Otherwise the seat's colour is stored
     * and propagated.
     */
    private void onColorChecked(RadioGroup group, int checkedId) {
        switch (group.getId()) {
            case R.id.p1SelectorGroup:
                if (skipCheckP1) {
                    skipCheckP1 = false;
                    return;
                }
                // A null colour from a cleared group is stored here but stops at the first check
                // in propagateColorChoice.
                playerColorP1 = colorForButtonId(checkedId);
                propagateColorChoice(playerColorP1, 1);
                break;
            case R.id.p2SelectorGroup:
                if (skipCheckP2) {
                    skipCheckP2 = false;
                    return;
                }
                playerColorP2 = colorForButtonId(checkedId);
                propagateColorChoice(playerColorP2, 2);
                break;
            case R.id.p3SelectorGroup:
                if (skipCheckP3) {
                    skipCheckP3 = false;
                    return;
                }
                playerColorP3 = colorForButtonId(checkedId);
                propagateColorChoice(playerColorP3, 3);
                break;
            case R.id.p4SelectorGroup:
                if (skipCheckP4) {
                    skipCheckP4 = false;
                    return;
                }
                playerColorP4 = colorForButtonId(checkedId);
                propagateColorChoice(playerColorP4, 4);
                break;
        }
    }

    /**
     * Given one seat's new colour, sets the colours and checked buttons of the other visible
     * seats. Each derived colour is the previous colour's ordinal stepped by nextColorIndex and
     * turned into a colour by indexToColor; colorToIndex then gives its button position. For
     * example, an ordinal of 3 steps to 0, indexToColor gives RED, and RED's button is child 1.
     */
    private void propagateColorChoice(Player.PlayerColor playerColor, int playerNum) {
        // A null colour comes from a cleared group and leaves the other seats untouched.
        if (playerColor == null) {
            return;
        }

        // player who selected the color, player to the right,
        // will select the next color, player to the right of the
        // player to the right, will select the color next to the
        // next one.
        // In case of 3 players, select the color next to player to the right.
        // or select the color 2 places to the right in case of 2 players.

        if (selectedPlayerCount == 2) {
            // in case of 2 players, the second player
            // is always the player after 2 other colors.
            if (playerNum == 1) {
                // With two seats, the other seat's colour is two steps round, and its flag is
                // raised so that the check below does not propagate back to this seat.
                playerColorP2 = indexToColor(nextColorIndex(nextColorIndex(
                        playerColor.ordinal())));
                skipCheckP2 = true;
                ((RadioButton) p2Group.getChildAt(colorToIndex(playerColorP2))).setChecked(true);
            } else {
                playerColorP1 = indexToColor(nextColorIndex(nextColorIndex(
                        playerColor.ordinal())));
                skipCheckP1 = true;
                ((RadioButton) p1Group.getChildAt(colorToIndex(playerColorP1))).setChecked(true);
            }
        } else if (selectedPlayerCount == 3) {
            // With three seats a seat can keep its colour; its button is then already checked and
            // raises no callback, so the flag goes up only for a button that will change.
            if (playerNum == 1) {
                // Seat 1 picked: seat 2 takes the next step round, and seat 3 the step after seat
                // 2's.
                playerColorP2 = indexToColor(nextColorIndex(playerColor.ordinal()));
                skipCheckP2 = !((RadioButton) p2Group.getChildAt(colorToIndex(playerColorP2))).isChecked();
                ((RadioButton) p2Group.getChildAt(colorToIndex(playerColorP2))).setChecked(true);
                playerColorP3 = indexToColor(nextColorIndex(playerColorP2.ordinal()));
                skipCheckP3 = !((RadioButton) p3Group.getChildAt(colorToIndex(playerColorP3))).isChecked();
                ((RadioButton) p3Group.getChildAt(colorToIndex(playerColorP3))).setChecked(true);
            } else if (playerNum == 2) {
                // Seat 2 picked: seat 3 follows it, then seat 1, each one step further round.
                playerColorP3 = indexToColor(nextColorIndex(playerColor.ordinal()));
                skipCheckP3 = !((RadioButton) p3Group.getChildAt(colorToIndex(playerColorP3))).isChecked();
                ((RadioButton) p3Group.getChildAt(colorToIndex(playerColorP3))).setChecked(true);
                playerColorP1 = indexToColor(nextColorIndex(playerColorP3.ordinal()));
                skipCheckP1 = !((RadioButton) p1Group.getChildAt(colorToIndex(playerColorP1))).isChecked();
                ((RadioButton) p1Group.getChildAt(colorToIndex(playerColorP1))).setChecked(true);
            } else if (playerNum == 3) {
                // Seat 3 picked: seat 1 follows it, then seat 2.
                playerColorP1 = indexToColor(nextColorIndex(playerColor.ordinal()));
                skipCheckP1 = !((RadioButton) p1Group.getChildAt(colorToIndex(playerColorP1))).isChecked();
                ((RadioButton) p1Group.getChildAt(colorToIndex(playerColorP1))).setChecked(true);
                playerColorP2 = indexToColor(nextColorIndex(playerColorP1.ordinal()));
                skipCheckP2 = !((RadioButton) p2Group.getChildAt(colorToIndex(playerColorP2))).isChecked();
                ((RadioButton) p2Group.getChildAt(colorToIndex(playerColorP2))).setChecked(true);
            }
        } else if (selectedPlayerCount == 4) {
            // With four seats, the other three follow the picked seat in turn order, each one step
            // further round than the last, and every target button gets its flag raised before it
            // is checked.
            if (playerNum == 1) {
                playerColorP2 = indexToColor(nextColorIndex(playerColor.ordinal()));
                skipCheckP2 = true;
                ((RadioButton) p2Group.getChildAt(colorToIndex(playerColorP2))).setChecked(true);
                playerColorP3 = indexToColor(nextColorIndex(playerColorP2.ordinal()));
                skipCheckP3 = true;
                ((RadioButton) p3Group.getChildAt(colorToIndex(playerColorP3))).setChecked(true);
                playerColorP4 = indexToColor(nextColorIndex(playerColorP3.ordinal()));
                skipCheckP4 = true;
                ((RadioButton) p4Group.getChildAt(colorToIndex(playerColorP4))).setChecked(true);
            } else if (playerNum == 2) {
                playerColorP3 = indexToColor(nextColorIndex(playerColor.ordinal()));
                skipCheckP3 = true;
                ((RadioButton) p3Group.getChildAt(colorToIndex(playerColorP3))).setChecked(true);
                playerColorP4 = indexToColor(nextColorIndex(playerColorP3.ordinal()));
                skipCheckP4 = true;
                ((RadioButton) p4Group.getChildAt(colorToIndex(playerColorP4))).setChecked(true);
                // Seat 1 comes after seat 4, so the rotation wraps back to it.
                playerColorP1 = indexToColor(nextColorIndex(playerColorP4.ordinal()));
                skipCheckP1 = true;
                ((RadioButton) p1Group.getChildAt(colorToIndex(playerColorP1))).setChecked(true);
            } else if (playerNum == 3) {
                playerColorP4 = indexToColor(nextColorIndex(playerColor.ordinal()));
                skipCheckP4 = true;
                ((RadioButton) p4Group.getChildAt(colorToIndex(playerColorP4))).setChecked(true);
                playerColorP1 = indexToColor(nextColorIndex(playerColorP4.ordinal()));
                skipCheckP1 = true;
                ((RadioButton) p1Group.getChildAt(colorToIndex(playerColorP1))).setChecked(true);
                playerColorP2 = indexToColor(nextColorIndex(playerColorP1.ordinal()));
                skipCheckP2 = true;
                ((RadioButton) p2Group.getChildAt(colorToIndex(playerColorP2))).setChecked(true);
            } else if (playerNum == 4) {
                playerColorP1 = indexToColor(nextColorIndex(playerColor.ordinal()));
                skipCheckP1 = true;
                ((RadioButton) p1Group.getChildAt(colorToIndex(playerColorP1))).setChecked(true);
                playerColorP2 = indexToColor(nextColorIndex(playerColorP1.ordinal()));
                skipCheckP2 = true;
                ((RadioButton) p2Group.getChildAt(colorToIndex(playerColorP2))).setChecked(true);
                playerColorP3 = indexToColor(nextColorIndex(playerColorP2.ordinal()));
                skipCheckP3 = true;
                ((RadioButton) p3Group.getChildAt(colorToIndex(playerColorP3))).setChecked(true);
            }
        }
    }

    /**
     * Position of a colour's button within its group: BLUE is child 0 and YELLOW is child 3. A
     * colour outside these four gives 0.
     */
    private int colorToIndex(Player.PlayerColor color) {
        int index = 0;
        switch (color) {
            case BLUE:
                index = 0;
                break;
            case RED:
                index = 1;
                break;
            case GREEN:
                index = 2;
                break;
            case YELLOW:
                index = 3;
                break;
        }
        return index;
    }

    /**
     * Steps an index one place round the four colours: 1 gives 2, and 3 wraps to 0.
     */
    private int nextColorIndex(int color) {
        int newVal = color + 1;
        if (newVal > 3) {
            newVal = 0;
        }
        return newVal;
    }

    /**
     * Turns a stepped index into a colour. An index outside 0 to 3 also gives RED, so every call
     * returns a colour.
     */
    private Player.PlayerColor indexToColor(int index) {
        Player.PlayerColor color;
        switch (index) {
            case 0:
                color = Player.PlayerColor.RED;
                break;
            case 1:
                color = Player.PlayerColor.GREEN;
                break;
            case 2:
                color = Player.PlayerColor.YELLOW;
                break;
            case 3:
                color = Player.PlayerColor.BLUE;
                break;
            default:
                color = Player.PlayerColor.RED;
                break;
        }

        return color;
    }

    /**
     * Starts the game for the count shown. Nothing happens when the count is not 2 to 4, or when
     * the builder returns an empty array because some visible seat has no colour.
     */
    private void onPlayAction() {
        Player players[] = null;
        switch (selectedPlayerCount) {
            case 2:
                players = buildTwoPlayers();
                break;
            case 3:
                players = buildThreePlayers();
                break;
            case 4:
                players = buildFourPlayers();
                break;
        }

        if (players != null && players.length > 0) {
            JSONObject jsonObject = new JSONObject();
            try {
                Gson gson = new Gson();
                // The players array is stored under "players" as a Gson JSON string, so the
                // receiver gets a string value rather than a nested array.
                jsonObject.put("players", gson.toJson(players));
                jsonObject.put("isTutorial", false);
                // The analytics event is sent before navigating, with the seat count as the item
                // id.
                sendSelectContentEvent(players.length);
                ScreenNavigator.getInstance().showScreen(getActivity(),
                        5,true,"game", jsonObject.toString());
                Log.i("jsonVal", "onPlayAction: " + jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs a select_content event through the host activity, with the count stored as a float
     * under item_id.
     */
    private void sendSelectContentEvent(int numPlayers) {
        Bundle params = new Bundle();
        params.putString("content_type", getContentType());
        params.putFloat("item_id", numPlayers);
        ((LudoMenu) getActivity()).logAnalyticsEvent("select_content", params);
    }

    /**
     * Gives "0" for AI opponents and "1" for any other type.
     */
    private String getContentType() {
        return playerType.equals(Player.PlayerType.AI) ? "0" : "1";
    }

    /**
     * Builds seat 1 as NORMAL and seat 2 with the opponent type. Typed names replace the held ones
     * only when isValidName accepts them, so a blank or rejected entry falls back to the earlier
     * name. The array is empty if either colour is unset.
     */
    private Player[] buildTwoPlayers() {
        List<Player> players = new ArrayList<>();
        //player1
        String name1 = inP1.getText().toString();
        String name2 = inP2.getText().toString();
        if (isValidName(name1)) {
            pName1 = name1;
        }
        if (isValidName(name2)) {
            pName2 = name2;
        }

        if (playerColorP1 != null && playerColorP2 != null && playerType != null) {
            Player p1 = Player.generateNewPlayer(GamePreferences.getInstance().
                            getTokenCount(getContext()), Player.PlayerType.NORMAL, playerColorP1,
                    pName1, getP1Avatar());
            // player2
            Player p2 = Player.generateNewPlayer(GamePreferences.getInstance().
                            getTokenCount(getContext()), playerType, playerColorP2,
                    pName2, getP2Avatar());
            // Opponent names are written back to preferences only when the opponents are NORMAL,
            // so the next open prefills them; seat 1's name is not written here.
            if (playerType.equals(Player.PlayerType.NORMAL)) {
                GamePreferences.getInstance().
                        setP2Name(getContext(), pName2);
            }
            players.add(p1);
            players.add(p2);
        }

        return players.toArray(new Player[players.size()]);
    }

    /**
     * Same steps as buildTwoPlayers for three seats; all three colours and the type must be set,
     * or the array is empty.
     */
    private Player[] buildThreePlayers() {
        List<Player> players = new ArrayList<>();
        //player1
        String name1 = inP1.getText().toString();
        String name2 = inP2.getText().toString();
        String name3 = inP3.getText().toString();
        if (isValidName(name1)) {
            pName1 = name1;
        }
        if (isValidName(name2)) {
            pName2 = name2;
        }
        if (isValidName(name3)) {
            pName3 = name3;
        }

        if (playerColorP1 != null && playerColorP2 != null && playerColorP3 != null && playerType != null) {
            Player p1 = Player.generateNewPlayer(GamePreferences.getInstance().
                            getTokenCount(getContext()), Player.PlayerType.NORMAL, playerColorP1,
                    pName1, getP1Avatar());
            // player2
            Player p2 = Player.generateNewPlayer(GamePreferences.getInstance().
                            getTokenCount(getContext()), playerType, playerColorP2,
                    pName2, getP2Avatar());
            Player p3 = Player.generateNewPlayer(GamePreferences.getInstance().
                            getTokenCount(getContext()), playerType, playerColorP3,
                    pName3, getP3Avatar());
            if (playerType.equals(Player.PlayerType.NORMAL)) {
                GamePreferences.getInstance().
                        setP2Name(getContext(), pName2);
                GamePreferences.getInstance().
                        setP3Name(getContext(), pName3);
            }
            players.add(p1);
            players.add(p2);
            players.add(p3);
        }

        return players.toArray(new Player[players.size()]);
    }

    /**
     * Same steps for four seats; all four colours and the type must be set, or the array is empty.
     */
    private Player[] buildFourPlayers() {
        List<Player> players = new ArrayList<>();
        //player1
        String name1 = inP1.getText().toString();
        String name2 = inP2.getText().toString();
        String name3 = inP3.getText().toString();
        String name4 = inP4.getText().toString();
        if (isValidName(name1)) {
            pName1 = name1;
        }
        if (isValidName(name2)) {
            pName2 = name2;
        }
        if (isValidName(name3)) {
            pName3 = name3;
        }
        if (isValidName(name4)) {
            pName4 = name4;
        }
        if (playerColorP1 != null && playerColorP2 != null && playerColorP3 != null && playerColorP4 != null && playerType != null) {
            Player p1 = Player.generateNewPlayer(GamePreferences.getInstance().
                            getTokenCount(getContext()), Player.PlayerType.NORMAL, playerColorP1,
                    pName1, getP1Avatar());
            // player2
            Player p2 = Player.generateNewPlayer(GamePreferences.getInstance().
                            getTokenCount(getContext()), playerType, playerColorP2,
                    pName2, getP2Avatar());
            Player p3 = Player.generateNewPlayer(GamePreferences.getInstance().
                            getTokenCount(getContext()), playerType, playerColorP3,
                    pName3, getP3Avatar());
            Player p4 = Player.generateNewPlayer(GamePreferences.getInstance().
                            getTokenCount(getContext()), playerType, playerColorP4,
                    pName4, getP4Avatar());

            if (playerType.equals(Player.PlayerType.NORMAL)) {
                GamePreferences.getInstance().
                        setP2Name(getContext(), pName2);
                GamePreferences.getInstance().
                        setP3Name(getContext(), pName3);
                GamePreferences.getInstance().
                        setP4Name(getContext(), pName4);
            }
            players.add(p1);
            players.add(p2);
            players.add(p3);
            players.add(p4);
        }

        return players.toArray(new Player[players.size()]);
    }

    /**
     * Seat 1's avatar comes from preferences, with "avtar8" when the stored value is empty. The
     * local starts as null, so the preference is always read.
     */
    private String getP1Avatar() {
        String avatar = null;
        if (avatar == null || avatar.isEmpty()) {
            avatar = GamePreferences.getInstance().getAvatar(getContext());
        }
        if (avatar.isEmpty()) {
            avatar = "avtar8";//default
        }
        return avatar;
    }

    /**
     * Seats 2 to 4 each get a fixed avatar, a robot one when the opponents are AI.
     */
    private String getP2Avatar() {
        if (playerType.equals(Player.PlayerType.AI)) {
            return "robo_avtar3";
        }
        return "avtar3";
    }

    private String getP3Avatar() {
        if (playerType.equals(Player.PlayerType.AI)) {
            return "robo_avtar1";
        }
        return "avtar5";
    }

    private String getP4Avatar() {
        if (playerType.equals(Player.PlayerType.AI)) {
            return "robo_avtar2";
        }
        return "avtar9";
    }

    /**
     * Accepts a non-empty name made only of ASCII letters, digits and spaces. "Team 7" passes,
     * while "A-1" and "José" fail on the hyphen and the accented letter. A name made only of
     * spaces passes.
     */
    private boolean isValidName(String name) {
        if (name != null) {
            if (name.isEmpty()) {
                return false;
            } else {

                // CASE_INSENSITIVE lets a-z cover upper case too; the pattern is compiled again on
                // each call.
                Pattern pattern = Pattern.compile("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(name);
                return !matcher.find();
            }
        } else {
            return false;
        }
    }
}
