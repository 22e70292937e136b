/*
 * Tracks one token's fixed id and owner index, together with movement state that callers set
 * directly: a path of int arrays, progress, a map from path index to cell, a highlighted cell, x
 * and y, and several flags.
 */
package com.nortavo.others.board3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Representa uma pedra individual.
 */
public class Token {

    private final int id;
    private final int ownerIndex;

    /**
     * Final, so the list object never changes; setPath refills it instead, which keeps any
     * reference taken from getPath valid.
     */
    private final List<int[]> path = new ArrayList<>();
    private boolean selectable;
    /**
     * Defaults to 0 at construction but reset sets -1, so a new token and a reset one differ until
     * setProgress is called.
     */
    private int progress;
    private int x;

    private int y;
    private boolean active;
    private boolean locked;
    private Map<Integer, Integer> stepMap ;
    /**
     * Likewise starts at 0, not the -1 that clearHighlightedCell uses for no cell.
     */
    private int highlightedCell;
    private boolean finished;

    public Token(int id, int ownerIndex) {
        this.stepMap = new HashMap<>();
        this.id = id;
        this.ownerIndex = ownerIndex;
    }

    public int getId() { return id; }

    public int getOwnerIndex() { return ownerIndex; }

    /**
     * Returns the live list; getStepMap does the same for the map.
     */
    public List<int[]> getPath() { return path; }

    public void setPath(List<int[]> newPath) {
        path.clear();
        path.addAll(newPath);
    }

    public int getProgress() { return progress; }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getX() { return x; }
    public void setX(int value) { x = value; }

    public int getY() { return y; }
    public void setY(int value) { y = value; }

    public void setActive(boolean value) { active = value; }

    public boolean isSelectable() { return selectable; }
    public void setSelectable(boolean value) { selectable = value; }

    public Map<Integer, Integer> getStepMap() { return stepMap; }
    /**
     * A second put for the same pathIndex replaces the earlier cell.
     */
    public void putStep(int pathIndex, int cell) { stepMap.put(pathIndex, cell); }

    public int getHighlightedCell() { return highlightedCell; }
    public void setHighlightedCell(int value) { highlightedCell = value; }
    /**
     * -1 marks a token that has no highlighted cell.
     */
    public void clearHighlightedCell() { highlightedCell = -1; }

    public void setFinished(boolean value) { finished = value; }
    public void setLocked(boolean value) { locked = value; }
    public boolean isLocked() { return locked; }

    public boolean isFinished() { return finished; }

    /**
     * Sets progress and highlightedCell to -1 and clears finished and locked. Leaves selectable,
     * active, x and y as they were.
     */
    public void reset() {
        stepMap.clear();
        path.clear();
        progress = -1;
        clearHighlightedCell();
        setFinished(false);

        setLocked(false);
    }
}
