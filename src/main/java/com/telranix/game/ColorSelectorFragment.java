package com.telranix.game;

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
import com.nortavo.multiplayer.ScreenNavigator;
import com.nortavo.game.LudoMenu;
import com.nortavo.game.ads.FloatTags;
import com.nortavo.game.cache.TypefaceCache;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.others.localmo.Player;
import com.nortavo.queen.game.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen where 2 to 4 players pick distinct colors and enter names before a snakes-and-ladders
 * game starts. Player 1 is always a human; the others take the opponent type passed in.
 */
public class ColorSelectorFragment extends Fragment {

	/**
	 * Parsed from the "data" argument and never reassigned. Many later methods call equals() on
	 * it, so setup must not get past the parse without it.
	 */
	private Player.PlayerType opponentType;

	// UI
	private RelativeLayout p2InactiveParent;
	private RelativeLayout p3InactiveParent;
	private RelativeLayout p4InactiveParent;

	private RelativeLayout p2ActiveParent;
	private RelativeLayout p3ActiveParent;
	private RelativeLayout p4ActiveParent;

	private LinearLayout p1Parent;
	private LinearLayout p2Parent;
	private LinearLayout p3Parent;
	private LinearLayout p4Parent;

	private RadioGroup p1Group;
	private RadioGroup p2Group;
	private RadioGroup p3Group;
	private RadioGroup p4Group;

	private EditText p1Name;
	private EditText p2Name;
	private EditText p3Name;
	private EditText p4Name;

	// Ads
	private ImageView nativeUnit, floatUnit;

	// States
	private int playerCount = 0;
	/**
	 * A true flag makes the next listener call for that group be ignored, so programmatic checks
	 * are not taken as user picks.
	 */
	private boolean p1SkipChange, p2SkipChange, p3SkipChange, p4SkipChange;
	/**
	 * Null means no color for that player yet. The build methods return an empty array while any
	 * needed color is null, so Play then does nothing.
	 */
	private Player.PlayerColor p1Color, p2Color, p3Color, p4Color;

	// Names
	private String player2Name, player3Name, player4Name, player1Name;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false, so the inflated view is returned unattached.
		return inflater.inflate(R.layout.color_selector_fragment, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated screen gets back the names it had, which onViewCreated then does not reload.
		if(savedInstanceState != null) {
			player1Name = savedInstanceState.getString("player1Name");
			player2Name = savedInstanceState.getString("player2Name");
			player3Name = savedInstanceState.getString("player3Name");
			player4Name = savedInstanceState.getString("player4Name");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("player1Name", player1Name);
		outState.putString("player2Name", player2Name);
		outState.putString("player3Name", player3Name);
		outState.putString("player4Name", player4Name);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		RelativeLayout parentView = view.findViewById(R.id.color_selector_parentView);
		parentView.setBackgroundResource(R.drawable.bg_snake);

		//json data
		try {
			Log.i("jsonVal", getArguments().getString("data")+"");
			// The "data" string must be a JSON object with an int "opponentType". If parsing
			// fails, a toast shows and setup stops before any listener is set.
			JSONObject jsonObject = new JSONObject(getArguments().getString("data"));
			opponentType = Player.getPlayerTypeViaOrdinal(jsonObject.getInt("opponentType"));
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(getContext(), "Excep:"+e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}

        // put global containers for later use
        p2InactiveParent = view.findViewById(R.id.p2SelectorInactive);
        p3InactiveParent = view.findViewById(R.id.p3SelectorInactive);
        p4InactiveParent = view.findViewById(R.id.p4SelectorInactive);

        p2ActiveParent = view.findViewById(R.id.p2SelectorActive);
        p3ActiveParent = view.findViewById(R.id.p3SelectorActive);
        p4ActiveParent = view.findViewById(R.id.p4SelectorActive);

        // put global data containers for later use
        p1Parent = view.findViewById(R.id.p1SelectorParent);
        p2Parent = view.findViewById(R.id.p2SelectorParent);
        p3Parent = view.findViewById(R.id.p3SelectorParent);
        p4Parent = view.findViewById(R.id.p4SelectorParent);

        p1Group = view.findViewById(R.id.p1SelectorGroup);
        p2Group = view.findViewById(R.id.p2SelectorGroup);
        p3Group = view.findViewById(R.id.p3SelectorGroup);
        p4Group = view.findViewById(R.id.p4SelectorGroup);

        p1Name = view.findViewById(R.id.p1SelectorName);
        p2Name = view.findViewById(R.id.p2SelectorName);
        p3Name = view.findViewById(R.id.p3SelectorName);
        p4Name = view.findViewById(R.id.p4SelectorName);

        // put listeners on selectors
        view.findViewById(R.id.p2CountSelectorParent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while getContext() returns null. The same getContext() value is
                // passed to the preferences calls reached from these handlers.
                if(getContext()!=null)
                    onSelectorClick(v);
            }
        });
        view.findViewById(R.id.p3CountSelectorParent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getContext()!=null)
                    onSelectorClick(v);
            }
        });
        view.findViewById(R.id.p4CountSelectorParent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getContext()!=null)
                    onSelectorClick(v);
            }
        });

        // put listener on play button
        view.findViewById(R.id.play_colorSelector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getContext()!=null)
                    onSelectorClick(v);
            }
        });

        // put listeners to each group so we can sync events
        p1Group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every color group sends its changes through onColorChecked, which keeps the four
                // selections distinct.
                if(getContext()!=null)
                    onColorChecked(group, checkedId);
            }
        });
        p2Group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(getContext()!=null)
                    onColorChecked(group, checkedId);
            }
        });
        p3Group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(getContext()!=null)
                    onColorChecked(group, checkedId);
            }
        });
        p4Group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(getContext()!=null)
                    onColorChecked(group, checkedId);
            }
        });

		// by default select 2 players
		selectPlayerCount(0);


		// update title based on player type
		TextView titleText = view.findViewById(R.id.title_ColorSelector);
		// Count 0 was selected just above. It falls through to the two-player layout because
		// playerCount starts at 0.
		if(opponentType.equals(Player.PlayerType.AI)) {
			titleText.setText(R.string.choseColorTitle_1);
		} else {
			titleText.setText(R.string.choseColorTitle_2);
		}

		// Names are read from preferences only on a fresh start; on restore onCreate has set them
		// from the saved state.
		if(savedInstanceState == null) {

			//load player names (only if not restoring history)
			String savedName = null;
			if(savedName==null || savedName.isEmpty()) {
				savedName = GamePreferences.getInstance().getName(getContext());
			}

			//default name
			player1Name = savedName.isEmpty()?getString(R.string.defaultName_P1):savedName;
			// In AI mode the opponents get fixed robot names, and stored names are not read.
			player2Name = opponentType.equals(Player.PlayerType.AI)?getString(R.string.robo_1):GamePreferences.getInstance().getP2Name(getContext());
			player3Name = opponentType.equals(Player.PlayerType.AI)?getString(R.string.robo_2):GamePreferences.getInstance().getP3Name(getContext());
			player4Name = opponentType.equals(Player.PlayerType.AI)?getString(R.string.robo_3):GamePreferences.getInstance().getP4Name(getContext());
		}

		// The asset path is the cache key, so the lookup and the put must use the same string.
		Typeface face = TypefaceCache.getInstance().getTypeface("fonts/NotoSans-Regular.ttf");
		if(face==null) {

			// Load typeface once and store it's reference
			face = Typeface.createFromAsset(getResources().getAssets(), "fonts/NotoSans-Regular.ttf");
			TypefaceCache.getInstance().putTypeface("fonts/NotoSans-Regular.ttf", face);
		}
		p1Name.setTypeface(face);
		p2Name.setTypeface(face);
		p3Name.setTypeface(face);
		p4Name.setTypeface(face);

		// These set the names loaded above, or the saved ones on restore.
		p1Name.setText(player1Name);
		p2Name.setText(player2Name);
		p3Name.setText(player3Name);
		p4Name.setText(player4Name);


        //ads
		nativeUnit = view.findViewById(R.id.nativeNClickableUnit);
		floatUnit = view.findViewById(R.id.floatClickableUnit);

		floatUnit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LudoMenu)getActivity()).onFloatUnitClick(FloatTags.floatSlot3331);
			}
		});

		((LudoMenu)getActivity()).setAdImage(nativeUnit);
		((LudoMenu)getActivity()).loadImageInto(floatUnit, FloatTags.floatSlot3331);
	}

    /**
     * The three count selectors and the Play button share this handler; it branches on the clicked
     * view's id.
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
				onPlayAction(); //process color selection data, navigate to game screen
				break;

			default: break;
		}
    }


	/**
	 * Any value other than 3 or 4 shows two players. Choosing the count already shown does
	 * nothing, so current colors survive. Any real change resets every color.
	 */
	private void selectPlayerCount(int playerCount) {

		switch (playerCount) {

            case 4: {
				if(this.playerCount!= 4)
					showFourPlayers();
				break;
			}

			case 3: {
				if(this.playerCount!= 3)
					showThreePlayers();
				break;
			}

			// Covers 2 as well as the initial 0.
			default: {
				if(this.playerCount!= 2)
					showTwoPlayers();
				break;
			}
		}
	}


	/**
	 * The selected count shows its active selector and the other counts show their inactive one.
	 * Only the rows in play are visible.
	 */
	private void showFourPlayers() {

		//selectors
		p2InactiveParent.setVisibility(View.VISIBLE);
		p2ActiveParent.setVisibility(View.GONE);

		p3InactiveParent.setVisibility(View.VISIBLE);
		p3ActiveParent.setVisibility(View.GONE);

		// The active view is shown only for the count that is selected.
		p4InactiveParent.setVisibility(View.GONE);
		p4ActiveParent.setVisibility(View.VISIBLE);

		//editor rows
		p1Parent.setVisibility(View.VISIBLE);
		p2Parent.setVisibility(View.VISIBLE);
		p3Parent.setVisibility(View.VISIBLE);
		p4Parent.setVisibility(View.VISIBLE);

        // make radio buttons to squares as their width is not same as their height
        resetSelectors(4);
        // Only visible groups are squared. Hidden rows keep their original layout.
        makeChildrenSquare(p1Group);
        makeChildrenSquare(p2Group);
        makeChildrenSquare(p3Group);
        makeChildrenSquare(p4Group);
	}


	private void showThreePlayers() {

		//selectors
		p2InactiveParent.setVisibility(View.VISIBLE);
		p2ActiveParent.setVisibility(View.GONE);

		p3InactiveParent.setVisibility(View.GONE);
		p3ActiveParent.setVisibility(View.VISIBLE);

		p4InactiveParent.setVisibility(View.VISIBLE);
		p4ActiveParent.setVisibility(View.GONE);

		//editor rows
		p1Parent.setVisibility(View.VISIBLE);
		p2Parent.setVisibility(View.VISIBLE);
		p3Parent.setVisibility(View.VISIBLE);
		p4Parent.setVisibility(View.GONE);

        // make radio buttons to squares as their width is not same as their height
        resetSelectors(3);
        makeChildrenSquare(p1Group);
        makeChildrenSquare(p2Group);
        makeChildrenSquare(p3Group);
	}


	private void showTwoPlayers() {

		//selectors
		p2InactiveParent.setVisibility(View.GONE);
		p2ActiveParent.setVisibility(View.VISIBLE);

		p3InactiveParent.setVisibility(View.VISIBLE);
		p3ActiveParent.setVisibility(View.GONE);

		p4InactiveParent.setVisibility(View.VISIBLE);
		p4ActiveParent.setVisibility(View.GONE);

		//editor rows
		p1Parent.setVisibility(View.VISIBLE);
		p2Parent.setVisibility(View.VISIBLE);
		p3Parent.setVisibility(View.GONE);
		p4Parent.setVisibility(View.GONE);

        // make radio buttons to squares as their width is not same as their height
        resetSelectors(2);
		makeChildrenSquare(p1Group);
		makeChildrenSquare(p2Group);
	}

	/**
	 * Arms all skip flags, clears every group and colors, stores the count, then checks player 1's
	 * first button. The count must be stored before that check so that the color sync uses the new
	 * count.
	 */
	private void resetSelectors(int playerCount) {
		//skip 1 trigger
		p1SkipChange = p2SkipChange = p3SkipChange = p4SkipChange = true;

        // reset color
        p1Color = p2Color = p3Color = p4Color = null;

		//reset the user selection
		p1Group.clearCheck();
		p2Group.clearCheck();
		p3Group.clearCheck();
		p4Group.clearCheck();

		//store the selection
		this.playerCount = playerCount;

		//choose the first for user 1
		((RadioButton) p1Group.getChildAt(0)).setChecked(true);
	}

	private void makeChildrenSquare(final RadioGroup group) {

		// Posted so it runs after layout. Before layout getWidth() returns 0 and the buttons would
		// collapse.
		group.post(new Runnable() {
			@Override
			public void run() {

				for(int c=0; c<group.getChildCount(); c++) {
					View child = group.getChildAt(c);

					// Every child must use RadioGroup.LayoutParams or this cast fails.
					RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) child.getLayoutParams();
					params.height = child.getWidth();

					child.setLayoutParams(params);
				}
			}
		});
	}

    /**
	 *
	 * @param check_id the checked radio button id
	 * @return the associated color
	 */
	private Player.PlayerColor colorForId(int check_id) {
		// Maps each button id to a color, with the same order in every group: c1 blue, c2 red, c3
		// green, c4 yellow. An unknown id, including -1 for a cleared group, gives null.
		Player.PlayerColor color = null;

		switch (check_id) {

			case R.id.c1_p1: {
				color = Player.PlayerColor.BLUE;
				break;
			}

			case R.id.c2_p1: {
				color = Player.PlayerColor.RED;
				break;
			}

			case R.id.c3_p1: {
				color = Player.PlayerColor.GREEN;
				break;
			}

			case R.id.c4_p1: {
				color = Player.PlayerColor.YELLOW;
				break;
			}

			case R.id.c1_p2: {
				color = Player.PlayerColor.BLUE;
				break;
			}

			case R.id.c2_p2: {
				color = Player.PlayerColor.RED;
				break;
			}

			case R.id.c3_p2: {
				color = Player.PlayerColor.GREEN;
				break;
			}

			case R.id.c4_p2: {
				color = Player.PlayerColor.YELLOW;
				break;
			}

			case R.id.c1_p3: {
				color = Player.PlayerColor.BLUE;
				break;
			}

			case R.id.c2_p3: {
				color = Player.PlayerColor.RED;
				break;
			}

			case R.id.c3_p3: {
				color = Player.PlayerColor.GREEN;
				break;
			}

			case R.id.c4_p3: {
				color = Player.PlayerColor.YELLOW;
				break;
			}

			case R.id.c1_p4: {
				color = Player.PlayerColor.BLUE;
				break;
			}

			case R.id.c2_p4: {
				color = Player.PlayerColor.RED;
				break;
			}

			case R.id.c3_p4: {
				color = Player.PlayerColor.GREEN;
				break;
			}

			case R.id.c4_p4: {
				color = Player.PlayerColor.YELLOW;
				break;
			}

			default: break;
		}

		// A null result makes syncColors return without changing anything.
		return color;
	}

	//---------------------------------COLOR SELECTION SYNC-----------c

	private void onColorChecked(RadioGroup group, int checked_id) {

		// When a group's skip flag is set, the call only clears the flag. Otherwise it records the
		// color and moves the other players along.
		switch (group.getId()) {

			case R.id.p1SelectorGroup: {

                if(p1SkipChange) {
                    p1SkipChange = false;
                } else {
					// A cleared group sets this back to null.
					p1Color = colorForId(checked_id);
					syncColors(p1Color, 1);
                }
				break;
			}

			case R.id.p2SelectorGroup: {

				if(p2SkipChange) {
					p2SkipChange = false;
				} else {
					p2Color = colorForId(checked_id);
					syncColors(p2Color, 2);
				}
				break;
			}

			case R.id.p3SelectorGroup: {

                if(p3SkipChange) {
                    p3SkipChange = false;
                } else {
					p3Color = colorForId(checked_id);
					syncColors(p3Color, 3);
                }
				break;
			}

			case R.id.p4SelectorGroup: {

                if(p4SkipChange) {
                    p4SkipChange = false;
                } else {
					p4Color = colorForId(checked_id);
					syncColors(p4Color, 4);
                }
				break;
			}

			default: break;
		}
    }

    /**
	 * Moves the colors of the other players along when one player picks a color,
	 * so that no two players keep the same color <BR>
	 *
	 * @param player_color the color of the user who triggered this method
	 * @param player_id the number of the user who triggered this method
	 */
	private void syncColors(Player.PlayerColor player_color, int player_id) {

		// if the count is 2, note the index difference should be min 2
        // if the count is 3, note the index difference should be min 1 for each other

		if(player_color == null) {
			// Null comes from a cleared group, so there is nothing to sync.
			return;
		}

        // in 2 player, the other one should be 2 steps further than current
        // in 3 player, each following player gets the next color
        // in 4 player, p2, p3 & p4 should be 1, 2 & 3 steps further than current

		if(playerCount == 2) {


			// This is the two-player branch. Any id other than 1 is treated as player 2.
			if(player_id==1) {

				int init_index = player_color.ordinal();
				int index_1 = nextColorIndex(init_index);
				// The opponent is moved two steps along. Example: if nextColorIndex is given 1,
				// the steps give 2 and then 3.
				int index_2 = nextColorIndex(index_1);

				// assign color
				p2Color = colorFromIndex(index_2);

				// Important, disabling trigger
				p2SkipChange = true;

				// finally perform check action
				((RadioButton) p2Group.getChildAt(colorIndex(p2Color))).setChecked(true);

			} else {

				int init_index = player_color.ordinal();
				int index_1 = nextColorIndex(init_index);
				int index_2 = nextColorIndex(index_1);

				// assign color
				p1Color = colorFromIndex(index_2);

				// Important, disabling trigger
				p1SkipChange = true;

				// finally perform check action
				((RadioButton) p1Group.getChildAt(colorIndex(p1Color))).setChecked(true);
			}

		}


		else  if (playerCount == 3) {

			// If p1 is changed
			if(player_id == 1) {

				// find the 1st step
				int init_index = player_color.ordinal();
				// In the chained counts each player gets one step after the previous player's new
				// color, wrapping around. The skip flag is set before each check so the check does
				// not come back into this method.
				int step_1 = nextColorIndex(init_index);

				// the user 2 specific
				p2Color = colorFromIndex(step_1);

				// set skip trigger
				p2SkipChange = true;

				// p2 is done,
				((RadioButton) p2Group.getChildAt(colorIndex(p2Color))).setChecked(true);

				// Find Step 2, from previous color
				// similarly the user 3 specific
				int step_1_index = p2Color.ordinal();
				// The step starts from the ordinal of the color just assigned, not from the
				// clicked color.
				int step_2 = nextColorIndex(step_1_index);

				// the user specific
				p3Color = colorFromIndex(step_2);

				// set skip trigger
				p3SkipChange = true;

				// p3 is done,
				((RadioButton) p3Group.getChildAt(colorIndex(p3Color))).setChecked(true);


			}

			// If p2 is changed
			else if (player_id == 2) {

				// find the 1st step
				int init_index = player_color.ordinal();
				int step_1 = nextColorIndex(init_index);

				// the user 3 specific
				p3Color = colorFromIndex(step_1);

				// set skip trigger
				p3SkipChange = true;

				// p3 is done,
				((RadioButton) p3Group.getChildAt(colorIndex(p3Color))).setChecked(true);

				// Find Step 2, from previous color
				// similarly the user 1 specific
				int step_1_index = p3Color.ordinal();
				int step_2 = nextColorIndex(step_1_index);

				// the user specific
				p1Color = colorFromIndex(step_2);

				// set skip trigger
				p1SkipChange = true;

				// p1 is done,
				((RadioButton) p1Group.getChildAt(colorIndex(p1Color))).setChecked(true);
			}

			// If p3 is changed
			else if (player_id == 3) {
				// find the 1st step
				int init_index = player_color.ordinal();
				int step_1 = nextColorIndex(init_index);

				// the user 1 specific
				p1Color = colorFromIndex(step_1);

				// set skip trigger
				p1SkipChange = true;

				// p1 is done,
				((RadioButton) p1Group.getChildAt(colorIndex(p1Color))).setChecked(true);

				// Find Step 2, from previous color
				// similarly the user 2 specific
				int step_1_index = p1Color.ordinal();
				int step_2 = nextColorIndex(step_1_index);

				// the user specific
				p2Color = colorFromIndex(step_2);

				// set skip trigger
				p2SkipChange = true;

				// p2 is done,
				((RadioButton) p2Group.getChildAt(colorIndex(p2Color))).setChecked(true);
			}
		}


		else if (playerCount == 4) {
			// the following players are 1, 2 & 3 steps further respectively



			//If p1 is changed
			if(player_id == 1) {
				// find the 1st step
				int init_index = player_color.ordinal();
				// Four players: the three others follow in turn after the clicked player, each one
				// step after the previous.
				int step_1 = nextColorIndex(init_index);

				// the user 2 specific
				p2Color = colorFromIndex(step_1);


				// set skip trigger
				p2SkipChange = true;

				// p2 is done,
				((RadioButton) p2Group.getChildAt(colorIndex(p2Color))).setChecked(true);


				// Find Step 2, from previous color
				// similarly the user 3 specific
				int step_1_index = p2Color.ordinal();
				int step_2 = nextColorIndex(step_1_index);

				// the user specific
				p3Color = colorFromIndex(step_2);

				// set skip trigger
				p3SkipChange = true;

				// p3 is done,
				((RadioButton) p3Group.getChildAt(colorIndex(p3Color))).setChecked(true);



				// Find Step 3, from previous color
				// similarly the user 4 specific
				int step_2_index = p3Color.ordinal();
				int step_3 = nextColorIndex(step_2_index);

				// the user specific
				p4Color = colorFromIndex(step_3);

				// set skip trigger
				p4SkipChange = true;

				// p4 is done,
				((RadioButton) p4Group.getChildAt(colorIndex(p4Color))).setChecked(true);

			}

			// if p2 is changed
			else if (player_id == 2) {

				// find the 1st step
				int init_index = player_color.ordinal();
				int step_1 = nextColorIndex(init_index);

				// the user 3 specific
				p3Color = colorFromIndex(step_1);

				// set skip trigger
				p3SkipChange = true;

				// p3 is done,
				((RadioButton) p3Group.getChildAt(colorIndex(p3Color))).setChecked(true);


				// Find Step 2, from previous color
				// similarly the user 4 specific
				int step_1_index = p3Color.ordinal();
				int step_2 = nextColorIndex(step_1_index);

				// the user specific
				p4Color = colorFromIndex(step_2);

				// set skip trigger
				p4SkipChange = true;

				// p4 is done,
				((RadioButton) p4Group.getChildAt(colorIndex(p4Color))).setChecked(true);


				// Find Step 3, from previous color
				// similarly the user 1 specific
				int step_2_index = p4Color.ordinal();
				int step_3 = nextColorIndex(step_2_index);

				// the user specific
				p1Color = colorFromIndex(step_3);

				// set skip trigger
				p1SkipChange = true;

				// p1 is done,
				((RadioButton) p1Group.getChildAt(colorIndex(p1Color))).setChecked(true);


			}

			// if p3 is changed
            else if (player_id == 3) {

				// find the 1st step
				int init_index = player_color.ordinal();
				int step_1 = nextColorIndex(init_index);

				// the user 4 specific
				p4Color = colorFromIndex(step_1);

				// set skip trigger
				p4SkipChange = true;

				// p4 is done,
				((RadioButton) p4Group.getChildAt(colorIndex(p4Color))).setChecked(true);


				// Find Step 2, from previous color
				// similarly the user 1 specific
				int step_1_index = p4Color.ordinal();
				int step_2 = nextColorIndex(step_1_index);

				// the user specific
				p1Color = colorFromIndex(step_2);

				// set skip trigger
				p1SkipChange = true;

				// p1 is done,
				((RadioButton) p1Group.getChildAt(colorIndex(p1Color))).setChecked(true);


				// Find Step 3, from previous color
				// similarly the user 2 specific
				int step_2_index = p1Color.ordinal();
				int step_3 = nextColorIndex(step_2_index);

				// the user specific
				p2Color = colorFromIndex(step_3);

				// set skip trigger
				p2SkipChange = true;

				// p2 is done,
				((RadioButton) p2Group.getChildAt(colorIndex(p2Color))).setChecked(true);

			}

			// if p4 is changed
			else if (player_id == 4) {

				// find the 1st step
				int init_index = player_color.ordinal();
				int step_1 = nextColorIndex(init_index);

				// the user 1 specific
				p1Color = colorFromIndex(step_1);

				// set skip trigger
				p1SkipChange = true;

				// p1 is done,
				((RadioButton) p1Group.getChildAt(colorIndex(p1Color))).setChecked(true);


				// Find Step 2, from previous color
				// similarly the user 2 specific
				int step_1_index = p1Color.ordinal();
				int step_2 = nextColorIndex(step_1_index);

				// the user specific
				p2Color = colorFromIndex(step_2);

				// set skip trigger
				p2SkipChange = true;

				// p2 is done,
				((RadioButton) p2Group.getChildAt(colorIndex(p2Color))).setChecked(true);


				// Find Step 3, from previous color
				// similarly the user 3 specific
				int step_2_index = p2Color.ordinal();
				int step_3 = nextColorIndex(step_2_index);

				// the user specific
				p3Color = colorFromIndex(step_3);

				// set skip trigger
				p3SkipChange = true;

				// p3 is done,
				((RadioButton) p3Group.getChildAt(colorIndex(p3Color))).setChecked(true);

			}

		}

	}

	/**
	 * Returns the button position inside a group, which must match the order in colorForId. The
	 * color must be non-null or the switch throws.
	 */
	private int colorIndex(Player.PlayerColor color) {

		int concreteIndex = 0;

		// Any unmatched color gives 0.
		switch (color) {


			case BLUE: {

				concreteIndex = 0;
				break;
			}

			case RED: {

				concreteIndex = 1;
				break;
			}

			case GREEN: {

				concreteIndex = 2;
				break;
			}

			case YELLOW: {

				concreteIndex = 3;
				break;
			}
		}

		return concreteIndex;
	}

	/**
	 * @param init_index starting position from 0 -&gt; 3
	 * @return the incremented index, 3 -&gt; 0
	 */
	private int nextColorIndex(int init_index) {

		// Expects 0 to 3 and wraps only above 3. Example: 2 gives 3, and 3 gives 0.
		int computedIndex = init_index + 1; // 0 -> 1 -> 2 -> 3

		// wrap around to the first index
		if(computedIndex>3) {
			computedIndex = 0;
		}

		return computedIndex;
	}

	private Player.PlayerColor colorFromIndex(int index) {

		// 0 gives RED, 1 GREEN, 2 YELLOW, 3 BLUE. Any other index gives RED.
		Player.PlayerColor concreteColor = Player.PlayerColor.RED;

		switch (index) {


			case 0: {

				concreteColor = Player.PlayerColor.RED;
				break;
			}

			case 1: {

				concreteColor = Player.PlayerColor.GREEN;
				break;
			}

			case 2: {

				concreteColor = Player.PlayerColor.YELLOW;
				break;
			}

			case 3: {

				concreteColor = Player.PlayerColor.BLUE;
				break;
			}

			default:
				break;
		}

		return concreteColor;
	}

	/**
	 * Builds the players for the current count. Navigation happens only when the array is
	 * non-empty.
	 */
	private void onPlayAction() {

		Player[] playerArray = null;

		switch (playerCount) {

			case 2: {
				playerArray = buildTwoPlayers();
				break;
			}

			case 3: {

				playerArray = buildThreePlayers();
				break;
			}

			case 4: {
				playerArray = buildFourPlayers();
				break;
			}

			default:
				break;
		}



		// An empty array means a needed color was null, so the screen stays put.
		if(playerArray != null && playerArray.length > 0) {
			//send this data to the game
			JSONObject jsonObject = new JSONObject();
			try {
				// The players are serialized with the Gson instance and embedded as a string
				// value.
				jsonObject.put("players", new Gson().toJson(playerArray));
				jsonObject.put("isTutorial", false);
				// The analytics event is logged before navigation, with the number of players
				// actually built.
				sendSelectContent(playerArray.length);
				ScreenNavigator.getInstance().showScreen(getActivity(), 16, true, "snake_game_screen", jsonObject.toString());

				Log.i("jsonVal", "onPlayAction: "+jsonObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void sendSelectContent(int playerCount) {

		Bundle bundle = new Bundle();
		bundle.putString("content_type", contentType());
		// The count is stored as a float under "item_id".
		bundle.putFloat("item_id", playerCount);
		((LudoMenu) getActivity()).logAnalyticsEvent("select_content", bundle);
	}

	private String contentType() {
		// "0" is sent for AI opponents and "1" for anything else.
		return opponentType.equals(Player.PlayerType.AI)?"0":"1";
	}


	
	//------------------------------------PLAYER COMPILATION----------------c

	private Player[] buildTwoPlayers() {

		// The same pattern is used for 3 and 4 players. Each name field is taken only if valid;
		// otherwise the name loaded at start is kept.
		List<Player> playerList = new ArrayList<>();

		String p1_name = p1Name.getText().toString();
		String p2_name = p2Name.getText().toString();

		// Example: "Ann 2" replaces the name, but "Zoë" or an empty field keeps the previous one.
		if(isValidName(p1_name)) {
			this.player1Name = p1_name;
		}

		if(isValidName(p2_name)) {
			this.player2Name = p2_name;
		}

		// opponentType is checked here, yet the AI checks used when choosing names and avatars
		// would already have failed on null.
		if(p1Color!=null && p2Color!=null && opponentType!=null) {
			// Every player gets the token count from preferences. Player 1 is always NORMAL and the
			// others take opponentType.
			Player player1 = Player.generateNewPlayer(GamePreferences.getInstance().getTokenCount(getContext()), Player.PlayerType.NORMAL, p1Color, player1Name, getPlayer1Avatar());
			Player player2 = Player.generateNewPlayer(GamePreferences.getInstance().getTokenCount(getContext()), opponentType, p2Color, player2Name, getPlayer2Avatar());

			// update names too
			// we do not modify for AI mode
			if(opponentType.equals(Player.PlayerType.NORMAL))
				GamePreferences.getInstance().setP2Name(getContext(), this.player2Name);

			// The list order sets the order of the players in the game data.
			playerList.add(player1);
			playerList.add(player2);

		}

		// convert to array and return
		return playerList.toArray(new  Player[playerList.size()]);
	}


	private Player[] buildThreePlayers() {

		List<Player> playerList = new ArrayList<>();

		String p1_name = p1Name.getText().toString();
		String p2_name = p2Name.getText().toString();
		String p3_name = p3Name.getText().toString();

		if(isValidName(p1_name)) {
			this.player1Name = p1_name;
		}

		if(isValidName(p2_name)) {
			this.player2Name = p2_name;
		}

		if(isValidName(p3_name)) {
			this.player3Name = p3_name;
		}

		if(p1Color!=null && p2Color!=null && p3Color!=null && opponentType!=null) {
			Player player1 = Player.generateNewPlayer(GamePreferences.getInstance().getTokenCount(getContext()), Player.PlayerType.NORMAL, p1Color, player1Name, getPlayer1Avatar());
			Player player2 = Player.generateNewPlayer(GamePreferences.getInstance().getTokenCount(getContext()), opponentType, p2Color, player2Name, getPlayer2Avatar());
			Player player3 = Player.generateNewPlayer(GamePreferences.getInstance().getTokenCount(getContext()), opponentType, p3Color, player3Name, getPlayer3Avatar());

			// update names too
			// we do not modify for AI mode
			if(opponentType.equals(Player.PlayerType.NORMAL)) {
				GamePreferences.getInstance().setP2Name(getContext(), this.player2Name);
				GamePreferences.getInstance().setP3Name(getContext(), this.player3Name);
			}

			playerList.add(player1);
			playerList.add(player2);
			playerList.add(player3);

		}

		// convert to array and return
		return playerList.toArray(new  Player[playerList.size()]);
	}


	private Player[] buildFourPlayers() {

		List<Player> playerList = new ArrayList<>();

		String p1_name = p1Name.getText().toString();
		String p2_name = p2Name.getText().toString();
		String p3_name = p3Name.getText().toString();
		String p4_name = p4Name.getText().toString();

		if(isValidName(p1_name)) {
			this.player1Name = p1_name;
		}

		if(isValidName(p2_name)) {
			this.player2Name = p2_name;
		}

		if(isValidName(p3_name)) {
			this.player3Name = p3_name;
		}

		if(isValidName(p4_name)) {
			this.player4Name = p4_name;
		}

		if(p1Color!=null && p2Color!=null && p3Color!=null && p4Color!=null && opponentType!=null) {
			Player player1 = Player.generateNewPlayer(GamePreferences.getInstance().getTokenCount(getContext()), Player.PlayerType.NORMAL, p1Color, player1Name, getPlayer1Avatar());
			Player player2 = Player.generateNewPlayer(GamePreferences.getInstance().getTokenCount(getContext()), opponentType, p2Color, player2Name, getPlayer2Avatar());
			Player player3 = Player.generateNewPlayer(GamePreferences.getInstance().getTokenCount(getContext()), opponentType, p3Color, player3Name, getPlayer3Avatar());
			Player player4 = Player.generateNewPlayer(GamePreferences.getInstance().getTokenCount(getContext()), opponentType, p4Color, player4Name, getPlayer4Avatar());

			// update names too
			// we do not modify for AI mode
			if(opponentType.equals(Player.PlayerType.NORMAL)) {
				GamePreferences.getInstance().setP2Name(getContext(), this.player2Name);
				GamePreferences.getInstance().setP3Name(getContext(), this.player3Name);
				GamePreferences.getInstance().setP4Name(getContext(), this.player4Name);
			}

			playerList.add(player1);
			playerList.add(player2);
			playerList.add(player3);
			playerList.add(player4);

		}

		// convert to array and return
		return playerList.toArray(new  Player[playerList.size()]);
	}

	//----------------Helper-----------------------

	private String getPlayer1Avatar() {

		// Falls back to "avtar8" when the stored avatar is empty.
		String savedAvatar = null;
		if(savedAvatar==null || savedAvatar.isEmpty()) {
			savedAvatar = GamePreferences.getInstance().getAvatar(getContext());
		}
		return savedAvatar.isEmpty() ? "avtar8" : savedAvatar;
	}

	private String getPlayer2Avatar() {

		// Opponent avatars are fixed per seat: robot ones in AI mode, and human ones otherwise.
		return opponentType.equals(Player.PlayerType.AI) ? "robo_avtar3" : "avtar3";
	}

	private String getPlayer3Avatar() {

		return opponentType.equals(Player.PlayerType.AI) ? "robo_avtar1" : "avtar5";
	}

	private String getPlayer4Avatar() {

		return opponentType.equals(Player.PlayerType.AI) ? "robo_avtar2" : "avtar9";
	}


	/**
	 * Checks for alphanumeric string with space support
	 *
	 * @param name the string to verify
	 * @return true, if alphanumeric & valid
	 */
	private boolean isValidName(String name) {

		// Null or empty is invalid. Otherwise only ASCII letters, digits and spaces are allowed.
		if(name!=null && !name.isEmpty()) {

			// Create the Pattern using the regex
			final Pattern pattern = Pattern.compile("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE);
			// CASE_INSENSITIVE makes the class accept uppercase letters too, so one disallowed
			// character anywhere rejects the name.
			final Matcher matcher = pattern.matcher(name);

			// find() looks for any disallowed character. Example: "Bob 7" passes, while "Bob_7"
			// fails on the underscore.
			return !matcher.find();

		} else {
			return false;
		}
	}

}
