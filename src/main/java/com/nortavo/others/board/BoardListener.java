/*
 * Callbacks for board events: a move that was made, and the player whose turn comes next together
 * with a moveAgain flag.
 */
package com.nortavo.others.board;

import com.nortavo.others.localmo.Player;

public interface BoardListener {

    void onMove(Move move);
    void onPlayerTurn(Player player, boolean moveAgain);

}
