/*
 * Plain mutable record of one candidate move: which piece, its start and end cell, the step count
 * and how the move is classed.
 */
package com.nortavo.others.board3;

public class PathStep {
    public enum StepType {
        SPAWN, KILL, HOME, UNDERGROUND, ESCAPE, STEALTH_CHASE,
        EARLY_STEALTH, EXPENDABLE, NORMAL, HIGH_RISK, UNMOVABLE
    }

    public int toCell;
    public int steps;
    public int fromCell;
    public int pieceId;
    public StepType stepType;
}
