/*
 * Describes one move: the board field it concerns, a position, a step count, a MoveType category
 * and the field indices along its path. Values are filled in through setters after the empty
 * constructor. path is final and only grows through addToPath, in call order.
 */
package com.nortavo.others.board;

import java.util.ArrayList;
import java.util.List;

public class Move {

    private BoardField boardField;
    private int position;
    private int steps;
    private MoveType type;
    private final List<Integer> path = new ArrayList<>();

    public Move() {

    }

    public BoardField getBoardField() {
        return boardField;
    }

    public void setBoardField(BoardField boardField) {
        this.boardField = boardField;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public MoveType getType() {
        return type;
    }

    public void setType(MoveType type) {
        this.type = type;
    }

    public List<Integer> getPath() {
        return path;
    }

    /**
     * No checks are made, so order and duplicates are whatever the caller adds.
     */
    public void addToPath(int index) {
        path.add(index);
    }

    public enum MoveType { SPAWN, KILL, HOME, UNDERGROUND, ESCAPE, STEALTH_CHASE, EARLY_STEALTH, EXPENDABLE, NORMAL, HIGH_RISK, UNMOVABLE };

}
