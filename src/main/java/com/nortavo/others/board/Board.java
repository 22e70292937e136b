/*
 * Builds a fixed board of 92 numbered cells and answers which cell holds a given pawn. The
 * constructor fills five lists once: track cells 1 to 76 and four blocks of four base cells. Each
 * cell gets its kind, four forward links, four backward links and grid coordinates from switch
 * tables that depend only on its index. All four forward tables lead through track cells 1 to 51.
 * The table for the red bases then runs on into 52-57. The others wrap 51 to 58 to 1 and turn off
 * at 12, 25 or 38 into 59-64, 65-70 or 71-76. Lookups pick a base list by pawn color or search all
 * lists in a fixed order, and placeOnBoard also reads the on-screen position of the chosen cell's
 * layout from GameFragment.
 */
package com.nortavo.others.board;

import com.nortavo.multiplayer.GameFragment;
import com.nortavo.others.localmo.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns every BoardCell of the game. The five list fields are final and only the init methods add
 * cells to them, so the set of cells never changes after construction; later calls only read cells
 * or change what they hold.
 */
public class Board {
    /**
     * Base cells 89 to 92. blueJumpPosition is the only forward table that gives them a next cell
     * (40); the other three return -1 for them.
     */
    private final List<BoardCell> blueCells = new ArrayList<>();
    /**
     * Base cells 81 to 84. alternatePosition is the only forward table that gives them a next
     * cell; the other three return -1.
     */
    private final List<BoardCell> greenCells = new ArrayList<>();
    /**
     * Base cells 77 to 80. nextPosition is the only forward table that gives them a next cell; the
     * other three return -1.
     */
    private final List<BoardCell> redCells = new ArrayList<>();
    /**
     * Base cells 85 to 88. yellowJumpPosition is the only forward table that gives them a next
     * cell; the other three return -1.
     */
    private final List<BoardCell> yellowCells = new ArrayList<>();
    /**
     * Cells 1 to 76: the loop 1-51, cell 58 which links 51 back to 1, and the four home runs
     * 52-57, 59-64, 65-70 and 71-76.
     */
    private final List<BoardCell> mainTrack = new ArrayList<>();

    /**
     * Package-private, so only code in this package creates a board. Every cell exists once the
     * constructor returns.
     */
    Board() {
        initCells();
    }

    /**
     * Each cell's values come only from its own index, so the fill order does not change any
     * value. Within each list the cells end up in ascending index order, which is the order
     * placeOnBoard and freeCellIndex scan base cells in.
     */
    private void initCells() {
        // Main Track from Index 1 to 76
        initMainTrack();

        // Initialize colored paths by color (e.g., Red, Green, etc.)
        initRedPath();
        initGreenPath();
        initYellowPath();
        initBluePath();
    }

    private void initBluePath() {
        // Loop covers 89 to 92, the upper bound being exclusive. Arguments go in this order:
        // index, kind, then nextPosition, yellowJumpPosition, alternatePosition, blueJumpPosition,
        // then previousPosition and the yellow, green and blue backward steps, then depthOf,
        // columnOf, rowOf, sectorOf. The forward and backward groups list their colors in
        // different orders, so keep each position as it is.
        for (int i = 89; i < 93; i++) {
            blueCells.add(new BoardCell(i, cellTypeOf(i), nextPosition(i), yellowJumpPosition(i), alternatePosition(i), blueJumpPosition(i), previousPosition(i), previousBeforeYellowEntry(i), previousBeforeGreenEntry(i), previousBeforeBlueEntry(i), depthOf(i), columnOf(i), rowOf(i), sectorOf(i)));
        }
    }

    private void initYellowPath() {
        // Loop covers 85 to 88, with the same argument order as the blue base loop.
        for (int i = 85; i < 89; i++) {
            yellowCells.add(new BoardCell(i, cellTypeOf(i), nextPosition(i), yellowJumpPosition(i), alternatePosition(i), blueJumpPosition(i), previousPosition(i), previousBeforeYellowEntry(i), previousBeforeGreenEntry(i), previousBeforeBlueEntry(i), depthOf(i), columnOf(i), rowOf(i), sectorOf(i)));
        }
    }

    private void initGreenPath() {
        // Loop covers 81 to 84, with the same argument order as the blue base loop.
        for (int i = 81; i < 85; i++) {
            greenCells.add(new BoardCell(i, cellTypeOf(i), nextPosition(i), yellowJumpPosition(i), alternatePosition(i), blueJumpPosition(i), previousPosition(i), previousBeforeYellowEntry(i), previousBeforeGreenEntry(i), previousBeforeBlueEntry(i), depthOf(i), columnOf(i), rowOf(i), sectorOf(i)));
        }
    }

    private void initRedPath() {
        // Loop covers 77 to 80, with the same argument order as the blue base loop.
        for (int i = 77; i < 81; i++) {
            redCells.add(new BoardCell(i, cellTypeOf(i), nextPosition(i), yellowJumpPosition(i), alternatePosition(i), blueJumpPosition(i), previousPosition(i), previousBeforeYellowEntry(i), previousBeforeGreenEntry(i), previousBeforeBlueEntry(i), depthOf(i), columnOf(i), rowOf(i), sectorOf(i)));
        }
    }

    private void initMainTrack() {
        // Loop covers 1 to 76. The bound 77 is where the red bases start, so track and base ranges
        // neither overlap nor leave a gap.
        for (int i = 1; i < 77; i++) {
            mainTrack.add(new BoardCell(i, cellTypeOf(i), nextPosition(i), yellowJumpPosition(i), alternatePosition(i), blueJumpPosition(i), previousPosition(i), previousBeforeYellowEntry(i), previousBeforeGreenEntry(i), previousBeforeBlueEntry(i), depthOf(i), columnOf(i), rowOf(i), sectorOf(i)));
        }
    }

    /**
     * Forward step for pawns from the red bases. Starting at 1, each cell goes to index+1 up to
     * 57, giving the 57-cell route 1..57. -1 means there is no next cell. It is returned for the
     * four homes and for the other colors' bases.
     */
    private int nextPosition(int index) {
        int nextPosition = -1;

        // default main track move
        switch (index) {
            // Same value as the default. On this route 51 runs on into 52, while the other three
            // forward tables send 51 to 58.
            case 51:
                nextPosition = 52;
                break;

            // home cells and the green, yellow and blue bases have no next cell
            case 57:
            case 64:
            case 70:
            case 76:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
                break;

            // Every one of the four forward tables sends 58 to 1.
            case 58:
                nextPosition = 1;
                break;

            // red base cells lead onto cell 1
            case 77:
                nextPosition = 1;
                break;
            case 78:
                nextPosition = 1;
                break;
            case 79:
                nextPosition = 1;
                break;
            case 80:
                nextPosition = 1;
                break;

            // Example: 56 gives 57, and 57 is already caught above as a home with no next cell,
            // which ends the route.
            default:
                nextPosition = index + 1;
                break;
        }

        return nextPosition;
    }

    /**
     * Forward step for pawns from the green bases. They enter at 14, run 14..51, go from 51 to 58
     * and on to 1, continue to 12, turn off into 59 and stop at home 64, whose value falls to the
     * default and is never used as a move from home. Counted from 14 that is 38 + 1 + 12 + 6 = 57
     * cells, the same length as the red route.
     */
    private int alternatePosition(int index) {
        int alternatePosition = -1;

        // alternate moves
        switch (index) {
            // Turn-off point: here 12 leads into the home run 59-64 instead of to 13.
            case 12:
                alternatePosition = 59;
                break;

            // 51 skips 52-57, which only the red route uses, and goes to 58.
            case 51:
                alternatePosition = 58;
                break;

            // -1 for the homes 57, 70 and 76 and for the red, yellow and blue bases, which this
            // table does not move.
            case 57:
            case 64:
            case 70:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
                break;

            case 58:
                alternatePosition = 1;
                break;

            // green base cells lead onto cell 14
            case 81:
                alternatePosition = 14;
                break;
            case 82:
                alternatePosition = 14;
                break;
            case 83:
                alternatePosition = 14;
                break;
            case 84:
                alternatePosition = 14;
                break;

            // Example: 59 gives 60 and 63 gives 64. 13 gives 14, the cell where the green bases
            // join.
            default:
                alternatePosition = index + 1;
                break;
        }

        return alternatePosition;
    }

    /**
     * Forward step for pawns from the yellow bases. They enter at 27, run 27..51, wrap via 58 to
     * 1, reach 25 and turn into 65..70. 70 is listed with -1, so the route ends there after 25 + 1
     * + 25 + 6 = 57 cells.
     */
    private int yellowJumpPosition(int index) {
        int yellowJumpPosition = -1;

        // yellow jump
        switch (index) {
            // main track last before yellow entry
            case 25:
                yellowJumpPosition = 65;
                break;

            // As in the other tables apart from nextPosition, 51 continues at 58 instead of
            // entering 52-57.
            case 51:
                yellowJumpPosition = 58;
                break;

            case 57:
            case 64:
            case 70:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 89:
            case 90:
            case 91:
            case 92:
                break;

            // Closes the loop, so a yellow pawn reaches 25 again only after passing 58 and 1.
            case 58:
                yellowJumpPosition = 1;
                break;

            // start yellow path
            case 85:
                yellowJumpPosition = 27;
                break;
            case 86:
                yellowJumpPosition = 27;
                break;
            case 87:
                yellowJumpPosition = 27;
                break;
            case 88:
                yellowJumpPosition = 27;
                break;

            // Example: 65 gives 66 up to 69 giving 70. 26 gives 27 for pawns passing the yellow
            // entry cell.
            default:
                yellowJumpPosition = index + 1;
                break;
        }

        return yellowJumpPosition;
    }

    /**
     * Forward step for pawns from the blue bases. They enter at 40, run 40..51, pass 58, run
     * 1..38, then turn into 71..76 and stop at home 76. That is 12 + 1 + 38 + 6 = 57 cells.
     */
    private int blueJumpPosition(int index) {
        int blueJumpPosition = -1;

        // blue jump
        switch (index) {
            // blue last for blue jump
            case 38:
                // Turn-off point: 38 leads into the home run 71-76 instead of to 39.
                blueJumpPosition = 71;
                break;

            case 51:
                blueJumpPosition = 58;
                break;

            // The blue bases are absent from this list because they lead to 40 below. The other
            // bases and all homes give -1.
            case 57:
            case 64:
            case 70:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
                break;

            case 58:
                blueJumpPosition = 1;
                break;

            // start blue path
            case 89:
                blueJumpPosition = 40;
                break;
            case 90:
                blueJumpPosition = 40;
                break;
            case 91:
                blueJumpPosition = 40;
                break;
            case 92:
                blueJumpPosition = 40;
                break;

            default:
                blueJumpPosition = index + 1;
                break;
        }

        return blueJumpPosition;
    }

    /**
     * Backward step for the route starting at 1. Track cells go to index-1, and 58 goes back to
     * 51, the cell the other routes reach it from. 1 gives -10 instead of wrapping to 58. That
     * keeps it apart both from a real cell and from the -1 used where there is no predecessor.
     */
    private int previousPosition(int index) {
        int previousPosition = -1;

        switch (index) {
            case 1:
                previousPosition = -10;
                break;

            case 58:
                previousPosition = 51;
                break;

            // 57 is not in this list, so the red home falls to the default and steps back to 56.
            case 64:
            case 70:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
                break;

            // Example: 30 gives 29, 52 gives 51 and 57 gives 56.
            default:
                previousPosition = index - 1;
                break;
        }

        return previousPosition;
    }

    /**
     * Backward step where 1 wraps back to 58 and 65 to 25, where the route turns in. Cell 27,
     * the cell the yellow base cells enter at, returns -10. The route's home steps back like
     * the cells before it.
     */
    private int previousBeforeYellowEntry(int index) {
        int previousPosition = -1;

        switch (index) {
            // This route reaches 1 from 58, so stepping back follows that link. previousPosition
            // returns -10 here instead, because its route starts at 1.
            case 1:
                previousPosition = 58;
                break;

            // Stepping back from the entry cell gives the marker rather than 26.
            case 27:
                previousPosition = -10;
                break;

            // 70 is absent here; the other homes 57, 64 and 76 and all sixteen base cells give -1.
            case 57:
            case 64:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
                break;

            case 58:
                previousPosition = 51;
                break;

            // Example: 66 gives 65 through the default, and 65 gives 25, the cell
            // yellowJumpPosition turns off from.
            case 65:
                previousPosition = 25;
                break;

            // Example: 28 gives 27. 27 itself was caught above and yields the -10 marker.
            default:
                previousPosition = index - 1;
                break;
        }

        return previousPosition;
    }

    /**
     * Backward step where 1 wraps back to 58 and 71 to 38, where the route turns in. Cell 40,
     * the cell the blue base cells enter at, returns -10. The route's home steps back like
     * the cells before it.
     */
    private int previousBeforeBlueEntry(int index) {
        int previousPosition = -1;

        switch (index) {
            // Same wrap as the yellow table: this route passes 58 between 51 and 1.
            case 1:
                previousPosition = 58;
                break;

            // Stepping back from 40 gives the -10 marker rather than 39.
            case 40:
                previousPosition = -10;
                break;

            case 57:
            case 64:
            case 70:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
                break;

            case 58:
                previousPosition = 51;
                break;

            // Example: 72 gives 71 through the default, and 71 gives 38. 41 gives 40, whose own
            // step back is -10.
            case 71:
                previousPosition = 38;
                break;

            default:
                previousPosition = index - 1;
                break;
        }

        return previousPosition;
    }

    /**
     * Backward step where 1 wraps back to 58 and 59 to 12, where the route turns in. Cell 14,
     * the cell the green base cells enter at, returns -10. The route's home steps back like
     * the cells before it.
     */
    private int previousBeforeGreenEntry(int index) {
        int previousPosition = -1;

        switch (index) {
            // Same wrap as the yellow table: this route passes 58 between 51 and 1.
            case 1:
                previousPosition = 58;
                break;

            // Stepping back from 14 gives the -10 marker rather than 13.
            case 14:
                previousPosition = -10;
                break;

            // 64 is absent here, so the green home gives 63. The other homes 57, 70 and 76 give
            // -1.
            case 57:
            case 70:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
                break;

            case 58:
                previousPosition = 51;
                break;

            // Example: 60 gives 59 through the default, and 59 gives 12, where alternatePosition
            // turns off into the home run.
            case 59:
                previousPosition = 12;
                break;

            default:
                previousPosition = index - 1;
                break;
        }

        return previousPosition;
    }

    /**
     * Starts from NORMAL and overrides only listed indices. The four route ends become HOME, all
     * sixteen base cells BASE, and eight track cells SAFE_ZONE. Any other index, including one
     * outside 1-92, stays NORMAL.
     */
    private BoardCell.FieldKind cellTypeOf(int index) {
        BoardCell.FieldKind fieldKind = BoardCell.FieldKind.NORMAL;

        switch (index) {
            case 57:
            case 64:
            case 70:
            case 76:
                fieldKind = BoardCell.FieldKind.HOME;
                break;
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
                fieldKind = BoardCell.FieldKind.BASE;
                break;
            // Safe cells are the entry cells 1, 14, 27, 40 plus the cell eight further on from
            // each: 9, 22, 35, 48. The loop 1-51 plus 58 has 52 cells and the entries are 13
            // apart, so safe cells alternate 8 and 5 steps apart. For example 48, 49, 50, 51, 58,
            // 1 is 5 steps.
            case 1:
            case 48:
            case 40:
            case 35:
            case 27:
            case 22:
            case 14:
            case 9:
                fieldKind = BoardCell.FieldKind.SAFE_ZONE;
                break;
        }

        return fieldKind;
    }

    /**
     * Grid coordinate from 0 to 14. For every index 1 to 92 it equals 14 minus columnOf(index).
     * For example, 6 gives 5 and column 9, and 37 gives 14 and column 0. Indices outside 1-92 give
     * 0 here but 1 from columnOf.
     */
    private int sectorOf(int index) {
        // 1 is the result for the cases that only break: 10, 14, 59, 77, 80, 81 and 84.
        int sector = 1;

        switch (index) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 58:
            case 64:
                sector = 6;
                break;

            case 6:
                sector = 5;
                break;
            case 7:
                sector = 4;
                break;
            case 8:
                sector = 3;
                break;
            case 9:
                sector = 2;
                break;

            case 10:
            case 14:
            case 59:
            case 77:
            case 80:
            case 81:
            case 84:
                break;

            case 11:
            case 12:
            case 13:
                sector = 0;
                break;

            case 15:
                sector = 2;
                break;
            case 16:
                sector = 3;
                break;
            case 17:
                sector = 4;
                break;
            case 18:
                sector = 5;
                break;
            case 25:
                sector = 7;
                break;

            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                sector = 8;
                break;

            case 32:
                sector = 9;
                break;
            case 33:
                sector = 10;
                break;
            case 34:
                sector = 11;
                break;
            case 35:
                sector = 12;
                break;
            case 36:
                sector = 13;
                break;

            case 37:
            case 38:
            case 39:
                sector = 14;
                break;

            case 40:
                sector = 13;
                break;
            case 41:
                sector = 12;
                break;
            case 42:
                sector = 11;
                break;
            case 43:
                sector = 10;
                break;
            case 44:
                sector = 9;
                break;

            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
                sector = 8;
                break;

            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                sector = 7;
                break;

            case 60:
                sector = 2;
                break;
            case 61:
                sector = 3;
                break;
            case 62:
                sector = 4;
                break;
            case 63:
                sector = 5;
                break;

            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
                sector = 7;
                break;

            case 71:
                sector = 13;
                break;
            case 72:
                sector = 12;
                break;
            case 73:
                sector = 11;
                break;
            case 74:
                sector = 10;
                break;
            case 75:
                sector = 9;
                break;
            case 76:
                sector = 8;
                break;

            case 78:
            case 79:
            case 82:
            case 83:
                sector = 0;
                break;

            case 85:
                sector = 13;
                break;
            case 86:
            case 87:
                sector = 14;
                break;
            case 88:
            case 89:
                sector = 13;
                break;
            case 90:
            case 91:
                sector = 14;
                break;
            case 92:
                sector = 13;
                break;

            // Every index from 1 to 92 has its own case, so only indices outside that range reach
            // this.
            default:
                sector = 0;
                break;
        }

        return sector;
    }

    /**
     * Grid coordinate from 0 to 14. For every index 1 to 92 it equals 14 minus depthOf(index). For
     * example, 2 gives row 12 and depth 2, and 24 gives row 0 and depth 14. Outside 1-92 both this
     * and depthOf give 0.
     */
    private int rowOf(int index) {
        // 13 is the result for the cases that only break: 1, 49, 52, 77, 78, 89 and 90.
        int row = 13;

        switch (index) {
            case 1:
            case 49:
            case 52:
            case 77:
            case 78:
            case 89:
            case 90:
                break;

            case 2:
                row = 12;
                break;
            case 3:
                row = 11;
                break;
            case 4:
                row = 10;
                break;
            case 5:
                row = 9;
                break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 57:
                row = 8;
                break;

            case 12:
                row = 7;
                break;

            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                row = 6;
                break;

            case 19:
                row = 5;
                break;
            case 20:
                row = 4;
                break;
            case 21:
                row = 3;
                break;
            case 22:
                row = 2;
                break;
            case 23:
                row = 1;
                break;

            case 24:
            case 25:
            case 26:
                row = 0;
                break;

            case 27:
                row = 1;
                break;
            case 28:
                row = 2;
                break;
            case 29:
                row = 3;
                break;
            case 30:
                row = 4;
                break;
            case 31:
                row = 5;
                break;

            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                row = 6;
                break;

            case 38:
                row = 7;
                break;
            case 45:
                row = 9;
                break;
            case 46:
                row = 10;
                break;
            case 47:
                row = 11;
                break;
            case 48:
                row = 12;
                break;

            case 50:
            case 51:
                row = 14;
                break;

            case 53:
                row = 12;
                break;
            case 54:
                row = 11;
                break;
            case 55:
                row = 10;
                break;
            case 56:
                row = 9;
                break;
            case 58:
                row = 14;
                break;

            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
                row = 7;
                break;

            case 65:
                row = 1;
                break;
            case 66:
                row = 2;
                break;
            case 67:
                row = 3;
                break;
            case 68:
                row = 4;
                break;
            case 69:
                row = 5;
                break;
            case 70:
                row = 6;
                break;

            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
                row = 7;
                break;

            case 79:
            case 80:
                row = 14;
                break;

            case 81:
            case 82:
                row = 1;
                break;

            case 83:
            case 84:
                row = 0;
                break;

            case 85:
            case 86:
                row = 1;
                break;

            case 87:
            case 88:
                row = 0;
                break;

            case 91:
            case 92:
                row = 14;
                break;

            // Only indices outside 1-92 get here, since each cell index has its own case.
            default:
                row = 0;
                break;
        }

        return row;
    }

    /**
     * Counterpart of sectorOf, with 14 minus the sector for every cell index. 7 is the midpoint,
     * so cells 25 and 51-57 get 7 from both methods.
     */
    private int columnOf(int index) {
        // 13 is the result for 10, 14, 59, 77, 80, 81 and 84, the cases that only break; sectorOf
        // gives 1 for the same cells.
        int column = 13;

        switch (index) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 58:
            case 64:
                column = 8;
                break;

            case 6:
                column = 9;
                break;
            case 7:
                column = 10;
                break;
            case 8:
                column = 11;
                break;
            case 9:
                column = 12;
                break;

            case 10:
            case 14:
            case 59:
            case 77:
            case 80:
            case 81:
            case 84:
                break;

            case 11:
            case 12:
            case 13:
                column = 14;
                break;

            case 15:
                column = 12;
                break;
            case 16:
                column = 11;
                break;
            case 17:
                column = 10;
                break;
            case 18:
                column = 9;
                break;
            case 25:
                column = 7;
                break;

            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                column = 6;
                break;

            case 32:
                column = 5;
                break;
            case 33:
                column = 4;
                break;
            case 34:
                column = 3;
                break;
            case 35:
                column = 2;
                break;
            case 36:
                column = 1;
                break;

            case 37:
            case 38:
            case 39:
                column = 0;
                break;

            case 40:
                column = 1;
                break;
            case 41:
                column = 2;
                break;
            case 42:
                column = 3;
                break;
            case 43:
                column = 4;
                break;
            case 44:
                column = 5;
                break;

            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
                column = 6;
                break;

            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                column = 7;
                break;

            case 60:
                column = 12;
                break;
            case 61:
                column = 11;
                break;
            case 62:
                column = 10;
                break;
            case 63:
                column = 9;
                break;

            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
                column = 7;
                break;

            case 71:
                column = 1;
                break;
            case 72:
                column = 2;
                break;
            case 73:
                column = 3;
                break;
            case 74:
                column = 4;
                break;
            case 75:
                column = 5;
                break;
            case 76:
                column = 6;
                break;

            case 78:
            case 79:
            case 82:
            case 83:
                column = 14;
                break;

            case 85:
                column = 1;
                break;
            case 86:
            case 87:
                column = 0;
                break;
            case 88:
            case 89:
                column = 1;
                break;
            case 90:
            case 91:
                column = 0;
                break;
            case 92:
                column = 1;
                break;

            // Only indices outside 1-92 reach this.
            default:
                column = 1;
                break;
        }

        return column;
    }

    /**
     * Counterpart of rowOf: depth plus row is 14 for every cell index. For example, 12 gives depth
     * 7 and row 7, and 50 gives depth 0 and row 14.
     */
    private int depthOf(int index) {
        // 6 is the result for 6-11, 39-44 and 57, whose cases only break; rowOf gives 8 for the
        // same cells.
        int depth = 6;

        switch (index) {
            case 1:
            case 49:
            case 52:
            case 77:
            case 78:
            case 89:
            case 90:
                depth = 1;
                break;

            case 2:
                depth = 2;
                break;
            case 3:
                depth = 3;
                break;
            case 4:
                depth = 4;
                break;
            case 5:
                depth = 5;
                break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 57:
                break;

            case 12:
                depth = 7;
                break;

            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                depth = 8;
                break;

            case 19:
                depth = 9;
                break;
            case 20:
                depth = 10;
                break;
            case 21:
                depth = 11;
                break;
            case 22:
                depth = 12;
                break;
            case 23:
                depth = 13;
                break;

            case 24:
            case 25:
            case 26:
                depth = 14;
                break;

            case 27:
                depth = 13;
                break;
            case 28:
                depth = 12;
                break;
            case 29:
                depth = 11;
                break;
            case 30:
                depth = 10;
                break;
            case 31:
                depth = 9;
                break;

            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                depth = 8;
                break;

            case 38:
                depth = 7;
                break;
            case 45:
                depth = 5;
                break;
            case 46:
                depth = 4;
                break;
            case 47:
                depth = 3;
                break;
            case 48:
                depth = 2;
                break;

            case 50:
            case 51:
                depth = 0;
                break;

            case 53:
                depth = 2;
                break;
            case 54:
                depth = 3;
                break;
            case 55:
                depth = 4;
                break;
            case 56:
                depth = 5;
                break;
            case 58:
                depth = 0;
                break;

            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
                depth = 7;
                break;

            case 65:
                depth = 13;
                break;
            case 66:
                depth = 12;
                break;
            case 67:
                depth = 11;
                break;
            case 68:
                depth = 10;
                break;
            case 69:
                depth = 9;
                break;
            case 70:
                depth = 8;
                break;

            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
                depth = 7;
                break;

            case 79:
            case 80:
                depth = 0;
                break;

            case 81:
            case 82:
                depth = 13;
                break;

            case 83:
            case 84:
                depth = 14;
                break;

            case 85:
            case 86:
                depth = 13;
                break;

            case 87:
            case 88:
                depth = 14;
                break;

            case 91:
            case 92:
                depth = 0;
                break;

            // Only indices outside 1-92 reach this.
            default:
                depth = 0;
                break;
        }

        return depth;
    }

    /**
     * Searches only the base list of the pawn's color. Returns the first base cell whose
     * containsField accepts the pawn. Returns null when none does, as for a pawn on the track, or
     * when the color matches none of the four cases.
     */
    BoardCell findAvailableCell(BoardField field) {
        List<BoardCell> activeList = null;

        switch (field.getColor()) {
            case RED:
                activeList = redCells;
                break;

            case GREEN:
                activeList = greenCells;
                break;

            case BLUE:
                activeList = blueCells;
                break;

            case YELLOW:
                activeList = yellowCells;
                break;
        }

        // activeList stays null when the color matched no case, and the method then returns null
        // without searching.
        if (activeList != null) {
            for (BoardCell cell : activeList) {
                if (cell.containsField(field)) {
                    return cell;
                }
            }
        }

        return null;
    }

    /**
     * Places the pawn on the first base cell of its color, in ascending index order, for which
     * isEmpty is true, and resets the pawn's movement state. Returns false and changes nothing
     * when every base cell of that color is occupied or the color has no base list.
     */
    boolean placeOnBoard(BoardField field) {
        List<BoardCell> activeList = null;

        switch (field.getColor()) {
            case RED:
                activeList = redCells;
                break;

            case GREEN:
                activeList = greenCells;
                break;

            case BLUE:
                activeList = blueCells;
                break;

            case YELLOW:
                activeList = yellowCells;
                break;
        }

        if (activeList != null) {
            for (BoardCell cell : activeList) {
                // Occupied cells are skipped, so the lowest empty index wins. For example, with 77
                // and 78 occupied a red pawn goes to 79.
                if (!cell.isEmpty()) {
                    continue;
                }
                cell.addField(field);
                // getIndex() is the value getCellAt compares with a requested index, so the target
                // becomes that base cell's index.
                field.setTargetIndex(cell.getIndex());

                // getLocationInWindow fills the array with the x and y window coordinates of the
                // cell's layout. x is passed to setPreviousIndex and y to setSpawnIndex.
                // GameFragment.cellLayouts needs an entry for each base cell index.
                int[] positionInWindow = new int[2];
                GameFragment.cellLayouts.get(cell.getIndex()).getLocationInWindow(positionInWindow);
                field.setPreviousIndex(positionInWindow[0]);
                field.setSpawnIndex(positionInWindow[1]);
                // Happens after the pawn is on the cell: its routes and neighbors are emptied and
                // it is marked not spawnable.
                field.clearRoutes();
                field.clearNeighbors();
                field.setSpawnable(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Same color choice and scan as placeOnBoard, but without changing anything. Returns the index
     * placeOnBoard would use next, or -1 when no base cell of that color is empty. For example,
     * yellow with 85 occupied and 86 empty gives 86.
     */
    int freeCellIndex(BoardField field) {
        List<BoardCell> activeList = null;

        switch (field.getColor()) {
            case RED:
                activeList = redCells;
                break;

            case GREEN:
                activeList = greenCells;
                break;

            case BLUE:
                activeList = blueCells;
                break;

            case YELLOW:
                activeList = yellowCells;
                break;
        }

        if (activeList != null) {
            for (BoardCell cell : activeList) {
                if (!cell.isEmpty()) {
                    continue;
                }
                return cell.getIndex();
            }
        }
        return -1;
    }

    /**
     * Searches cells 1-76 only, in index order. A pawn on a base cell gives null here;
     * findAvailableCell finds it there instead.
     */
    BoardCell findTrackCell(BoardField field) {
        for (BoardCell cell : mainTrack) {
            if (cell.containsField(field)) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Looks a cell up by index across all five lists: track first, then the red, green, yellow and
     * blue bases. Indices are unique across the lists, so the order only affects how long the
     * search takes. Any index outside 1-92 gives null, including the -1 and -10 values the link
     * tables return.
     */
    public BoardCell getCellAt(int index) {
        BoardCell result = null;

        for (BoardCell cell : mainTrack) {
            if (cell.getIndex() == index) {
                result = cell;
                break;
            }
        }

        // Each later list is searched only while nothing has been found.
        if (result == null) {
            for (BoardCell cell : redCells) {
                if (cell.getIndex() == index) {
                    result = cell;
                    break;
                }
            }
        }

        if (result == null) {
            for (BoardCell cell : greenCells) {
                if (cell.getIndex() == index) {
                    result = cell;
                    break;
                }
            }
        }

        if (result == null) {
            for (BoardCell cell : yellowCells) {
                if (cell.getIndex() == index) {
                    result = cell;
                    break;
                }
            }
        }

        if (result == null) {
            for (BoardCell cell : blueCells) {
                if (cell.getIndex() == index) {
                    result = cell;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the given player's pawns on the cell with this index as an array, searching the
     * lists in the same order as getCellAt. An index with no cell, such as -1 or -10, returns the
     * initial empty list as an empty array.
     */
    BoardField[] getPawnsAt(Player player, int index) {
        List<BoardField> fieldList = new ArrayList<>();

        boolean found = false;

        for (BoardCell cell : mainTrack) {
            if (cell.getIndex() == index) {
                fieldList = cell.getFieldsOf(player);
                found = true;
                break;
            }
        }

        if (!found) {
            for (BoardCell cell : redCells) {
                if (cell.getIndex() == index) {
                    fieldList = cell.getFieldsOf(player);
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            for (BoardCell cell : greenCells) {
                if (cell.getIndex() == index) {
                    fieldList = cell.getFieldsOf(player);
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            for (BoardCell cell : yellowCells) {
                if (cell.getIndex() == index) {
                    fieldList = cell.getFieldsOf(player);
                    found = true;
                    break;
                }
            }
        }

        // found is not set in this branch because no search follows it.
        if (!found) {
            for (BoardCell cell : blueCells) {
                if (cell.getIndex() == index) {
                    fieldList = cell.getFieldsOf(player);
                    break;
                }
            }
        }

        // Copies the list into an array of exactly its size, so the caller gets an array separate
        // from the list.
        return fieldList.toArray(new BoardField[fieldList.size()]);
    }

    /**
     * Calls removeFieldsOf with the color on every cell of all five lists, track first, so the
     * removal reaches base cells as well as the track.
     */
    public void removeFieldsOf(Player.PlayerColor playerColor) {
        for (BoardCell cell : mainTrack) {
            cell.removeFieldsOf(playerColor);
        }

        for (BoardCell cell : redCells) {
            cell.removeFieldsOf(playerColor);
        }

        for (BoardCell cell : yellowCells) {
            cell.removeFieldsOf(playerColor);
        }

        for (BoardCell cell : greenCells) {
            cell.removeFieldsOf(playerColor);
        }

        for (BoardCell cell : blueCells) {
            cell.removeFieldsOf(playerColor);
        }
    }
}
