/*
 * Builds a fixed Ludo board of 92 cells in the constructor and answers lookups on it. Switch
 * tables give each id from 1 to 92 a cell type, its next and previous id on each of four routes,
 * and two coordinate pairs. Ids 1 to 76 go into the main track and four lists of four hold the
 * bases. findSquare scans those lists, squareIds reads one base list, and startSquares returns
 * fixed id sets per player. No list is added to after construction.
 */
package com.nortavo.others.board3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ludo board: builds the cells of the main track and the lanes and looks them up by id.
 */
public class Board {

	/**
	 * Each base list is filled only by its own builder and holds four cells in ascending id order;
	 * findSquare and squareIds read them.
	 */
	private final List<BoardCell> baseCells3 = new ArrayList<BoardCell>();
	/**
	 * Holds ids 1 to 76: the shared ring 1 to 51 plus 58, then the inner columns 52 to 57, 59 to
	 * 64, 65 to 70 and 71 to 76 of routes 0 to 3.
	 */
	private final List<BoardCell> mainTrack = new ArrayList<BoardCell>();
	private final List<BoardCell> baseCells1 = new ArrayList<BoardCell>();
	private final List<BoardCell> baseCells0 = new ArrayList<BoardCell>();
	private final List<BoardCell> baseCells2 = new ArrayList<BoardCell>();

	/**
	 * All cells are built here, so findSquare and squareIds give full results as soon as the
	 * object exists.
	 */
	public Board() {
		buildBoard();
	}

	/**
	 * Every lookup depends only on the id, so build order does not matter. The id ranges are
	 * disjoint: 1 to 76 main track, 77 to 80, 81 to 84, 85 to 88 and 89 to 92 the bases of sides 0
	 * to 3.
	 */
	private void buildBoard() {
		buildMainTrack();
		buildBaseCells0();
		buildBaseCells1();
		buildBaseCells2();
		buildBaseCells3();
	}

	private void buildBaseCells3() {
		// The upper bound is exclusive, so 89 up to 92 gives exactly four cells.
		for (int i = 89; i < 93; i++) {
			this.baseCells3.add(new BoardCell(i, typeOf(i), nextOnRoute0(i), nextOnRoute2(i), nextOnRoute1(i), nextOnRoute3(i), prevOnRoute0(i), prevOnRoute2(i), prevOnRoute1(i), prevOnRoute3(i), pathColumnAt(i), pathRowAt(i), columnAt(i), rowAt(i)));
		}
	}

	private void buildBaseCells2() {
		for (int i = 85; i < 89; i++) {
			this.baseCells2.add(new BoardCell(i, typeOf(i), nextOnRoute0(i), nextOnRoute2(i), nextOnRoute1(i), nextOnRoute3(i), prevOnRoute0(i), prevOnRoute2(i), prevOnRoute1(i), prevOnRoute3(i), pathColumnAt(i), pathRowAt(i), columnAt(i), rowAt(i)));
		}
	}

	private void buildBaseCells1() {
		for (int i = 81; i < 85; i++) {
			this.baseCells1.add(new BoardCell(i, typeOf(i), nextOnRoute0(i), nextOnRoute2(i), nextOnRoute1(i), nextOnRoute3(i), prevOnRoute0(i), prevOnRoute2(i), prevOnRoute1(i), prevOnRoute3(i), pathColumnAt(i), pathRowAt(i), columnAt(i), rowAt(i)));
		}
	}

	private void buildBaseCells0() {
		for (int i = 77; i < 81; i++) {
			this.baseCells0.add(new BoardCell(i, typeOf(i), nextOnRoute0(i), nextOnRoute2(i), nextOnRoute1(i), nextOnRoute3(i), prevOnRoute0(i), prevOnRoute2(i), prevOnRoute1(i), prevOnRoute3(i), pathColumnAt(i), pathRowAt(i), columnAt(i), rowAt(i)));
		}
	}

	private void buildMainTrack() {
		// The bound 77 is excluded so that the first base id is left to buildBaseCells0.
		for (int i = 1; i < 77; i++) {
			// Argument order: next on routes 0, 2, 1 and 3 (2 before 1), then the
			// matching four previous values. After those come path column and row, ahead of plain
			// column and row. Keep this order in all five builders.
			this.mainTrack.add(new BoardCell(i, typeOf(i), nextOnRoute0(i), nextOnRoute2(i), nextOnRoute1(i), nextOnRoute3(i), prevOnRoute0(i), prevOnRoute2(i), prevOnRoute1(i), prevOnRoute3(i), pathColumnAt(i), pathRowAt(i), columnAt(i), rowAt(i)));
		}
	}

	/**
	 * Successor of a cell on route 0, or -1 where the route stops. Outside the listed cases it is
	 * index + 1, so 1 runs up to 51. Then 51 turns into 52 to 56 and ends at home 57, which gives
	 * -1. Example: 50 gives 51, 51 gives 52, 56 gives 57, and 57 gives -1.
	 */
	private int nextOnRoute0(final int index) {
		int i = -1;
		switch (index) {
		
			// Route 0 leaves the ring here for its inner column, while routes 1 to 3 go on from 51
			// to 58.
			case 51:
				i = 52;
				break;
				
			// 58 closes the ring back to 1.
			case 58:
				i = 1;
				break;	

			// Each base of side 0 leads to the entry cell 1.
			case 77:
				i = 1;
				break;	
				
			case 78:
				i = 1;
				break;
				
			case 79:
				i = 1;
				break;
							
			case 80:
				i = 1;
				break;
			
			// Homes have no successor and keep -1, as do the bases of the other three sides.
			case 57:
			case 64:
			case 70:
			case 76:
				break;
					
			case 81:
			case 82:
			case 83:
			case 84:
				break;
				
			case 85:
			case 86:
			case 87:
			case 88:
				break;
				
			case 89:
			case 90:
			case 91:
			case 92:
				break;
							
			default:
				i = index + 1;
				break;
			}

		return i;
	}

	/**
	 * Route 1 enters from bases 81 to 84 at 14 and runs up to 51. It passes 51 to 58 and 58 to 1,
	 * then runs 1 to 12 and turns at 12 into 59 to 63, ending at home 64 with -1. Example: 12
	 * gives 59, not 13, while 11 gives 12.
	 */
	private int nextOnRoute1(final int index) {
		int i = -1;
		switch (index) {
		
			// The turn comes two ids before the entry 14, so the full lap is made before the inner
			// column.
			case 12:
				i = 59;
				break;
			
			case 51:
				i = 58;
				break;	

			case 58:
				i = 1;
				break;	

			case 57:
			case 64:
			case 70:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
				break;
				
			// Each base of side 1 leads to the entry 14; bases of other sides give -1.
			case 81:
				i = 14;
				break;
				
			case 82:
				i = 14;
				break;
				
			case 83:
				i = 14;
				break;
				
			case 84:
				i = 14;
				break;
				
			case 85:
			case 86:
			case 87:
			case 88:
				break;
				
			case 89:
			case 90:
			case 91:
			case 92:
				break;
				
			default:
				i = index + 1;
				break;
			}

		return i;
	}

	/**
	 * Same shape as nextOnRoute1. Bases 85 to 88 enter at 27, the ring wraps through 51, 58 and 1,
	 * and 25 turns into 65 to 69, ending at home 70 with -1.
	 */
	private int nextOnRoute2(final int index) {
		int i = -1;
		switch (index) {
			case 25:
				i = 65;
				break;
				
			case 51:
				i = 58;
				break;	

			case 58:
				i = 1;
				break;					

			case 57:
			case 64:
			case 70:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
				break;
				
			case 81:
			case 82:
			case 83:
			case 84:
				break;
				
			case 85:
				i = 27;
				break;
				
			case 86:
				i = 27;
				break;
				
			case 87:
				i = 27;
				break;
				
			case 88:
				i = 27;
				break;
				
			case 89:
			case 90:
			case 91:
			case 92:
				break;
				
			default:
				i = index + 1;
				break;
			}

		return i;
	}

	/**
	 * Same shape again. Bases 89 to 92 enter at 40, the ring wraps through 51, 58 and 1, and 38
	 * turns into 71 to 75, ending at home 76 with -1.
	 */
	private int nextOnRoute3(final int index) {
		int i = -1;
		switch (index) {
			case 38:
				i = 71;
				break;
				
			case 51:
				i = 58;
				break;	

			case 58:
				i = 1;
				break;					

			case 57:
			case 64:
			case 70:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
				break;
				
			case 81:
			case 82:
			case 83:
			case 84:
				break;
				
			case 85:
			case 86:
			case 87:
			case 88:
				break;
				
			case 89:
				i = 40;
				break;
				
			case 90:
				i = 40;
				break;
				
			case 91:
				i = 40;
				break;
				
			case 92:
				i = 40;
				break;
				
			default:
				i = index + 1;
				break;
			}

		return i;
	}

	/**
	 * Predecessor on the route of nextOnRoute0. -10 marks the route's entry cell and is distinct
	 * from -1. -1 means no predecessor, as for base cells and for 64, 70 and 76.
	 */
	private int prevOnRoute0(final int index) {
		int i = -1;
		switch (index) {
		
			case 1:
				i = -10;
				break;
							
			// 58 steps back to 51, matching the 51 to 58 step the other routes take.
			case 58:
				i = 51;
				break;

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
			
			default:
				// In the inner column this steps back one id, so 52 gives 51 and 57 gives 56;
				// along the ring 2 gives 1.
				i = index - 1;
				break;
			}

		return i;
	}

	/**
	 * Predecessor on the route of nextOnRoute1. Its entry 14 gives -10, 1 steps back to 58
	 * because this route wraps, and 59 steps back to 12, where the route turns in; home 64 steps
	 * back to 63, as 57 does to 56 on the route of nextOnRoute0.
	 */
	private int prevOnRoute1(final int index) {
		int i = -1;
		switch (index) {
		
			// 1 steps back to 58 because on this route the ring runs 51, 58, 1.
			case 1:
				i = 58;
				break;
							
			case 14:
				i = -10;
				break;
				
			case 58:
				i = 51;
				break;

			case 59:
				i = 12;
				break;
				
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
				
			default:
				// Inside the inner column 60 to 64 this gives 59 to 63, and along the ring 15
				// gives 14.
				i = index - 1;
				break;
			}

		return i;
	}

	/**
	 * Same as prevOnRoute1 for the route of nextOnRoute2, with entry 27 giving -10 and 65 stepping
	 * back to 25.
	 */
	private int prevOnRoute2(final int index) {
		int i = -1;
		switch (index) {
		
			case 1:
				i = 58;
				break;
											
			case 27:
				i = -10;
				break;
				
			case 58:
				i = 51;
				break;

			case 65:
				i = 25;
				break;
				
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
				
			default:
				i = index - 1;
				break;
			}

		return i;
	}

	/**
	 * Same as prevOnRoute1 for the route of nextOnRoute3, with entry 40 giving -10 and 71 stepping
	 * back to 38.
	 */
	private int prevOnRoute3(final int index) {
		int i = -1;
		switch (index) {
		
			case 1:
				i = 58;
				break;
							
			case 40:
				i = -10;
				break;

			case 58:
				i = 51;
				break;

			case 71:
				i = 38;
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
				
			default:
				i = index - 1;
				break;
			}

		return i;
	}

	/**
	 * SAFE_ZONE covers each route's entry cell (1, 14, 27, 40) and the cell eight ids after it (9,
	 * 22, 35, 48). The four homes are HOME and all sixteen base ids are BASE. Everything else,
	 * including ids outside 1 to 92, is NORMAL.
	 */
	private BoardCell.CellType typeOf(final int index) {
		BoardCell.CellType type;
		
		switch (index) {
			case 1:
			case 9:
			case 14:
			case 22:
			case 27:
			case 35:
			case 40:
			case 48:
				type = BoardCell.CellType.SAFE_ZONE;
				break;
				
			case 57:
			case 64:
			case 70:
			case 76:
				type = BoardCell.CellType.HOME;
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
				type = BoardCell.CellType.BASE;
				break;
				
			default:
				type = BoardCell.CellType.NORMAL;
				break;
		
			}

		return type;
	}

	/**
	 * Row of a cell on a 15 by 15 grid with rows 0 to 14. The starting 1 is kept by the cases that
	 * only break, such as 10 and 14. The default of 0 is reached only by ids outside 1 to 92,
	 * since each of those has a case. Example: 6 gives 5 and 9 gives 2, as the ring moves along
	 * column 8 toward row 0.
	 */
	private int rowAt(int index) {
		int row = 1;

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
				row = 6;
				break;

			case 6:
				row = 5;
				break;

			case 7:
				row = 4;
				break;

			case 8:
				row = 3;
				break;

			case 9:
				row = 2;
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
				row = 0;
				break;

			case 15:
				row = 2;
				break;

			case 16:
				row = 3;
				break;

			case 17:
				row = 4;
				break;

			case 18:
				row = 5;
				break;

			case 25:
				row = 7;
				break;

			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
				row = 8;
				break;

			case 32:
				row = 9;
				break;

			case 33:
				row = 10;
				break;

			case 34:
				row = 11;
				break;

			case 35:
				row = 12;
				break;

			case 36:
				row = 13;
				break;

			case 37:
			case 38:
			case 39:
				row = 14;
				break;

			case 40:
				row = 13;
				break;

			case 41:
				row = 12;
				break;

			case 42:
				row = 11;
				break;

			case 43:
				row = 10;
				break;

			case 44:
				row = 9;
				break;

			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
				row = 8;
				break;

			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
				row = 7;
				break;

			case 60:
				row = 2;
				break;

			case 61:
				row = 3;
				break;

			case 62:
				row = 4;
				break;

			case 63:
				row = 5;
				break;

			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
				row = 7;
				break;

			case 71:
				row = 13;
				break;

			case 72:
				row = 12;
				break;

			case 73:
				row = 11;
				break;

			case 74:
				row = 10;
				break;

			case 75:
				row = 9;
				break;

			case 76:
				row = 8;
				break;

			case 78:
			case 79:
			case 82:
			case 83:
				row = 0;
				break;

			case 85:
				row = 13;
				break;

			case 86:
			case 87:
				row = 14;
				break;

			case 88:
			case 89:
				row = 13;
				break;

			case 90:
			case 91:
				row = 14;
				break;

			case 92:
				row = 13;
				break;

			default:
				row = 0;
				break;
		}

		return row;
	}

	/**
	 * Column on the same grid. The starting 13 is kept for the ids that only break: 1, 49, 52, 77,
	 * 78, 89 and 90. With rowAt, the four homes sit next to the middle square at column 7, row 7:
	 * 57 at column 8 row 7, 64 at column 7 row 6, 70 at column 6 row 7, and 76 at column 7 row 8.
	 */
	private int columnAt(int index) {
		int column = 13;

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
				column = 12;
				break;

			case 3:
				column = 11;
				break;

			case 4:
				column = 10;
				break;

			case 5:
				column = 9;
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
				column = 8;
				break;

			case 12:
				column = 7;
				break;

			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
				column = 6;
				break;

			case 19:
				column = 5;
				break;

			case 20:
				column = 4;
				break;

			case 21:
				column = 3;
				break;

			case 22:
				column = 2;
				break;

			case 23:
				column = 1;
				break;

			case 24:
			case 25:
			case 26:
				column = 0;
				break;

			case 27:
				column = 1;
				break;

			case 28:
				column = 2;
				break;

			case 29:
				column = 3;
				break;

			case 30:
				column = 4;
				break;

			case 31:
				column = 5;
				break;

			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
				column = 6;
				break;

			case 38:
				column = 7;
				break;

			case 45:
				column = 9;
				break;

			case 46:
				column = 10;
				break;

			case 47:
				column = 11;
				break;

			case 48:
				column = 12;
				break;

			case 50:
			case 51:
				column = 14;
				break;

			case 53:
				column = 12;
				break;

			case 54:
				column = 11;
				break;

			case 55:
				column = 10;
				break;

			case 56:
				column = 9;
				break;

			case 58:
				column = 14;
				break;

			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
				column = 7;
				break;

			case 65:
				column = 1;
				break;

			case 66:
				column = 2;
				break;

			case 67:
				column = 3;
				break;

			case 68:
				column = 4;
				break;

			case 69:
				column = 5;
				break;

			case 70:
				column = 6;
				break;

			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
				column = 7;
				break;

			case 79:
			case 80:
				column = 14;
				break;

			// Each base is a two by two block in a grid corner; side 1 fills columns 0 and 1 of
			// rows 0 and 1.
			case 81:
			case 82:
				column = 1;
				break;

			case 83:
			case 84:
				column = 0;
				break;

			case 85:
			case 86:
				column = 1;
				break;

			case 87:
			case 88:
				column = 0;
				break;

			case 91:
			case 92:
				column = 14;
				break;

			default:
				column = 0;
				break;
		}

		return column;
	}

	/**
	 * For every id from 1 to 92 this equals 14 minus columnAt, a half turn of the grid. The
	 * starting 6 is kept for the ids that only break, whose columnAt is 8. Example: id 1 has
	 * column 13 and path column 1, and id 24 has column 0 and path column 14.
	 */
	private int pathColumnAt(int index) {
		int column = 6;

		switch (index) {
			case 1:
			case 49:
			case 52:
			case 77:
			case 78:
			case 89:
			case 90:
				column = 1;
				break;

			case 2:
				column = 2;
				break;

			case 3:
				column = 3;
				break;

			case 4:
				column = 4;
				break;

			case 5:
				column = 5;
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
				column = 7;
				break;

			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
				column = 8;
				break;

			case 19:
				column = 9;
				break;

			case 20:
				column = 10;
				break;

			case 21:
				column = 11;
				break;

			case 22:
				column = 12;
				break;

			case 23:
				column = 13;
				break;

			case 24:
			case 25:
			case 26:
				column = 14;
				break;

			case 27:
				column = 13;
				break;

			case 28:
				column = 12;
				break;

			case 29:
				column = 11;
				break;

			case 30:
				column = 10;
				break;

			case 31:
				column = 9;
				break;

			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
				column = 8;
				break;

			case 38:
				column = 7;
				break;

			case 45:
				column = 5;
				break;

			case 46:
				column = 4;
				break;

			case 47:
				column = 3;
				break;

			case 48:
				column = 2;
				break;

			case 50:
			case 51:
				column = 0;
				break;

			case 53:
				column = 2;
				break;

			case 54:
				column = 3;
				break;

			case 55:
				column = 4;
				break;

			case 56:
				column = 5;
				break;

			case 58:
				column = 0;
				break;

			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
				column = 7;
				break;

			case 65:
				column = 13;
				break;

			case 66:
				column = 12;
				break;

			case 67:
				column = 11;
				break;

			case 68:
				column = 10;
				break;

			case 69:
				column = 9;
				break;

			case 70:
				column = 8;
				break;

			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
				column = 7;
				break;

			case 79:
			case 80:
				column = 0;
				break;

			case 81:
			case 82:
				column = 13;
				break;

			case 83:
			case 84:
				column = 14;
				break;

			case 85:
			case 86:
				column = 13;
				break;

			case 87:
			case 88:
				column = 14;
				break;

			case 91:
			case 92:
				column = 0;
				break;

			default:
				column = 0;
				break;
		}

		return column;
	}

	/**
	 * Likewise 14 minus rowAt for every id from 1 to 92. The starting 13 is kept for 10, 14, 59,
	 * 77, 80, 81 and 84, whose rowAt is 1. Example: id 36 has row 13 and path row 1. The default
	 * of 1 is reached only by ids outside 1 to 92.
	 */
	private int pathRowAt(int index) {
		int row = 13;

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
				row = 8;
				break;

			case 6:
				row = 9;
				break;

			case 7:
				row = 10;
				break;

			case 8:
				row = 11;
				break;

			case 9:
				row = 12;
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
				row = 14;
				break;

			case 15:
				row = 12;
				break;

			case 16:
				row = 11;
				break;

			case 17:
				row = 10;
				break;

			case 18:
				row = 9;
				break;

			case 25:
				row = 7;
				break;

			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
				row = 6;
				break;

			case 32:
				row = 5;
				break;

			case 33:
				row = 4;
				break;

			case 34:
				row = 3;
				break;

			case 35:
				row = 2;
				break;

			case 36:
				row = 1;
				break;

			case 37:
			case 38:
			case 39:
				row = 0;
				break;

			case 40:
				row = 1;
				break;

			case 41:
				row = 2;
				break;

			case 42:
				row = 3;
				break;

			case 43:
				row = 4;
				break;

			case 44:
				row = 5;
				break;

			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
				row = 6;
				break;

			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
				row = 7;
				break;

			case 60:
				row = 12;
				break;

			case 61:
				row = 11;
				break;

			case 62:
				row = 10;
				break;

			case 63:
				row = 9;
				break;

			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
				row = 7;
				break;

			case 71:
				row = 1;
				break;

			case 72:
				row = 2;
				break;

			case 73:
				row = 3;
				break;

			case 74:
				row = 4;
				break;

			case 75:
				row = 5;
				break;

			case 76:
				row = 6;
				break;

			case 78:
			case 79:
			case 82:
			case 83:
				row = 14;
				break;

			case 85:
				row = 1;
				break;

			case 86:
			case 87:
				row = 0;
				break;

			case 88:
			case 89:
				row = 1;
				break;

			case 90:
			case 91:
				row = 0;
				break;

			case 92:
				row = 1;
				break;

			default:
				row = 1;
				break;
		}

		return row;
	}

	/**
	 * Returns the cell whose getPosition equals squareId, or null when no cell matches, as for the
	 * -1 and -10 route markers or 0 and 93. The main track is searched first, then bases 0 to 3.
	 * Each later search runs only while nothing has been found. The builders use disjoint id
	 * ranges, so this order changes speed, not the result. Each lookup is a linear scan of up to
	 * 92 cells.
	 */
	public BoardCell findSquare(final int squareId) {
		BoardCell square = null;
		Iterator<BoardCell> iterator;
		BoardCell adjacent;

		iterator = this.mainTrack.iterator();

		while (iterator.hasNext()) {
			adjacent = iterator.next();

			if (adjacent.getPosition() == squareId) {
				square = adjacent;
				// Stopping at the first match leaves square non-null, which skips all the base
				// searches below.
				break;
			}
		}

		if (square == null) {
			iterator = this.baseCells0.iterator();

			while (iterator.hasNext()) {
				adjacent = iterator.next();

				if (adjacent.getPosition() == squareId) {
					square = adjacent;
					break;
				}
			}

			if (square == null) {
				iterator = this.baseCells1.iterator();

				while (iterator.hasNext()) {
					adjacent = iterator.next();

					if (adjacent.getPosition() == squareId) {
						square = adjacent;
						break;
					}
				}

				if (square == null) {
					iterator = this.baseCells2.iterator();

					while (iterator.hasNext()) {
						adjacent = iterator.next();

						if (adjacent.getPosition() == squareId) {
							square = adjacent;
							break;
						}
					}

					if (square == null) {
						iterator = this.baseCells3.iterator();

						while (iterator.hasNext()) {
							adjacent = iterator.next();

							if (adjacent.getPosition() == squareId) {
								square = adjacent;
								break;
							}
						}
					}
				}
			}

		}

		return square;
	}

	/**
	 * Ids of one side's base cells, 77 to 80 for side 0 up to 89 to 92 for side 3. Any
	 * other side gives an empty array, never null.
	 */
	public Integer[] squareIds(int side) {
		Integer[] squares;
		Iterator<BoardCell> itr;
		List<Integer> squareIdList = new ArrayList<Integer>();

		List<BoardCell> baseCells = null;

		// A side outside 0 to 3 matches no case and leaves baseCells null, so the loop below is
		// skipped.
		switch (side) {
			case 0:
				baseCells = this.baseCells0;
				break;

			case 1:
				baseCells = this.baseCells1;
				break;

			case 2:
				baseCells = this.baseCells2;
				break;

			case 3:
				baseCells = this.baseCells3;
				break;
		}

		if (baseCells != null) {
			itr = baseCells.iterator();

			while (itr.hasNext()) {
				BoardCell current = itr.next();
				// Ids come out in build order, so side 1 gives 81, 82, 83, 84.
				int squareId = current.getPosition();
				squareIdList.add(squareId);
			}
		}
		
		// Passing an array of the exact size lets toArray fill and return that same array.
		squares = squareIdList.toArray(new Integer[squareIdList.size()]);
		return squares;
	}

	/**
	 * Cells for a player: the first five cells of its inner column, its entry cell, and the next
	 * SAFE_ZONE cell along the ring. Players 1, 2 and 3 match the routes of nextOnRoute1,
	 * nextOnRoute2 and nextOnRoute3. A new array is built on every call.
	 */
	public int[] startSquares(int player) {
		int[] squares;

		switch (player) {
			case 1:
				squares = new int[]{59, 60, 61, 62, 63, 14, 22};
				break;

			case 2:
				squares = new int[]{65, 66, 67, 68, 69, 27, 35};
				break;

			case 3:
				squares = new int[]{71, 72, 73, 74, 75, 40, 48};
				break;

			// Any player other than 1, 2 and 3, including 0, negatives and 4, gets route 0's
			// cells. These are 52 to 56, entry 1 and safe cell 9.
			default:
				squares = new int[]{52, 53, 54, 55, 56, 1, 9};
				break;
		}

		return squares;
	}
}
