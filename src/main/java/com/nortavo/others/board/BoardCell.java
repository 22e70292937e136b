/*
 * Holds the fields standing on one board cell, together with the cell's fixed per-colour next and
 * previous indices and its per-rotation indices. Callers add fields with addField, then query or
 * filter that list by colour: getFieldsOf, containsField, hasEnemyTokens and findEnemyField read
 * it, while removeField and removeFieldsOf take entries out. getCommonNextIndex and
 * getCommonPreviousIndex read all four colours' indices, cycling through them with nextColorIndex
 * and colorAt, and return the value most entries agree on. The static enemyColor is the only state
 * shared across cells, and only hasEnemyTokens writes it.
 */
package com.nortavo.others.board;

import android.util.Log;

import com.nortavo.others.localmo.Player;
import com.nortavo.others.localmo.Player.PlayerColor;

import java.util.ArrayList;
import java.util.List;

/**
 * One board cell: a list of fields, plus per-colour next and previous indices and per-rotation
 * indices, all fixed at construction.
 */
public class BoardCell {

    /**
     * Shared by all BoardCell instances. Each hasEnemyTokens call that finds another colour
     * overwrites it.
     */
    public static PlayerColor enemyColor;

    /**
     * Package-private, so code outside this package can call getKind but cannot declare a variable
     * of this type.
     */
    enum FieldKind {BASE, HOME, SAFE_ZONE, NORMAL};

    /**
     * Kept in insertion order with no duplicate check, so the same field can appear twice; scans
     * stop at the first match in this order.
     */
    private final List<BoardField> fields = new ArrayList<>();
    private final FieldKind kind;

    /**
     * Index a field of that colour moves to from this cell; read by getNextIndex one colour at a
     * time and by getCommonNextIndex across all four.
     */
    private final int redNext;
    private final int yellowNext;
    private final int greenNext;
    private final int blueNext;

    /**
     * Counterparts of the next indices, read by getPreviousIndex and getCommonPreviousIndex.
     */
    private final int redPrevious;
    private final int yellowPrevious;
    private final int greenPrevious;
    private final int bluePrevious;

    /**
     * Returned by getIndexForRotation for the rotation values 0, 90, 180 and 270.
     */
    private final int rotate0Index;
    private final int rotate90Index;
    private final int rotate180Index;
    private final int rotate270Index;

    private final int index;

    /**
     * Only stores the values; no index is checked against any range, and the fields list starts
     * empty until addField fills it.
     */
    public BoardCell(int index,
                  FieldKind kind,
                  int redNext,
                  int yellowNext,
                  int greenNext,
                  int blueNext,
                  int redPrevious,
                  int yellowPrevious,
                  int greenPrevious,
                  int bluePrevious,
                  int rotate0Index,
                  int rotate90Index,
                  int rotate180Index,
                  int rotate270Index) {

        this.index = index;
        this.kind = kind;
        this.redNext = redNext;
        this.yellowNext = yellowNext;
        this.greenNext = greenNext;
        this.blueNext = blueNext;
        this.redPrevious = redPrevious;
        this.yellowPrevious = yellowPrevious;
        this.greenPrevious = greenPrevious;
        this.bluePrevious = bluePrevious;
        this.rotate0Index = rotate0Index;
        this.rotate90Index = rotate90Index;
        this.rotate180Index = rotate180Index;
        this.rotate270Index = rotate270Index;
    }

    /**
     * Appends without checking colour or duplicates, so adding the same field twice makes
     * getFieldCount count it twice.
     */
    public void addField(BoardField boardField) {
        fields.add(boardField);
    }

    public FieldKind getKind() {
        return kind;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Any rotation other than 90, 180 or 270, including 360 or negatives, yields rotate0Index.
     */
    public int getIndexForRotation(int rotation) {
        // The 0 start is always overwritten, since the default branch covers every value the cases
        // miss.
        int rotateIndex = 0;
        switch (rotation) {
            case 90:
                rotateIndex = rotate90Index;
                break;
            case 180:
                rotateIndex = rotate180Index;
                break;
            case 270:
                rotateIndex = rotate270Index;
                break;
            default:
                rotateIndex = rotate0Index;
                break;
        }
        return rotateIndex;
    }

    /**
     * Colours other than RED, YELLOW and GREEN fall to blueNext. A null colour throws
     * NullPointerException at the switch.
     */
    public int getNextIndex(PlayerColor playerColor) {
        int nextIndex = 0;
        switch (playerColor) {
            case RED: nextIndex = redNext; break;
            case YELLOW: nextIndex = yellowNext; break;
            case GREEN: nextIndex = greenNext; break;
            default: nextIndex = blueNext; break;
        }
        return nextIndex;
    }

    /**
     * This method finds the most common next index between given all four colors.
     */
    public int getCommonNextIndex(PlayerColor playerColor) {
        // Each later entry takes the previous colour's ordinal, steps it with nextColorIndex and
        // maps it through colorAt.
        int[] indices = new int[4];
        // The later entries visit colorAt of the next ordinal, then the colour after that one's
        // ordinal, and so on, so which colours are read depends on both colorAt's order and
        // PlayerColor's ordinals.
        indices[0] = getNextIndex(playerColor);
        indices[1] = getNextIndex(colorAt(nextColorIndex(playerColor.ordinal())));
        indices[2] = getNextIndex(colorAt(nextColorIndex(colorAt(nextColorIndex(playerColor.ordinal())).ordinal())));
        indices[3] = getNextIndex(colorAt(nextColorIndex(colorAt(nextColorIndex(colorAt(nextColorIndex(playerColor.ordinal())).ordinal())).ordinal())));

        int startIndex = indices[0];
        int maxCount = 1;
        int uniqueCount = 0;
        // Candidates are entries 0 to 2, each counted against entries 1 to 3, so entry 0 is not
        // counted against itself while entries 1 and 2 are. A candidate must beat the best count
        // so far, which starts at 1, and ties keep the earlier candidate. For {5, 7, 7, 9}, entry
        // 1 counts 2 and 7 is returned; for {5, 9, 7, 5}, no count passes 1 and 5 is returned.
        for (int i = 0; i < indices.length - 1; i++) {
            int index = indices[i];
            uniqueCount = 0;
            for (int j = 1; j < indices.length; j++) {
                if (index == indices[j]) {
                    uniqueCount++;
                }
            }
            // For {5, 7, 7, 5} both values occur twice, but entry 0 counts only 1 because it is
            // never compared with itself, so entry 1 wins with 2 and 7 is returned.
            if (uniqueCount > maxCount) {
                startIndex = index;
                maxCount = uniqueCount;
            }
        }
        return startIndex;
    }

    /**
     * This method finds the most common previous index between given all four colors.
     */
    public int getCommonPreviousIndex(PlayerColor playerColor) {
        int[] indices = new int[4];
        // Builds the colour cycle exactly as getCommonNextIndex does, but reads previous indices.
        indices[0] = getPreviousIndex(playerColor);
        indices[1] = getPreviousIndex(colorAt(nextColorIndex(playerColor.ordinal())));
        indices[2] = getPreviousIndex(colorAt(nextColorIndex(colorAt(nextColorIndex(playerColor.ordinal())).ordinal())));
        indices[3] = getPreviousIndex(colorAt(nextColorIndex(colorAt(nextColorIndex(colorAt(nextColorIndex(playerColor.ordinal())).ordinal())).ordinal())));

        int homeIndex = indices[0];
        int maxCount = 1;
        int uniqueCount = 0;
        // Same counting as getCommonNextIndex: for {3, 8, 8, 8}, entry 0 counts 0 and entry 1
        // counts 3, so 8 is returned; four different values leave indices[0].
        for (int i = 0; i < indices.length - 1; i++) {
            int index = indices[i];
            uniqueCount = 0;
            for (int j = 1; j < indices.length; j++) {
                if (index == indices[j]) {
                    uniqueCount++;
                }
            }
            if (uniqueCount > maxCount) {
                homeIndex = index;
                maxCount = uniqueCount;
            }
        }
        return homeIndex;
    }

    /**
     * Wraps 3 back to 0, so 2 gives 3 and 3 gives 0.
     */
    private int nextColorIndex(int index) {
        int nextIndex = index + 1;
        // Only values above 3 wrap, so an input of -1 just gains 1 and gives 0.
        if (nextIndex > 3) {
            nextIndex = 0;
        }
        return nextIndex;
    }

    /**
     * The order here is RED, GREEN, YELLOW, BLUE; any index outside 0 to 3 gives RED.
     */
    private PlayerColor colorAt(int index) {
        PlayerColor playerColor = PlayerColor.RED;
        switch (index) {
            case 0: playerColor = PlayerColor.RED; break;
            case 1: playerColor = PlayerColor.GREEN; break;
            case 2: playerColor = PlayerColor.YELLOW; break;
            case 3: playerColor = PlayerColor.BLUE; break;
        }
        return playerColor;
    }

    /**
     * Mirrors getNextIndex: colours other than RED, YELLOW and GREEN read bluePrevious, and a null
     * colour throws NullPointerException at the switch.
     */
    public int getPreviousIndex(PlayerColor playerColor) {
        int previousIndex = 0;
        switch (playerColor) {
            case RED: previousIndex = redPrevious; break;
            case YELLOW: previousIndex = yellowPrevious; break;
            case GREEN: previousIndex = greenPrevious; break;
            default: previousIndex = bluePrevious; break;
        }
        return previousIndex;
    }

    /**
     * Stops at the first field of another colour and records that colour in enemyColor. Returning
     * false leaves enemyColor unchanged.
     */
    public boolean hasEnemyTokens(PlayerColor playerColor) {
        for (BoardField boardField : fields) {
            // Only the first other-coloured field in list order is recorded, so when two enemy
            // colours share the cell, enemyColor names the one added earlier.
            if (!boardField.getColor().equals(playerColor)) {
                enemyColor = boardField.getColor();
                Log.d("LudoMenu", "BoardField.hasEnemyTokens playerColor:" + playerColor + " enemy:" + enemyColor);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new list on each call, so removing from the result leaves this cell's fields
     * unchanged; matches keep their insertion order.
     */
    public List<BoardField> getFieldsOf(Player player) {
        List<BoardField> fieldsOfPlayer = new ArrayList<>();
        for (BoardField boardField : fields) {
            if (boardField.getColor().equals(player.getPlayerColor())) {
                fieldsOfPlayer.add(boardField);
            }
        }
        return fieldsOfPlayer;
    }

    /**
     * Matches on index and colour rather than object identity, so a different BoardField with the
     * same pair counts as contained.
     */
    public boolean containsField(BoardField pawn) {
        for (BoardField field : fields) {
            if (pawn.getIndex() == field.getIndex() &&
                pawn.getColor().equals(field.getColor())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first field matching both index and colour; returns null when none matches.
     */
    public BoardField removeField(BoardField pawn) {
        BoardField boardField = null;
        int foundAt = -1;
        int position = -1;
        for (BoardField field : fields) {
            // Counts every visited entry, so foundAt ends as the list position of the first match.
            position++;
            if (pawn.getIndex() == field.getIndex() && pawn.getColor().equals(field.getColor())) {
                foundAt = position;
                break;
            }
        }
        if (foundAt > -1) {
            // An int argument selects List.remove(int), so the stored entry at foundAt, not the
            // pawn passed in, is removed and returned.
            boardField = fields.remove(foundAt);
        }
        return boardField;
    }

    public boolean isEmpty() {
        return fields.isEmpty();
    }

    /**
     * The argument is a list position from 0 to getFieldCount() - 1, not a field's getIndex;
     * outside that range List.get throws IndexOutOfBoundsException.
     */
    public BoardField getField(int index) {
        return fields.get(index);
    }

    public int getFieldCount() {
        return fields.size();
    }

    /**
     * Finds enemy field which is not same as supplied playerColor.
     */
    public BoardField findEnemyField(PlayerColor playerColor) {
        // Same scan as hasEnemyTokens, but returns the field itself and leaves enemyColor
        // untouched; null when the cell is empty or every field has playerColor.
        for (BoardField boardField : fields) {
            if (!boardField.getColor().equals(playerColor)) {
                return boardField;
            }
        }
        return null;
    }

    public void removeFieldsOf(PlayerColor playerColor) {
        // Matches are collected first because removing from fields while iterating it would throw
        // ConcurrentModificationException. BoardField does not override equals, so remove drops
        // those exact objects.
        final List<BoardField> removalFields = new ArrayList<>();
        for (BoardField boardField : fields) {
            if (boardField.getColor().equals(playerColor)) {
                removalFields.add(boardField);
            }
        }
        for (BoardField boardField : removalFields) {
            fields.remove(boardField);
        }
    }
}
