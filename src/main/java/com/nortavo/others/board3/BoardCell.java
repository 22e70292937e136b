package com.nortavo.others.board3;

/**
 * Cell with a fixed position, type, per-side next and previous cell ids and four rotation
 * values. Nothing can change after construction.
 */
public class BoardCell {

    public enum CellType {
        BASE,
        HOME, SAFE_ZONE,
        NORMAL
    }

    private final int position;
    private final CellType cellType;
    private final int nextSide0;
    private final int nextSide2;
    private final int nextSide1;
    private final int nextSide3;
    private final int prevSide0;
    private final int prevSide2;
    private final int prevSide1;
    private final int prevSide3;
    private final int rotDefault;
    private final int rot90;
    private final int rot180;
    private final int rot270;

    /**
     * Neighbours are passed in side order 0, 2, 1, 3, not 0 to 3. Putting them in 0-to-3 order
     * swaps the values for sides 1 and 2.
     */
    public BoardCell(int pos, CellType type,
                      int next0, int next2, int next1, int next3,
                      int prev0, int prev2, int prev1, int prev3,
                      int r0, int r1, int r2, int r3) {
        this.position = pos;
        this.cellType = type;

        nextSide0 = next0;
        nextSide2 = next2;
        nextSide1 = next1;
        nextSide3 = next3;

        prevSide0 = prev0;
        prevSide2 = prev2;
        prevSide1 = prev1;
        prevSide3 = prev3;

        rotDefault = r0;
        rot90 = r1;
        rot180 = r2;
        rot270 = r3;
    }

    public CellType getCellType() {
        return cellType;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Any angle other than 90, 180 or 270, such as 0, 45 or 360, returns the default value.
     */
    public int getRotatedValue(int angle) {
        switch (angle) {
            case 90: return rot90;
            case 180: return rot180;
            case 270: return rot270;
            default: return rotDefault;
        }
    }

    /**
     * Side 3 and any unknown side, such as -1 or 4, fall through to the side-3 value.
     */
    public int getNextForSide(int side) {
        switch (side) {
            case 0: return nextSide0;
            case 2: return nextSide2;
            case 1: return nextSide1;
            default: return nextSide3;
        }
    }

    /**
     * Unknown sides return the side-3 value, the same as for next.
     */
    public int getPreviousForSide(int side) {
        switch (side) {
            case 0: return prevSide0;
            case 2: return prevSide2;
            case 1: return prevSide1;
            default: return prevSide3;
        }
    }
}
