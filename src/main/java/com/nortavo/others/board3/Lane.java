/*
 * Keeps a lane's fixed index, an occupied flag and a growing list of tokens; addToken appends
 * without checking for duplicates.
 */
package com.nortavo.others.board3;

import java.util.ArrayList;
import java.util.List;

class Lane {
    private final int index;
    private  boolean occupied;
    private List<Token> tokens = new ArrayList<>();

    Lane(int index) {
        this.index = index;
    }

    int getIndex() {
        return index;
    }

    /**
     * Returns the live list, so edits made by a caller change the lane itself.
     */
    List<Token> getTokens() {
        return tokens;
    }

    void addToken(Token token) {
        tokens.add(token);
    }

    boolean isOccupied() {
        return occupied;
    }

    void setOccupied(boolean occupied) {
        this.occupied = occupied;
    }
}
