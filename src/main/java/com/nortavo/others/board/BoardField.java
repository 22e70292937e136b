/*
 * Holds the state of one board square. Its identity is a fixed index and colour; the rest is
 * occupancy, several flags and indices, and lists of neighbour indices and routes filled in by
 * other code. getNeighbors and getRoutes return the live lists, so callers can change them
 * directly. clearNeighbors and clearRoutes empty a list and set stepCount or homeDistance to -1 in
 * the same step.
 */
package com.nortavo.others.board;

import com.nortavo.others.localmo.Player.PlayerColor;

import java.util.ArrayList;
import java.util.List;

/**
 * One board square, identified by index and colour. BoardCell treats fields with the same pair as
 * the same square when finding or removing them.
 */
public class BoardField {

    /**
     * Final, so a field's identity cannot change after construction.
     */
    private final int index;
    private final PlayerColor color;
    /**
     * occupied and occupancy are set separately; changing one does not update the other.
     */
    private boolean occupied;
    private int occupancy;
    private List<int[]> routes = new ArrayList<>();
    private boolean exit;
    private boolean entry;
    private boolean capturable;

    private boolean spawnable;
    private boolean safe;
    private int previousIndex;
    private int targetIndex;
    private int spawnIndex;
    private int stepCount;
    private int homeDistance;
    private boolean blocked;

    /**
     * Indices only; the fields they refer to are kept elsewhere.
     */
    private List<Integer> neighbors = new ArrayList<>();

    /**
     * All other values start at false or 0 with empty lists. stepCount and homeDistance therefore
     * start at 0, not at the -1 that the clear methods set.
     */
    public BoardField(int index, PlayerColor color) {
        this.index = index;
        this.color = color;
    }

    public int getIndex() {
        return index;
    }

    public PlayerColor getColor() {
        return color;
    }

    public int getOccupancy() {
        return occupancy;
    }

    public void setOccupancy(int occupancy) {
        this.occupancy = occupancy;
    }

    public void setExit(boolean exit) {
        this.exit = exit;
    }

    public boolean isOccupied() {
        return occupied;
    }

    public void setOccupied(boolean occupied) {
        this.occupied = occupied;
    }

    public boolean isEntry() {
        return entry;
    }

    public void setEntry(boolean entry) {
        this.entry = entry;
    }

    public boolean isCapturable() {
        return capturable;
    }

    public void setCapturable(boolean capturable) {
        this.capturable = capturable;
    }

    public boolean isSafe() {
        return safe;
    }

    public void setSafe(boolean safe) {
        this.safe = safe;
    }

    public int getTargetIndex() {
        return targetIndex;
    }

    public void setTargetIndex(int targetIndex) {
        this.targetIndex = targetIndex;
    }

    /**
     * The live list is returned, not a copy, so additions by the caller appear here.
     */
    public List<int[]> getRoutes() {
        return routes;
    }

    public int getSpawnIndex() {
        return spawnIndex;
    }

    public void setSpawnIndex(int spawnIndex) {
        this.spawnIndex = spawnIndex;
    }

    public int getPreviousIndex() {
        return previousIndex;
    }

    public void setPreviousIndex(int previousIndex) {
        this.previousIndex = previousIndex;
    }

    public List<Integer> getNeighbors() {
        return neighbors;
    }

    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public int getHomeDistance() {
        return homeDistance;
    }

    public void setHomeDistance(int homeDistance) {
        this.homeDistance = homeDistance;
    }

    public boolean isSpawnable() {
        return spawnable;
    }

    public void setSpawnable(boolean spawnable) {
        this.spawnable = spawnable;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isBlocked() {
        return blocked;
    }

    /**
     * Appends in the given order and keeps duplicates; passing null makes addAll throw
     * NullPointerException.
     */
    public void addNeighbors(List<Integer> neighbors) {
        this.neighbors.addAll(neighbors);
    }

    public void addRoutes(List<int[]> routes) {
        this.routes.addAll(routes);
    }

    /**
     * Resets homeDistance with the routes, so a later recount must set it again.
     */
    public void clearRoutes() {
        this.homeDistance = -1;
        this.routes.clear();
    }

    /**
     * Resets stepCount with the neighbours, so a later recount must set it again.
     */
    public void clearNeighbors() {
        this.stepCount = -1;
        this.neighbors.clear();
    }
}
