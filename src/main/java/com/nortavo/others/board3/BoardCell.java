package com.nortavo.others.board3;

/**
 * Cell with a fixed position, type, per-side x/y coordinates and four rotation values. Nothing can
 * change after construction.
 */
public class BoardCell {

    public enum CellType {
        BASE,
        HOME, SAFE_ZONE,
        NORMAL
    }

    private final int position;
    private final CellType cellType;
    private final int xSide0;
    private final int xSide2;
    private final int xSide1;
    private final int xSide3;
    private final int ySide0;
    private final int ySide2;
    private final int ySide1;
    private final int ySide3;
    private final int rotDefault;
    private final int rot90;
    private final int rot180;
    private final int rot270;

    /**
     * Coordinates are passed in side order 0, 2, 1, 3, not 0 to 3. Putting them in 0-to-3 order
     * swaps the values for sides 1 and 2.
     */
    public BoardCell(int pos, CellType type,
                      int s0x, int s2x, int s1x, int s3x,
                      int s0y, int s2y, int s1y, int s3y,
                      int r0, int r1, int r2, int r3) {
        this.position = pos;
        this.cellType = type;

        xSide0 = s0x;
        xSide2 = s2x;
        xSide1 = s1x;
        xSide3 = s3x;

        ySide0 = s0y;
        ySide2 = s2y;
        ySide1 = s1y;
        ySide3 = s3y;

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
    public int getXForSide(int side) {
        switch (side) {
            case 0: return xSide0;
            case 2: return xSide2;
            case 1: return xSide1;
            default: return xSide3;
        }
    }

    /**
     * Unknown sides return the side-3 value, the same as for x.
     */
    public int getYForSide(int side) {
        switch (side) {
            case 0: return ySide0;
            case 2: return ySide2;
            case 1: return ySide1;
            default: return ySide3;
        }
    }
}
