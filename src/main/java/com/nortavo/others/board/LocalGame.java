/*
 * Runs the turn, dice and move rules of a race board game and draws its tokens, keeping every
 * player's tokens in one Board registry of indexed cells. The constructor builds the die weights
 * and an empty registry, and addPlayer places each player's tokens and keeps players sorted by
 * color. A turn goes as follows: playTurn sets diceValue, getMoves builds and ranks one Move per
 * token, applyMove shifts the token between cells and sets its flags, and checkTurnEnd either
 * keeps the turn or calls advanceTurn. The multiplayer flag fixes the spawn roll at 6 and the
 * token count at 4; otherwise both come from GamePreferences. drawTokens maps cells to screen
 * positions through GameFragment's static layout maps.
 */
package com.nortavo.others.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.widget.LinearLayout;

import com.nortavo.game.LudoApp;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.game.cache.TokenBitmapCache;
import com.nortavo.multiplayer.GameFragment;
import com.nortavo.others.localmo.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class LocalGame {
    /**
     * Passed to every listener.onPlayerTurn call.
     */
    private boolean autoRoll;
    /**
     * May be null; each call on it is guarded.
     */
    private BoardListener listener;
    private List<Player> players;
    /**
     * -1 means no current player, and getCurrentPlayer then returns null.
     */
    private int currentPlayerIndex = -1;
    private int turnCount;
    private int rollCount;
    private boolean multiplayer;
    /**
     * Cell store shared by move building, move application and drawing; cells are looked up by the
     * integer indices kept in Moves and tokens.
     */
    private Board registry;
    /**
     * Set to true by applyRoll.
     */
    private boolean rolled;
    private int selectedIndex;
    /**
     * Last die face (1 to 6), or 0 after resetDiceValue. buildMoves, applyMove and checkTurnEnd
     * all read this field rather than take the value as an argument, so it must be set before they
     * run.
     */
    private int diceValue;
    private Set<Integer> lockedIds;
    /**
     * Color of the last human player who rolled, set in playTurn and compared in rollAsAi.
     */
    private Player.PlayerColor currentColor;
    private boolean extraTurn;
    /**
     * Die face to relative weight, read by rollWeighted; built once in the constructor.
     */
    private HashMap<Integer, Integer> weights;
    private int idleTurns;
    /**
     * True until one of the three roll methods runs; selectPlayer sets it back to true.
     */
    private boolean rollPending;
    private boolean paused;
    /**
     * Faces rolled since the current player's turn began; cleared by advanceTurn and selectPlayer
     * and scanned by the three-in-a-row checks.
     */
    private List<Integer> rollHistory;

    /**
     * Leaves players, lockedIds, weights, registry and rollHistory unset; the other constructor is
     * the one that creates them.
     */
    public LocalGame() {

    }

    public LocalGame(boolean multiplayer) {
        // Must be assigned before buildWeightMap, which branches on it.
        this.multiplayer = multiplayer;
        players = new ArrayList<>();
        lockedIds = new HashSet<Integer>();
        weights = buildWeightMap();
        // players is still empty here, so this only creates an empty Board; tokens arrive through
        // addPlayer.
        initTokenRegistry();
        idleTurns = 0;
        rollPending = true;
        rollHistory = new ArrayList<Integer>();
    }

    /**
     * Gives faces 1 to 6 a weight of 1 and the spawn face a weight of 2. Multiplayer:
     * {1:1,2:1,3:1,4:1,5:1,6:2}, total 7. Offline with spawn value 6 and the second-spawn
     * preference on, both 6 and 1 get 2 (total 8); with spawn value 3 and that preference on, 3
     * and 6 get 2.
     */
    private HashMap buildWeightMap() {
        HashMap<Integer, Integer> output = new HashMap<>();
        for (int i = 1; i < 7; i++) {
            if (multiplayer) {
                if (i == 6) {
                    output.put(i, 2);
                } else {
                    output.put(i, 1);
                }
            } else {
                int spawnValue = GamePreferences.getInstance().getSpawnValue(LudoApp.getAppContext());
                // The second spawn face is 1 when the spawn value is 6, and 6 for any other spawn
                // value.
                if (i == spawnValue || (GamePreferences.getInstance().useSecondSpawnParent(LudoApp.getAppContext()) && i == (spawnValue == 6 ? 1 : 6))) {
                    output.put(i, 2);
                } else {
                    output.put(i, 1);
                }
            }
        }
        return output;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setListener(BoardListener listener) {
        this.listener = listener;
    }

    public boolean isRolled() {
        return this.rolled;
    }

    public int getRollCount() {
        return rollCount;
    }

    public void incrementRollCount() {
        rollCount++;
    }

    public void setRollCount(int i) {
        this.rollCount = i;
    }

    public int getTurnCount() {
        return turnCount;
    }

    public int getIdleTurns() {
        return idleTurns;
    }

    public void setIdleTurns(int turns) {
        this.idleTurns = turns;
    }

    public boolean isExtraTurn() {
        return this.extraTurn;
    }

    public void setExtraTurn(boolean extraTurn) {
        this.extraTurn = extraTurn;
    }

    public void setTurnCount(int turnCount) {
        this.turnCount = turnCount;

    }

    private void initTokenRegistry() {
        registry = new Board();
        for (Player player : players) {
            for (BoardField pawn : player.getTokens()) {
                registry.placeOnBoard(pawn);
            }
        }
    }

    /**
     * Tokens go into the registry before the sort; sorting then reorders players by color ordinal,
     * so an index taken before this call may point to a different player afterwards.
     */
    public void addPlayer(Player player) {
        players.add(player);
        for (BoardField pawn : player.getTokens()) {
            registry.placeOnBoard(pawn);
        }
        Collections.sort(players, new ColorOrderComparator());
    }

    public int getCurrentPlayerIndex() {
        return currentPlayerIndex;
    }

    public void setCurrentPlayerIndex(int currentPlayer) {
        this.currentPlayerIndex = currentPlayer;
    }

    public List<Player> getPlayers() {
        return players;
    }

    /**
     * No bounds check beyond -1: an index at or past players.size() makes players.get throw.
     */
    public Player getCurrentPlayer() {
        return currentPlayerIndex > -1 ? players.get(currentPlayerIndex) : null;
    }

    /**
     * A value of 0 passes the turn through advanceTurn; any other value becomes the new player
     * index directly, so index 0 can only be reached by wrapping. The chosen player's roll count
     * and unmovable flag are reset as a new turn.
     */
    public void applyRoll(int value) {
        this.rolled = true;
        if (value == 0) {
            advanceTurn();
        } else {
            this.currentPlayerIndex = value;
            getCurrentPlayer().setDiceRolls(0);
            getCurrentPlayer().setLastMoveWasUnmovable(false);
        }
    }

    /**
     * Counts one more roll for the current player while that player still has tokens off home;
     * both player types get the same increment. checkTurnEnd compares this count with 3.
     */
    public void addDiceRoll() {
        Player player = getCurrentPlayer();
        if (player != null) {
            if (multiplayer) {
                if (player.getHomeTokens().length < 4) {
                    if (player.getPlayerType().equals(Player.PlayerType.AI)) {
                        player.setDiceRolls(player.getDiceRolls() + 1);
                    } else {
                        player.setDiceRolls(player.getDiceRolls() + 1);
                    }
                }
            } else {
                if (player.getHomeTokens().length < GamePreferences.getInstance().getTokenCount(LudoApp.getAppContext())) {
                    if (player.getPlayerType().equals(Player.PlayerType.AI)) {
                        player.setDiceRolls(player.getDiceRolls() + 1);
                    } else {
                        player.setDiceRolls(player.getDiceRolls() + 1);
                    }
                }

            }
        }
    }

    /**
     * Parsed as A || B || (!C && !D && !E): the turn passes when the last move was unmovable, when
     * every token is home, or when no bonus applies. In multiplayer the bonuses are a 6 with fewer
     * than 3 rolls, a capture or a token reaching home; e.g. diceValue 6 with 1 roll keeps the
     * turn, while 6 with 3 rolls keeps it only after a capture or home arrival.
     */
    public void checkTurnEnd() {
        if (getCurrentPlayer() != null) {
            if (multiplayer) {
                if (getCurrentPlayer().isLastMoveWasUnmovable() || getCurrentPlayer().getHomeTokens().length >= 4 ||
                        !(diceValue == 6 && getCurrentPlayer().getDiceRolls() < 3) &&
                                !getCurrentPlayer().isEnemyKill() &&
                                !getCurrentPlayer().isTokenHome()) {
                    advanceTurn();
                } else {
                    // Keeping the turn consumes the capture and home flags so they grant only one
                    // extra roll, and the listener is told the same player goes again.
                    getCurrentPlayer().setEnemyKill(false);
                    getCurrentPlayer().setTokenHome(false);
                    if (listener != null) {
                        listener.onPlayerTurn(getCurrentPlayer(), autoRoll);
                    }
                }
            } else if (getCurrentPlayer().isLastMoveWasUnmovable() || getCurrentPlayer().getHomeTokens().length >= GamePreferences.getInstance().getTokenCount(LudoApp.getAppContext()) ||
                    !((isRolledSpawnValue() && getCurrentPlayer().getDiceRolls() < 3 && !hasStreakBonus())
                            || (getCurrentPlayer().isEnemyKill() && GamePreferences.getInstance().isTurnOnKill(LudoApp.getAppContext())) ||
                            (getCurrentPlayer().isTokenHome() && GamePreferences.getInstance().isTurnOnHome(LudoApp.getAppContext())))) {
                // Offline bonuses: the spawn face with fewer than 3 rolls and no streak penalty,
                // or a capture or home arrival when the matching preference is on.
                advanceTurn();
            } else {
                // Unlike the multiplayer branch, keeping the turn here does not call the listener.
                getCurrentPlayer().setEnemyKill(false);
                getCurrentPlayer().setTokenHome(false);
            }
        }
    }

    /**
     * With the consecutive-roll preference on, three spawn faces in a row at the start of this
     * turn return true and so cancel the spawn-face bonus in checkTurnEnd. Sixes are counted when
     * the spawn value is 6, ones for any other spawn value.
     */
    private boolean hasStreakBonus() {
        if (!GamePreferences.getInstance().isConsecutiveRollCutsCoin(LudoApp.getAppContext())) {
            return false;
        } else {
            if (GamePreferences.getInstance().getSpawnValue(LudoApp.getAppContext()) == 6) {
                return hasRolledThreeSixes();
            } else {
                return hasRolledThreeOnes();
            }
        }
    }

    private boolean isRolledSpawnValue() {
        return diceValue == GamePreferences.getInstance().getSpawnValue(LudoApp.getAppContext());
    }

    public void resetDiceValue() {
        diceValue = 0;
    }

    /**
     * One Move per token in the player's token order, UNMOVABLE ones included, so the list length
     * equals the token count.
     */
    private List<Move> buildMoves(Player player) {
        List<Move> moves = new ArrayList<Move>();
        BoardField[] pawns = player.getTokens();
        for (BoardField pawn : pawns) {
            moves.add(buildMoveForToken(pawn, diceValue));
        }
        return moves;
    }

    public List<Move> getMoves(Player player) {
        List<Move> moveList = buildMoves(player);
        return sortMoves(moveList);
    }


    /**
     * The move's position is the source cell index and steps the destination cell index. Returns
     * false for null arguments, an UNMOVABLE move, or a token missing from its source cell.
     */
    public boolean applyMove(Move move, Player currentPlayer) {
        boolean success = true;
        if (move != null && currentPlayer != null) {
            BoardCell currentCell = registry.getCellAt(move.getPosition());
            BoardCell targetCell = registry.getCellAt(move.getSteps());
            if (!move.getType().equals(Move.MoveType.UNMOVABLE)) {
                // Captures never happen on safe-zone cells; the test uses the moving token's
                // color, while findEnemyField uses the player's color.
                if (!targetCell.isEmpty() && !targetCell.getKind().equals(BoardCell.FieldKind.SAFE_ZONE)) {
                    if (targetCell.hasEnemyTokens(move.getBoardField().getColor())) {
                        BoardField enemyToken = targetCell.findEnemyField(currentPlayer.getPlayerColor());
                        if (enemyToken != null) {
                            // The return trip of the captured token is built by createMove and
                            // handed to the listener; this method does not move the captured token
                            // itself.
                            Move m = createMove(enemyToken);
                            if (listener != null) {
                                listener.onMove(m);
                            }
                            BoardField refPawn = findToken(move.getBoardField().getColor(), move.getBoardField().getIndex());
                            // Marks the capturing token, which lifts the must-kill link override
                            // in buildMoveForToken, isThreatened and getCellAfterSteps for it.
                            refPawn.setCapturable(true);
                            currentPlayer.setEnemyKill(true);
                        }
                    }
                }
                BoardField originalPawn = currentCell.removeField(move.getBoardField());
                if (originalPawn != null) {
                    // The player's own token instance is looked up by color and index, so that
                    // instance, with the flags set below, is what goes into the target cell.
                    BoardField boardField = findToken(originalPawn.getColor(), originalPawn.getIndex());
                    targetCell.addField(boardField);
                    if (targetCell.getKind().equals(BoardCell.FieldKind.HOME)) {
                        boardField.setEntry(true);
                        boardField.setSafe(false);
                        boardField.setOccupied(false);
                        boardField.setExit(false);

                        // Occupancy counts steps travelled since leaving base: a spawn sets it to
                        // 1 and each later move adds the die, e.g. 1 + 4 gives 5.
                        boardField.setOccupancy(boardField.getOccupancy() + diceValue);

                        currentPlayer.setTokenHome(true);
                        if (multiplayer) {
                            if (currentPlayer.getHomeTokens().length == 4) {
                                currentPlayer.setGameOver(true);
                            }
                        } else {
                            if (currentPlayer.getHomeTokens().length == GamePreferences.getInstance().getTokenCount(LudoApp.getAppContext())) {
                                currentPlayer.setGameOver(true);
                            }
                        }

                    } else if (targetCell.getKind().equals(BoardCell.FieldKind.SAFE_ZONE)) {
                        boardField.setEntry(false);
                        boardField.setSafe(true);
                        boardField.setOccupied(false);
                        boardField.setExit(true);
                        // Leaving a BASE cell is a spawn, which counts as one step whatever the
                        // die showed.
                        if (currentCell.getKind().equals(BoardCell.FieldKind.BASE)) {
                            boardField.setOccupancy(1);
                        } else {
                            boardField.setOccupancy(boardField.getOccupancy() + diceValue);
                        }
                    } else if (targetCell.getKind().equals(BoardCell.FieldKind.NORMAL)) {
                        boardField.setEntry(false);
                        boardField.setSafe(true);
                        boardField.setOccupied(false);
                        boardField.setExit(false);
                        boardField.setOccupancy(boardField.getOccupancy() + diceValue);
                    }
                    // targetIndex is what drawTokens, createMove and the safety checks use to find
                    // the token's cell.
                    boardField.setTargetIndex(targetCell.getIndex());
                } else {
                    success = false;
                }
            } else {
                success = false;
            }
            // A capture or home arrival takes one back off the roll count, so the bonus roll does
            // not count toward the limit of 3 in checkTurnEnd.
            if (currentPlayer.isEnemyKill() || currentPlayer.isTokenHome()) {
                currentPlayer.setDiceRolls(currentPlayer.getDiceRolls() - 1);
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Moves the token out of the move's position cell into its steps cell and gives it the flags
     * buildMoveForToken reads as in base (occupied, occupancy 0). A Move from createMove has a
     * free base cell as its steps, so applying this to one sends the token home to base. Returns
     * true for any non-null move.
     */
    public boolean revertMove(Move move) {
        boolean success = false;
        if (move != null) {
            BoardCell currentCell = registry.getCellAt(move.getPosition());
            BoardCell targetCell = registry.getCellAt(move.getSteps());
            BoardField originalPawn = currentCell.removeField(move.getBoardField());
            BoardField boardField = findToken(originalPawn.getColor(), originalPawn.getIndex());
            if (boardField != null) {
                boardField.setEntry(false);
                boardField.setSafe(false);
                boardField.setOccupied(true);
                boardField.setExit(false);
                boardField.setOccupancy(0);
                boardField.setCapturable(false);
                boardField.setTargetIndex(targetCell.getIndex());
                targetCell.addField(boardField);
            }
            success = true;
        }
        return success;
    }

    /**
     * Builds the return-to-base move for a token. The path walks back from its cell up to
     * occupancy steps along getPreviousIndex links. A result of -10 jumps straight to the free base
     * cell. Any other negative result ends the path early.
     */
    private Move createMove(BoardField boardField) {
        Move move = new Move();
        move.setBoardField(boardField);
        // Position is the token's current cell and steps the base cell it returns to; the path
        // below is only the walk back.
        move.setPosition(boardField.getTargetIndex());
        move.setSteps(getFreeBaseIndex(boardField));
        move.setType(Move.MoveType.NORMAL);
        int finalTargetIndex = -1;
        BoardCell targetCell = registry.getCellAt(boardField.getTargetIndex());
        // One step back for each step travelled, e.g. occupancy 5 gives at most five entries in
        // the path.
        int limit = boardField.getOccupancy();
        while (limit > 0 && targetCell != null) {
            finalTargetIndex = targetCell.getPreviousIndex(boardField.getColor());
            if (finalTargetIndex > -1) {
                targetCell = registry.getCellAt(finalTargetIndex);
                move.addToPath(finalTargetIndex);
            } else if (finalTargetIndex == -10) {
                targetCell = registry.getCellAt(move.getSteps());
                move.addToPath(move.getSteps());
            } else {
                targetCell = null;
            }
            limit--;
        }
        return move;
    }

    private int getFreeBaseIndex(BoardField boardField) {
        return registry.freeCellIndex(boardField);
    }

    /**
     * Sorts in place and returns the same list. Moves of different types are ordered by MoveType
     * ordinal, lowest first, so that enum's declaration order sets the ranking. Within one type,
     * the token with the higher occupancy comes first: occupancies 10 and 3 put 10 ahead. If
     * either destination cell is missing, the pair counts as equal; Collections.sort is stable, so
     * equal pairs keep token order.
     */
    private List<Move> sortMoves(List<Move> list) {
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareMoves((Move) lhs, (Move) rhs);
            }

            public int compareMoves(Move o1, Move o2) {

                boolean isEqual = o1.getType().equals(o2.getType());
                int direction = -1;
                if (isEqual) {
                    if (registry.getCellAt(o1.getSteps()) != null && registry.getCellAt(o2.getSteps()) != null) {
                        if (o1.getBoardField().getOccupancy() <= o2.getBoardField().getOccupancy()) {
                            direction = o1.getBoardField().getOccupancy() < o2.getBoardField().getOccupancy() ? 1 : 0;
                        }
                    } else {
                        direction = 0;
                    }
                } else {
                    if (o1.getType().ordinal() < o2.getType().ordinal()) {
                        direction = -1;
                    } else if (o1.getType().ordinal() > o2.getType().ordinal()) {
                        direction = 1;
                    } else {
                        direction = 0;
                    }
                }
                return direction;
            }
        });
        return list;
    }

    private Move buildMoveForToken(BoardField pawn, int diceValue) {
        Move result = new Move();
        result.setBoardField(pawn);
        // An occupied token sits in base and can only spawn onto the first cell of its color's
        // path.
        if (pawn.isOccupied()) {
            if (multiplayer) {
                if (diceValue == 6) {
                    BoardCell possibleCell = registry.findAvailableCell(pawn);
                    if (possibleCell != null) {
                        // The spawn target is the next cell after the free base cell along this
                        // color's links, and it is the only entry in the path.
                        int selectedSpawnIndex = possibleCell.getNextIndex(pawn.getColor());
                        BoardCell trackCell = registry.getCellAt(selectedSpawnIndex);
                        result.setPosition(possibleCell.getIndex());
                        result.setSteps(trackCell.getIndex());
                        result.addToPath(selectedSpawnIndex);
                        result.setType(Move.MoveType.SPAWN);
                    } else {
                        result.setType(Move.MoveType.UNMOVABLE);
                    }
                } else {
                    result.setType(Move.MoveType.UNMOVABLE);
                }
            } else {
                // Offline a spawn needs the spawn face, or the second spawn face when that
                // preference is on, or three leading sixes in rollHistory when the
                // consecutive-spawn preference is on.
                if (diceValue == GamePreferences.getInstance().getSpawnValue(LudoApp.getAppContext()) ||
                        (GamePreferences.getInstance().useSecondSpawnParent(LudoApp.getAppContext()) && diceValue == (GamePreferences.getInstance().getSpawnValue(LudoApp.getAppContext()) == 6 ? 1 : 6)) ||
                        (GamePreferences.getInstance().isConsecutiveSpawnsToken(LudoApp.getAppContext()) && hasRolledThreeSixes())) {
                    BoardCell possibleCell = registry.findAvailableCell(pawn);
                    if (possibleCell != null) {
                        int selectedSpawnIndex = possibleCell.getNextIndex(pawn.getColor());
                        BoardCell trackCell = registry.getCellAt(selectedSpawnIndex);
                        result.setPosition(possibleCell.getIndex());
                        result.setSteps(trackCell.getIndex());
                        result.addToPath(selectedSpawnIndex);
                        result.setType(Move.MoveType.SPAWN);
                    } else {
                        result.setType(Move.MoveType.UNMOVABLE);
                    }
                } else {
                    result.setType(Move.MoveType.UNMOVABLE);
                }
            }
        } else if (pawn.isSafe()) {
            BoardCell current = registry.findTrackCell(pawn);
            if (current != null) {
                BoardCell target = current;
                int limit = 1;
                while (limit <= diceValue && target != null) {
                    int targetIndex = -1;
                    if (multiplayer) {
                        targetIndex = target.getNextIndex(pawn.getColor());
                    } else {
                        targetIndex = target.getNextIndex(pawn.getColor());
                        // Under the must-kill preference, a token not yet flagged capturable takes
                        // getCommonNextIndex whenever it gives a cell, and getNextIndex only when
                        // it returns -1.
                        if (GamePreferences.getInstance().isMustKill(LudoApp.getAppContext()) && !pawn.isCapturable()) {
                            int commonTargetIndex = target.getCommonNextIndex(pawn.getColor());
                            if (commonTargetIndex > -1) {
                                targetIndex = commonTargetIndex;
                            }
                        }
                    }
                    if (targetIndex > -1) {
                        target = registry.getCellAt(targetIndex);
                        result.addToPath(targetIndex);
                    } else {
                        // A link of -1 ends the walk early, which leaves target null and makes the
                        // move UNMOVABLE; e.g. die 4 with only three links left.
                        target = null;
                    }
                    limit++;
                }
                if (target != null) {
                    result.setPosition(current.getIndex());
                    result.setSteps(target.getIndex());
                    // First match wins: KILL, HOME, UNDERGROUND, ESCAPE, STEALTH_CHASE,
                    // EARLY_STEALTH, EXPENDABLE, HIGH_RISK, then NORMAL. This order only assigns
                    // the type; sortMoves ranks by MoveType ordinal. isSafePath checks the token's
                    // current cell, while isThreatened and hasEnemyBehind check around the landing
                    // cell.
                    if (target.hasEnemyTokens(pawn.getColor()) && !target.getKind().equals(BoardCell.FieldKind.SAFE_ZONE)) {
                        result.setType(Move.MoveType.KILL);
                    } else if (target.getKind().equals(BoardCell.FieldKind.HOME)) {
                        result.setType(Move.MoveType.HOME);
                    } else if (target.getKind().equals(BoardCell.FieldKind.SAFE_ZONE) && isDeepInBoard(pawn)) {
                        result.setType(Move.MoveType.UNDERGROUND);
                    } else if (!isSafePath(pawn)) {
                        result.setType(Move.MoveType.ESCAPE);
                    } else if (isThreatened(diceValue, pawn) && !hasEnemyBehind(diceValue, pawn)) {
                        result.setType(Move.MoveType.STEALTH_CHASE);
                    } else if (target.getKind().equals(BoardCell.FieldKind.SAFE_ZONE)) {
                        result.setType(Move.MoveType.EARLY_STEALTH);
                    } else if (isThreatened(diceValue, pawn) && hasEnemyBehind(diceValue, pawn)) {
                        result.setType(Move.MoveType.EXPENDABLE);
                    } else if (isSafePath(pawn) && hasEnemyBehind(diceValue, pawn)) {
                        result.setType(Move.MoveType.HIGH_RISK);
                    } else {
                        result.setType(Move.MoveType.NORMAL);
                    }
                } else {
                    result.setType(Move.MoveType.UNMOVABLE);
                }
            } else {
                result.setType(Move.MoveType.UNMOVABLE);
            }
        } else {
            // Neither occupied nor safe; applyMove leaves a home token in this state.
            result.setType(Move.MoveType.UNMOVABLE);
        }
        return result;
    }

    /**
     * Moves to the next player in sorted order, wrapping to 0, and starts a clean turn: empty roll
     * history, zero rolls, unmovable flag cleared. The listener is then asked to start that
     * player's turn.
     */
    private void advanceTurn() {
        currentPlayerIndex++;
        if (currentPlayerIndex >= players.size()) {
            currentPlayerIndex = 0;
        }
        rollHistory.clear();
        getCurrentPlayer().setLastMoveWasUnmovable(false);
        getCurrentPlayer().setDiceRolls(0);
        if (listener != null) {
            listener.onPlayerTurn(players.get(currentPlayerIndex), autoRoll);
        }
    }

    /**
     * Each branch picks one of three rolls: the spawn face when the player has been stuck more
     * than 3 turns, a weighted roll when no token is on the track, otherwise a uniform roll. Smart
     * robot mode uses this for every player with no AI adjustment and does not record
     * currentColor. Every roll is appended to rollHistory.
     */
    public void playTurn() {
        if (GamePreferences.getInstance().isSmartRobotMode()) {
            if (isStuckTooLong()) {
                rollSpawnValue();
            } else {
                if (isHomeComplete()) {
                    rollWeighted();
                } else {
                    rollRandom();
                }
            }
            rollHistory.add(diceValue);
        } else {
            Player player = getCurrentPlayer();
            if (player != null) {
                if (player.getPlayerType().equals(Player.PlayerType.AI)) {
                    if (isStuckTooLong()) {
                        rollSpawnValue();
                    } else if (isHomeComplete()) {
                        rollWeighted();
                    } else {
                        rollRandom();
                    }
                    // The AI roll is picked the normal way first, and may then be shifted by
                    // rollAsAi.
                    maybeRollAsAi(player);
                    rollHistory.add(diceValue);
                } else {
                    // Stored so later AI rolls can compare it with BoardCell.enemyColor.
                    currentColor = player.getPlayerColor();
                    GamePreferences.getInstance().setHomeTokenCount(player.getHomeTokens().length);
                    if (isStuckTooLong()) {
                        rollSpawnValue();
                    } else if (isHomeComplete()) {
                        rollWeighted();
                    } else {
                        rollRandom();
                    }
                    rollHistory.add(diceValue);
                }

            }
        }

    }


    // The more often the app has been opened, the less often the AI roll gets adjusted.
    private void maybeRollAsAi(Player player) {
        // rand is 0 to 9: fewer than 5 opens always adjust, 5 to 9 adjust nine times in ten (rand
        // != 1), 10 to 69 eight in ten, 70 to 299 seven in ten, 300 to 499 half the time. From 500
        // opens on, the open count's parity decides and rand is not used.
        int rand = new Random().nextInt(10);
        int appOpenCount = GamePreferences.getInstance().getAppOpenCount();
        if (appOpenCount < 5) {
            rollAsAi(player);
        } else if (appOpenCount < 10) {
            if (rand != 1) {
                rollAsAi(player);
            }
        } else if (appOpenCount < 70) {
            if (rand < 8) {
                rollAsAi(player);
            }
        } else if (appOpenCount < 300) {
            if (rand < 7) {
                rollAsAi(player);
            }
        } else if (appOpenCount < 500) {
            if (rand < 5) {
                rollAsAi(player);
            }
        } else {
            if (appOpenCount % 2 == 0) {
                rollAsAi(player);
            }
        }
    }

    /**
     * If any of the AI's moves with the rolled value would be a KILL while the stored color equals
     * BoardCell.enemyColor, the die shifts by one: 6 becomes 5, any other value goes up by 1. The
     * new value is not checked again. Before any human has rolled there is no stored color, and
     * the roll stands.
     */
    private void rollAsAi(Player player) {
        Log.d("LudoMenu", "Local Game.rollDice as AI rolledValue:" + diceValue);

        // Moves are built from the diceValue already rolled, since buildMoves reads the field.
        List<Move> moveList = buildMoves(player);
        for (Move move : moveList) {
            if (move.getType().equals(Move.MoveType.KILL) && currentColor != null && currentColor.equals(BoardCell.enemyColor)) {
                if (diceValue == 6) {
                    diceValue = 5;
                } else {
                    diceValue += 1;
                }
                // Stops after the first KILL found, so the die is shifted at most once per roll.
                break;
            }
        }
        moveList.clear();
        Log.d("LudoMenu", "Local Game.rollDice as AI rolledValue After:" + diceValue);
        Log.d("LudoMenu", "Local Game.rollDice as AI normal:" + currentColor + " Enemy:" + BoardCell.enemyColor);
        System.gc();
    }

    /**
     * True when home and base tokens together make up every token, so none is on the track; e.g. 4
     * tokens, 1 home and 3 in base. playTurn then favors the spawn face.
     */
    private boolean isHomeComplete() {
        Player player = getCurrentPlayer();
        int tokenCount = multiplayer ? 4 : GamePreferences.getInstance().getTokenCount(LudoApp.getAppContext());
        if (player != null) {
            return player.getHomeTokens().length + player.getBaseTokens().length == tokenCount;
        } else {
            return false;
        }
    }

    private boolean isStuckTooLong() {
        // Triggers from 4 stuck turns on.
        return getCurrentPlayer().getStuckForTurns() > 3;
    }

    private void rollRandom() {
        diceValue = new Random().nextInt(6) + 1;
        rollPending = false;
    }

    private void rollWeighted() {
        diceValue = pickWeighted(weights);
        rollPending = false;
    }

    private void rollSpawnValue() {
        // Forces a spawn: 6 in multiplayer, otherwise the configured spawn value.
        diceValue = multiplayer ? 6 : GamePreferences.getInstance().getSpawnValue(LudoApp.getAppContext());
        rollPending = false;
    }

    /**
     * Walks faces 1 to 6, adding weights until the running total passes one random bound drawn
     * from 0 to the total weight, so each face comes with its share of the weights. Math.max
     * keeps the result at 1 or higher.
     */
    private int pickWeighted(HashMap<Integer, Integer> weights) {
        // Example with weights {1:1,2:1,3:1,4:1,5:1,6:2}, total 7, bound 0 to 6: bound 0 stops
        // after face 1 (total 1 > 0) and returns 1, while bounds 5 and 6 both run through face 6
        // (total 7) and return 6, so 6 comes up two times in seven. Faces must be keyed 1 to 6 and
        // the total must be above 0 for nextInt.
        int index = 1, total = 0, bound = new Random().nextInt(totalWeight(weights));
        while (total <= bound) {
            total += weights.get(index);
            index++;
        }

        return Math.max(1, index - 1);
    }

    /**
     * Sum of all weights, e.g. 7 for the multiplayer map.
     */
    private int totalWeight(HashMap<Integer, Integer> weights) {
        int total = 0;
        for (int i : weights.keySet()) {
            total += weights.get(i);
        }
        return total;
    }

    /**
     * Collects the cell under each token, orders the cells by getIndexForRotation from highest to
     * lowest, and draws the tokens each cell holds in that order. Cell layouts come from
     * GameFragment, so nothing is drawn until its cellLayouts is filled.
     */
    public void drawTokens(final Context context, Canvas canvas, Paint paint, final float rotation) {
        List<BoardCell> boardList = new ArrayList<BoardCell>();
        for (Player player : players) {
            for (BoardField pawn : player.getTokens()) {

                boardList.add(registry.getCellAt(pawn.getTargetIndex()));
            }
        }
        Collections.sort(boardList, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareBoards((BoardCell) lhs, (BoardCell) rhs);
            }

            public int compareBoards(BoardCell o1, BoardCell o2) {
                int direction = -1;
                if (o1.getIndexForRotation((int) rotation) > o2.getIndexForRotation((int) rotation)) {
                    direction = -1;
                } else if (o1.getIndexForRotation((int) rotation) < o2.getIndexForRotation((int) rotation)) {
                    direction = 1;
                } else {
                    direction = 0;
                }
                return direction;
            }
        });
        for (BoardCell board : boardList) {
            for (int pawnIndex = 0; pawnIndex < board.getFieldCount(); pawnIndex++) {
                BoardField pawn = board.getField(pawnIndex);
                BoardField boardField = findToken(pawn.getColor(), pawn.getIndex());
                if (boardField != null) {
                    // Layouts not yet measured: skip this token rather than index an empty map.
                    if (GameFragment.cellLayouts == null || GameFragment.cellLayouts.isEmpty())
                        continue;
                    LinearLayout cellLayout = GameFragment.cellLayouts.get(boardField.getTargetIndex());
                    Bitmap bitmap = TokenBitmapCache.getInstance().getToken(context, boardField.getColor());
                    if (bitmap != null) {
                        int[] startingPoint = GameFragment.cellLocations.get(boardField.getTargetIndex());
                        // spawnIndex and previousIndex hold the token's cached screen x and y
                        // here; they are filled from the cell's on-screen location while either is
                        // still 0.
                        if (boardField.getSpawnIndex() == 0 || boardField.getPreviousIndex() == 0) {
                            boardField.setSpawnIndex(startingPoint[0]);
                            boardField.setPreviousIndex(startingPoint[1]);
                        }
                        int indexSpace = 0;
                        // A collision means the token's cached point lies inside this cell's
                        // bounds. Tokens then share the width: with width 90 and 2 tokens, each
                        // slot is 90 / 3 = 30, so token 0 sits at 30 and token 1 at 60. Otherwise
                        // the token is centered at width / 2.
                        boolean collision = isPointInLayout(board.getIndex(), rotation, boardField.getSpawnIndex(), boardField.getPreviousIndex());
                        // Outside a collision fieldCount feeds nothing below, since both the
                        // spacing and widthCorrector use it only when collision is true.
                        int fieldCount = collision ? board.getFieldCount() : board.getFieldCount() > 1 ? board.getFieldCount() - 1 : board.getFieldCount();
                        indexSpace = collision ? cellLayout.getWidth() / (fieldCount + 1) : cellLayout.getWidth() / 2;
                        if (collision) {
                            if (pawnIndex > 0) {
                                indexSpace += (indexSpace * pawnIndex);
                            }
                        }
                        // Crowded tokens that are not spawnable shrink to bitmap width /
                        // fieldCount, e.g. 60 / 2 = 30 pixels.
                        int widthCorrector = (collision && !boardField.isSpawnable()) ? bitmap.getWidth() / (fieldCount) : bitmap.getWidth();
                        // Keeps a 47 by 73 width to height ratio, with a top shift of 9/73 of the
                        // height; a width of 47 gives height 73 and shift 9.
                        int heightCorrector = widthCorrector * 73 / 47;
                        int topCorrector = heightCorrector * 9 / 73;
                        int top = 0;
                        int left = 0;
                        // Rotation picks the signs: at 90 and 180 the slot offset goes left, and
                        // at 180 and 270 the half-height offset goes up.
                        if (rotation == 270) {
                            top = boardField.getPreviousIndex() - (cellLayout.getHeight() / 2) - heightCorrector + topCorrector;
                            left = boardField.getSpawnIndex() + indexSpace - widthCorrector / 2;
                        } else if (rotation == 180) {
                            top = boardField.getPreviousIndex() - (cellLayout.getHeight() / 2) - heightCorrector + topCorrector;
                            left = boardField.getSpawnIndex() - indexSpace - widthCorrector / 2;
                        } else if (rotation == 90) {
                            top = boardField.getPreviousIndex() + (cellLayout.getHeight() / 2) - heightCorrector + topCorrector;
                            left = boardField.getSpawnIndex() - indexSpace - widthCorrector / 2;
                        } else {
                            top = boardField.getPreviousIndex() + (cellLayout.getHeight() / 2) - heightCorrector + topCorrector;
                            left = boardField.getSpawnIndex() + indexSpace - widthCorrector / 2;
                        }
                        Rect src = new Rect(left, top, left + widthCorrector, top + heightCorrector);
                        // A null source draws the whole bitmap scaled into this rectangle, so the
                        // Rect named src is the destination.
                        canvas.drawBitmap(bitmap, null, src, paint);
                    }
                }
            }
        }
    }

    /**
     * Inclusive rectangle test from the cell's stored corner, extending by the layout size in a
     * direction set by rotation: right and down at 0 (any other value), left and down at 90, left
     * and up at 180, right and up at 270.
     */
    private boolean isPointInLayout(int boardIndex, float rotation, int x, int y) {
        LinearLayout cellLayout = GameFragment.cellLayouts.get(boardIndex);
        int[] startingPoint = GameFragment.cellLocations.get(boardIndex);
        boolean success = false;
        if (rotation == 270) {
            if (x >= startingPoint[0] &&
                    x <= startingPoint[0] + cellLayout.getWidth() &&
                    y <= startingPoint[1] &&
                    y >= startingPoint[1] - cellLayout.getHeight()) {
                success = true;
            }
        } else if (rotation == 180) {
            if (x <= startingPoint[0] &&
                    x >= startingPoint[0] - cellLayout.getWidth() &&
                    y <= startingPoint[1] &&
                    y >= startingPoint[1] - cellLayout.getHeight()) {
                success = true;
            }
        } else if (rotation == 90) {
            if (x <= startingPoint[0] &&
                    x >= startingPoint[0] - cellLayout.getWidth() &&
                    y >= startingPoint[1] &&
                    y <= startingPoint[1] + cellLayout.getHeight()) {
                success = true;
            }
        } else {
            if (x >= startingPoint[0] &&
                    x <= startingPoint[0] + cellLayout.getWidth() &&
                    y >= startingPoint[1] &&
                    y <= startingPoint[1] + cellLayout.getHeight()) {
                success = true;
            }
        }
        return success;
    }

    /**
     * A game still has players when more than one player has tokens off home.
     */
    public boolean hasMultiplePlayersActive() {
        int activePlayers = 0;
        if (multiplayer) {
            for (Player player : players) {
                if (player.getHomeTokens().length < 4) {
                    activePlayers++;
                }
            }
            if (activePlayers > 1) {
                return true;
            }
        } else {
            for (Player player : players) {
                if (player.getHomeTokens().length < GamePreferences.getInstance().getTokenCount(LudoApp.getAppContext())) {
                    activePlayers++;
                }
            }
            if (activePlayers > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while at least one NORMAL-type player still has tokens off home.
     */
    public boolean isVsComputerRunning() {
        int activePlayers = 0;
        Log.i("Game", "isVsComputerGameRunning: inside");
        if (multiplayer) {
            for (Player player : players) {
                if (player.getPlayerType().equals(Player.PlayerType.NORMAL) && player.getHomeTokens().length < 4) {
                    activePlayers++;
                }
            }
            Log.i("Game", "isVsComputerGameRunning: isMultiplayerGame:" + multiplayer + ", player count:" + activePlayers);
            if (activePlayers > 0) {
                return true;
            }
        } else {
            for (Player player : players) {
                if (player.getPlayerType().equals(Player.PlayerType.NORMAL) && player.getHomeTokens().length < GamePreferences.getInstance().getTokenCount(LudoApp.getAppContext())) {
                    activePlayers++;
                }
            }
            Log.i("Game", "isVsComputerGameRunning: player count:" + activePlayers);
            if (activePlayers > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isRollPending() {
        return rollPending;
    }

    public void setRollPending(boolean rollPending) {
        this.rollPending = rollPending;
    }

    /**
     * Delegates to the registry with the current player; the index comes straight from
     * currentPlayerIndex.
     */
    public BoardField[] getTokensOfCurrent(int currentIndex) {
        Player player = players.get(getCurrentPlayerIndex());
        return registry.getPawnsAt(player, currentIndex);
    }

    public int getDiceValue() {
        return diceValue;
    }

    /**
     * Returns the instance held by the Player, which applyMove, revertMove and drawTokens rely on
     * so that flag changes land on the player's own tokens. break leaves only the inner loop, so
     * with two players of one color the later match wins; returns null if nothing matches.
     */
    public BoardField findToken(Player.PlayerColor color, int index) {
        BoardField output = null;
        for (Player player : players) {
            if (player.getPlayerColor().equals(color)) {
                for (BoardField token : player.getTokens()) {
                    if (token.getIndex() == index) {
                        output = token;
                        break;
                    }
                }
            }

        }
        return output;
    }

    /**
     * Overwrites every token's cached screen x and y from GameFragment.cellLocations, skipping
     * cells with no location. drawTokens, by contrast, fills them only while one is 0.
     */
    public void refreshTokenPositions() {
        for (Player player : players) {
            for (BoardField token : player.getTokens()) {
                int[] location = GameFragment.cellLocations.get(token.getTargetIndex());
                if (location != null) {
                    token.setSpawnIndex(location[0]);
                    token.setPreviousIndex(location[1]);
                }
            }
        }
    }

    /**
     * First player with that color, or null.
     */
    public Player findPlayer(Player.PlayerColor playerColor) {
        for (Player player : players) {
            if (player.getPlayerColor().equals(playerColor)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Matches by color, and the last match is removed. Tokens of that color leave the registry
     * before the player leaves the list; currentPlayerIndex is not touched.
     */
    public void removePlayer(Player player) {
        Player tempPlayer = null;
        for (Player p : players) {
            if (player.getPlayerColor().equals(p.getPlayerColor())) {
                tempPlayer = p;
            }
        }
        registry.removeFieldsOf(player.getPlayerColor());
        players.remove(players.indexOf(tempPlayer));
    }

    /**
     * Same wrap as advanceTurn without changing state: with 3 players, 2 gives 0.
     */
    public int nextPlayerIndex(int currentPlayerIndex) {
        int nextIndex = currentPlayerIndex + 1;
        if (nextIndex >= players.size()) {
            nextIndex = 0;
        }
        return nextIndex;
    }

    public Player getPlayerAt(int currentPlayerIndex) {
        return players.get(currentPlayerIndex);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return this.paused;
    }

    /**
     * Position in the sorted list, or players.size() when no player has that color; e.g. 4 players
     * and no match gives 4.
     */
    public int indexOfPlayer(Player.PlayerColor color) {
        int index = 0;
        for (Player player : players) {
            if (player.getPlayerColor().equals(color)) {
                break;
            }
            index++;
        }
        return index;
    }

    /**
     * Counts only the leading run of rollHistory: [1,1,1,4] gives true, [4,1,1,1] gives false.
     */
    public boolean hasRolledThreeOnes() {
        boolean output = false;
        int count = 0;
        for (int roll : rollHistory) {
            if (roll == 1) {
                count++;
            } else {
                break;
            }
        }
        if (count > 2) {
            output = true;
        }
        return output;
    }

    /**
     * Same leading-run count for sixes: [6,6,6] gives true, [6,2,6,6] gives false.
     */
    public boolean hasRolledThreeSixes() {
        boolean output = false;
        int count = 0;
        for (int roll : rollHistory) {
            if (roll == 6) {
                count++;
            } else {
                break;
            }
        }
        if (count > 2) {
            output = true;
        }
        return output;
    }

    /**
     * Picks the on-track token (neither in base nor home) with the highest occupancy, the earlier
     * one on ties. It returns that token's return-to-base Move from createMove, or null when no
     * token is on the track.
     */
    public Move getLeadingMove(Player currentPlayer) {
        BoardField leadingToken = null;
        for (BoardField token : currentPlayer.getTokens()) {
            if (token.isOccupied() || token.isEntry()) {
                continue;
            }
            if (leadingToken != null) {
                if (token.getOccupancy() > leadingToken.getOccupancy()) {
                    leadingToken = token;
                }
            } else {
                leadingToken = token;
            }
        }
        if (leadingToken != null) {
            return createMove(leadingToken);
        } else {
            return null;
        }

    }

    /**
     * A token on a safe zone is always safe. Otherwise it is unsafe if an enemy sits within 6
     * cells along getCommonPreviousIndex links, the same links hasEnemyBehind follows.
     */
    public boolean isSafePath(BoardField boardField) {
        boolean output = false;
        BoardCell cell = registry.getCellAt(boardField.getTargetIndex());
        if (cell.getKind().equals(BoardCell.FieldKind.SAFE_ZONE)) {
            output = true;
        } else {
            int maxIndex = 6;
            int target = -1;
            // Each step follows one getCommonPreviousIndex link; a -1 link ends the walk with no
            // enemy found, which counts as safe.
            while (maxIndex > 0 && cell != null) {
                target = cell.getCommonPreviousIndex(boardField.getColor());
                if (target > -1) {
                    cell = registry.getCellAt(target);
                    if (cell.hasEnemyTokens(boardField.getColor())) {
                        return false;
                    }
                } else {
                    cell = null;
                }
                --maxIndex;
            }
            output = true;
        }
        return output;
    }

    /**
     * Looks at up to 6 cells reached from the landing cell and reports an enemy on a non-safe-zone
     * cell there.
     */
    public boolean isThreatened(int cellValue, BoardField testPawn) {
        boolean success = false;
        // Landing cell index, or -1 when the die walk runs out of links, which gives false. The
        // landing cell itself is not checked; the scan starts one step past it.
        int nextTrackCellIndex = getCellAfterSteps(cellValue, testPawn);
        if (nextTrackCellIndex > -1) {
            BoardCell currentCell = registry.getCellAt(nextTrackCellIndex);
            int availableMoves = 6;
            while (availableMoves > 0 && currentCell != null) {
                int selectedSpawnIndex = -1;
                // Forward links are chosen by the same must-kill rule as buildMoveForToken.
                if (multiplayer) {
                    selectedSpawnIndex = currentCell.getNextIndex(testPawn.getColor());
                } else {
                    selectedSpawnIndex = currentCell.getNextIndex(testPawn.getColor());
                    if (GamePreferences.getInstance().isMustKill(LudoApp.getAppContext()) && !testPawn.isCapturable()) {
                        int commonTargetIndex = currentCell.getCommonNextIndex(testPawn.getColor());
                        if (commonTargetIndex > -1) {
                            selectedSpawnIndex = commonTargetIndex;
                        }
                    }
                }
                if (selectedSpawnIndex > -1) {
                    BoardCell trackCell = registry.getCellAt(selectedSpawnIndex);
                    if (trackCell.hasEnemyTokens(testPawn.getColor()) && !trackCell.getKind().equals(BoardCell.FieldKind.SAFE_ZONE)) {
                        success = true;
                        break;
                    }
                    currentCell = trackCell;
                } else {
                    currentCell = null;
                }
                --availableMoves;
            }
        }
        return success;
    }

    /**
     * Index of the last link taken after cellValue steps, or -1 if cellValue is 0 or a link is
     * missing on the way; e.g. die 3 returns the third link's index.
     */
    private int getCellAfterSteps(int cellValue, BoardField testPawn) {
        BoardCell currentCell = registry.getCellAt(testPawn.getTargetIndex());
        int nextMoveIndex = -1;
        int limit = 1;
        while (limit <= cellValue && currentCell != null) {
            if (multiplayer) {
                nextMoveIndex = currentCell.getNextIndex(testPawn.getColor());
            } else {
                nextMoveIndex = currentCell.getNextIndex(testPawn.getColor());
                if (GamePreferences.getInstance().isMustKill(LudoApp.getAppContext()) && !testPawn.isCapturable()) {
                    int commonIndex = currentCell.getCommonNextIndex(testPawn.getColor());
                    if (commonIndex > -1) {
                        nextMoveIndex = commonIndex;
                    }
                }
            }
            if (nextMoveIndex > -1) {
                currentCell = registry.getCellAt(nextMoveIndex);
            } else {
                currentCell = null;
            }
            limit++;
        }
        return nextMoveIndex;
    }

    private boolean isDeepInBoard(BoardField testPawn) {
        // Occupancy starts at 1 on spawn, so this needs at least 16 steps travelled.
        return testPawn.getOccupancy() > 15;
    }

    /**
     * Checks up to 5 cells along getCommonPreviousIndex links from the landing cell for an enemy. A
     * safe-zone landing cell always gives false.
     */
    private boolean hasEnemyBehind(int cellValue, BoardField testPawn) {
        BoardCell currentCell = registry.getCellAt(getCellAfterSteps(cellValue, testPawn));
        int availableMoves = 5;
        boolean success = false;
        // Scans one step fewer than isSafePath (5 against 6), starting from the landing cell
        // rather than the token's current cell.
        if (currentCell != null && !currentCell.getKind().equals(BoardCell.FieldKind.SAFE_ZONE)) {
            while (availableMoves > 0 && currentCell != null) {
                int targetIndex = currentCell.getCommonPreviousIndex(testPawn.getColor());
                if (targetIndex > -1) {
                    currentCell = registry.getCellAt(targetIndex);
                    if (currentCell.hasEnemyTokens(testPawn.getColor())) {
                        success = true;
                        break;
                    }
                } else {
                    currentCell = null;
                }
                --availableMoves;
            }
        }
        return success;
    }

    public boolean isLocked(int i) {
        return lockedIds.contains(i);
    }

    /**
     * Makes the given index current with a clean turn, like advanceTurn, but sets rollPending and
     * does not call the listener.
     */
    public void selectPlayer(int selectPlayerIndex) {
        this.currentPlayerIndex = selectPlayerIndex;
        rollHistory.clear();
        getCurrentPlayer().setLastMoveWasUnmovable(false);
        getCurrentPlayer().setDiceRolls(0);
        rollPending = true;
    }

    public void setAutoRoll(boolean autoRoll) {
        this.autoRoll = autoRoll;
    }

    public boolean isAutoRoll() {
        return autoRoll;
    }

    /**
     * Orders players by ascending PlayerColor ordinal; equal colors compare as 0. addPlayer uses
     * it, so list index follows color order.
     */
    class ColorOrderComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByColor((Player) lhs, (Player) rhs);
        }

        public int compareByColor(Player o1, Player o2) {
            int direction = 0;
            if (o1.getPlayerColor().ordinal() < o2.getPlayerColor().ordinal()) {
                direction = -1;
            } else if (o1.getPlayerColor().ordinal() > o2.getPlayerColor().ordinal()) {
                direction = 1;
            }
            return direction;
        }
    }
}
