/*
 * Lets the user pick how many opponents to play against and then a colour for each seat, and
 * reports the finished seat list to a listener. Choosing a count hides the count choice, reveals
 * the colour section and shows one extra row per opponent. Each row's listener owns the entries it
 * has added to the shared players list, and replaces them in place on every new pick so seat order
 * holds. Once the list holds one more entry than the opponent count, it is handed to the listener
 * as an array; with a single opponent, one pick fills both seats with paired colours.
 */
package com.nortavo.game.customViews;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.nortavo.others.localmo.Player;
import com.nortavo.queen.game.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ColorSelectorDialog extends Dialog {

    private LinearLayout player2Parent;
    private LinearLayout player3Parent;
    private LinearLayout player4Parent;
    /**
     * This list is shared by all four row listeners. It holds at most one entry per colour and
     * never holds null, since addPlayerIfAbsent only adds colours not yet present.
     */
    private List<Player> players = new ArrayList<>();
    private Player.PlayerType playerType;
    private RadioGroup opponentGroup;
    private PlayersSelectedListener listener;
    private LinearLayout colorParent;
    /**
     * Set only by OpponentCountListener; it drives row visibility and sets the target list size of
     * opponentCount + 1.
     */
    private int opponentCount;


    /**
     * playerType is the type every opponent gets; player 1 is always NORMAL.
     */
    protected ColorSelectorDialog(Context context, Player.PlayerType playerType) {
        super(context);
        this.playerType = playerType;
    }

    public void setListener(PlayersSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_color_selector);
        RadioGroup p1Group = this.findViewById(R.id.p1SelectorGroup);
        RadioGroup p2Group = this.findViewById(R.id.p2SelectorGroup);
        RadioGroup p3Group = this.findViewById(R.id.p3SelectorGroup);
        RadioGroup p4Group = this.findViewById(R.id.p4SelectorGroup);

        opponentGroup = this.findViewById(R.id.opponentSelectionParent);
        colorParent = this.findViewById(R.id.colorSelectionParent);
        p1Group.setOnCheckedChangeListener(new Player1ColorListener());
        p2Group.setOnCheckedChangeListener(new Player2ColorListener());
        p3Group.setOnCheckedChangeListener(new Player3ColorListener());
        p4Group.setOnCheckedChangeListener(new Player4ColorListener());
        opponentGroup.setOnCheckedChangeListener(new OpponentCountListener());
        player2Parent = this.findViewById(R.id.p2SelectorGroupParent);
        player3Parent = this.findViewById(R.id.p3SelectorGroupParent);
        player4Parent = this.findViewById(R.id.p4SelectorGroupParent);
        // With no count chosen, the colour section is hidden until a count is picked. A non-zero
        // count hides the count group and rows past the count instead.
        if(opponentCount>0){
            updateVisibility();
        }else{
            colorParent.setVisibility(View.GONE);
        }
    }

    class Player1ColorListener implements RadioGroup.OnCheckedChangeListener {
        private Player picked;
        private Player partner;

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Both earlier entries are removed before adding, so the row's own previous colours
            // never count as taken. The new entry reuses the removed entry's position.
            int index = removePicked(picked);
            removePicked(partner);
            picked = addPlayerIfAbsent(index, Player.PlayerType.NORMAL, colorFromId(checkedId));
            partner = null;

            // With one opponent, a row 1 pick also seats the opponent right after it in the
            // partner colour. For example, RED gives [NORMAL RED, opponent YELLOW], which reaches
            // size 2 and is submitted.
            if (opponentCount == 1) {
                partner = addPlayerIfAbsent(index + 1, playerType, partnerColor(colorFromId(checkedId)));
            }
            submitIfReady();
        }
    }

    /**
     * An unknown id gives 0, which leaves only the first row visible.
     */
    private int opponentCountFor(int checkedId) {
        int count = 0;
        switch (checkedId){
            case R.id.opponents_1:
                count = 1;
                break;
            case R.id.opponents_2:
                count = 2;
                break;
            case R.id.opponents_3:
                count = 3;
                break;
        }
        return count;
    }

    /**
     * Pairs colours for the one-opponent game: RED and YELLOW map to each other, GREEN maps to
     * BLUE, and BLUE falls back to the GREEN default.
     */
    private Player.PlayerColor partnerColor(Player.PlayerColor playerColor) {
        Player.PlayerColor color = Player.PlayerColor.GREEN;
        switch (playerColor){
            case RED:
                color = Player.PlayerColor.YELLOW;
                break;
            case GREEN:
                color = Player.PlayerColor.BLUE;
                break;
            case YELLOW:
                color = Player.PlayerColor.RED;
                break;
        }
        return color;
    }

    class Player2ColorListener implements RadioGroup.OnCheckedChangeListener {
        private Player picked;
        private Player partner;

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The earlier of the two old positions is reused, so the pair goes back where it was.
            // When there are no old entries, both removals return the list size.
            int index = removePicked(partner);
            index = Math.min(index, removePicked(picked));
            partner = null;
            if (opponentCount == 1) {
                // The NORMAL partner takes the index first, and the post-increment places the
                // picked opponent after it: GREEN gives [NORMAL BLUE, opponent GREEN].
                partner = addPlayerIfAbsent(index++, Player.PlayerType.NORMAL, partnerColor(colorFromId(checkedId)));
            }
            picked = addPlayerIfAbsent(index, playerType, colorFromId(checkedId));
            submitIfReady();
        }
    }

    class Player3ColorListener implements RadioGroup.OnCheckedChangeListener {
        private Player picked;

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Rows 3 and 4 each keep a single entry of the opponent type, and each pick replaces
            // it at the same position.
            picked = addPlayerIfAbsent(removePicked(picked), playerType, colorFromId(checkedId));
            submitIfReady();
        }

    }

    class Player4ColorListener implements RadioGroup.OnCheckedChangeListener {
        private Player picked;

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            picked = addPlayerIfAbsent(removePicked(picked), playerType, colorFromId(checkedId));
            submitIfReady();
        }

    }

    private void submitIfReady() {
        // Exact equality: the listener fires once the size reaches the target and never after the
        // list grows past it. Picking a colour another player holds drops the picker's entry, so
        // the list stays short until a free colour is picked.
        if(listener!=null && players.size()==opponentCount+1) {
            sortPlayers();
            listener.onPlayersSelected(players.toArray(new Player[players.size()]));
        }
    }

    private void sortPlayers() {
        Collections.sort(players,new PlayerComparator());
    }

    /**
     * Each row's four buttons map, in the same order, to RED, GREEN, YELLOW and BLUE; any id
     * outside these falls back to RED.
     */
    private Player.PlayerColor colorFromId(int checkedId) {
        Player.PlayerColor color = Player.PlayerColor.RED;
        switch (checkedId){
            case R.id.c1_p1:
                color = Player.PlayerColor.RED;
                break;
            case R.id.c2_p1:
                color = Player.PlayerColor.GREEN;
                break;
            case R.id.c3_p1:
                color = Player.PlayerColor.YELLOW;
                break;
            case R.id.c4_p1:
                color = Player.PlayerColor.BLUE;
                break;
            case R.id.c1_p2:
                color = Player.PlayerColor.RED;
                break;
            case R.id.c2_p2:
                color = Player.PlayerColor.GREEN;
                break;
            case R.id.c3_p2:
                color = Player.PlayerColor.YELLOW;
                break;
            case R.id.c4_p2:
                color = Player.PlayerColor.BLUE;
                break;
            case R.id.c1_p3:
                color = Player.PlayerColor.RED;
                break;
            case R.id.c2_p3:
                color = Player.PlayerColor.GREEN;
                break;
            case R.id.c3_p3:
                color = Player.PlayerColor.YELLOW;
                break;
            case R.id.c4_p3:
                color = Player.PlayerColor.BLUE;
                break;
            case R.id.c1_p4:
                color = Player.PlayerColor.RED;
                break;
            case R.id.c2_p4:
                color = Player.PlayerColor.GREEN;
                break;
            case R.id.c3_p4:
                color = Player.PlayerColor.YELLOW;
                break;
            case R.id.c4_p4:
                color = Player.PlayerColor.BLUE;
                break;

        }
        return color;
    }

    /**
     * Removes a row's earlier entry, if any, and returns its position, or the end of the list when
     * there is none, so a player who changes colour keeps their place.
     */
    private int removePicked(Player picked) {
        int index = this.players.indexOf(picked);
        if (picked == null || index < 0) {
            return this.players.size();
        }
        this.players.remove(index);
        return index;
    }

    /**
     * Duplicates are detected by colour only, and null entries are skipped. The new entry goes in
     * at index (at most the end of the list) and is returned; a colour already taken gives null.
     */
    private Player addPlayerIfAbsent(int index, Player.PlayerType playerType, Player.PlayerColor playerColor) {
        boolean isPlayerMapped = false;
        for (Player player : this.players) {
            if (player == null) {
                continue;
            }
            if (player.getPlayerColor().equals(playerColor)) {
                isPlayerMapped = true;
                break;
            }
        }
        if (!isPlayerMapped) {
            // Each new entry gets an empty string and the default avatar name; the type and colour
            // come from the calling row.
            Player player = Player.generateNewPlayer(4, playerType, playerColor, "", "default_avtar");
            // Clamping keeps add from throwing when the index lies past the size. That happens,
            // for instance, when row 1 places its partner at index + 1 after its own pick was
            // refused and nothing was inserted at index.
            this.players.add(Math.min(index, this.players.size()), player);
            return player;
        }
        return null;
    }

    class OpponentCountListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Once this runs, updateVisibility hides the count group, so the count cannot be
            // changed afterwards.
            opponentCount = opponentCountFor(checkedId);
            colorParent.setVisibility(View.VISIBLE);
            updateVisibility();
        }
    }

    /**
     * Row 1 is never hidden here. Rows 2 to 4 are shown cumulatively, so a count of 2 shows rows 1
     * to 3.
     */
    private void updateVisibility() {
        opponentGroup.setVisibility(View.GONE);
        player2Parent.setVisibility(View.GONE);
        player3Parent.setVisibility(View.GONE);
        player4Parent.setVisibility(View.GONE);
        if(opponentCount>0){
            player2Parent.setVisibility(View.VISIBLE);
            if(opponentCount>1){
                player3Parent.setVisibility(View.VISIBLE);
                if(opponentCount>2){
                    player4Parent.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    class PlayerComparator implements Comparator<Player>{

        @Override
        public int compare(Player o1, Player o2) {
            return comparePlayers(o1,o2);
        }

        public int comparePlayers(Player player1, Player player2){
            // All players compare equal, so the selection order is kept
            return 0;
        }
    }

    /**
     * Called from submitIfReady with exactly opponentCount + 1 entries, each in a different
     * colour.
     */
    public interface PlayersSelectedListener {
        void onPlayersSelected(Player[] players);
    }
}
