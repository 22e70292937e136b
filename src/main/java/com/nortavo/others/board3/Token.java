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
     * The list is final and only refilled in place, so a list taken from getPath stays live and
     * sees later changes.
     */
    private final List<int[]> path = new ArrayList<>();
    private boolean captured;
    private int progress;
    private int homeStep;

    private int safeStep;
    private boolean active;
    private boolean locked;
    private Map<Integer, Integer> stepMap ;
    private int pathIndex;
    private boolean finished;

    public Token(int id, int ownerIndex) {
        this.stepMap = new HashMap<>();
        this.id = id;
        this.ownerIndex = ownerIndex;
    }

    public int getId() { return id; }

    public int getOwnerIndex() { return ownerIndex; }

    public List<int[]> getPath() { return path; }

    /**
     * The current path is cleared before copying, so passing getPath() itself leaves the path
     * empty.
     */
    public void setPath(List<int[]> newPath) {
        path.clear();
        path.addAll(newPath);
    }

    public int getProgress() { return progress; }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getHomeStep() { return homeStep; }
    public void setHomeStep(int value) { homeStep = value; }

    public int getSafeStep() { return safeStep; }
    public void setSafeStep(int value) { safeStep = value; }

    public void setActive(boolean value) { active = value; }

    public boolean isCaptured() { return captured; }
    public void setCaptured(boolean value) { captured = value; }

    public Map<Integer, Integer> getStepMap() { return stepMap; }
    public void putStep(int cIndex, int step) { stepMap.put(cIndex, step); }

    public int getPathIndex() { return pathIndex; }
    public void setPathIndex(int value) { pathIndex = value; }
    /**
     * -1 marks a token that has no path index.
     */
    public void clearPathIndex() { pathIndex = -1; }

    public void setFinished(boolean value) { finished = value; }
    public void setLocked(boolean value) { locked = value; }
    public boolean isLocked() { return locked; }

    public boolean isFinished() { return finished; }

    /**
     * Sets progress and pathIndex to -1 and clears finished and locked. Leaves captured, active,
     * homeStep and safeStep as they were.
     */
    public void reset() {
        stepMap.clear();
        path.clear();
        progress = -1;
        clearPathIndex();
        setFinished(false);

        setLocked(false);
    }
}
