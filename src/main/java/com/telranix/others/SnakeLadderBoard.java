/*
 * Holds the board's fixed snakes and ladders as two static lookups: getJumpTarget maps a landing
 * square to where the player ends up, and isLadderEnd flags the squares at the tops of the
 * ladders.
 */
package com.telranix.others;

public class SnakeLadderBoard {

    /**
     * Squares with no snake or ladder fall through the switch and come back unchanged, so callers
     * can apply it to every landing; for example, 2 returns 23, 98 returns 40 and 10 returns 10.
     */
    public static int getJumpTarget(int i){

        switch (i){
            // Positions that move the player along a snake or ladder

            //Ladders
            case 2:
                i = 23;
                break;
            case 6:
                i = 45;
                break;
            case 20:
                i = 59;
                break;
            case 52:
                i = 72;
                break;
            case 57:
                i = 96;
                break;
            case 71:
                i = 92;
                break;

            //Snakes
            case 50:
                i = 5;
                break;
            case 73:
                i = 15;
                break;
            case 87:
                i = 49;
                break;
            case 98:
                i = 40;
                break;
            case 84:
                i = 58;
                break;
            case 43:
                i = 17;
                break;
            case 56:
                i = 8;
                break;

        }

        return i;
    }

    /**
     * Returns 1 for exactly the six targets of the ladder cases in getJumpTarget and 0 otherwise,
     * so 57 leads to 96 and 96 gives 1, while a snake tail such as 5 gives 0; both switches must
     * be edited together.
     */
    public static int isLadderEnd(int index){

        switch (index){
            // Positions where a ladder ends

            //Ladder ends
            case 23:
            case 45:
            case 59:
            case 72:
            case 96:
            case 92:
                return 1;

            default:return 0;
        }

    }
}
