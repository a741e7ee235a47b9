package com.selvevo.shared.model._2048;

/**
 * One numbered tile of the 2048 board. A tile keeps the cell it was placed in; a move places new
 * tiles rather than moving old ones.
 */
public class Tile {
    private final int x;
    private final int y;
    private final int value;

    public Tile(int x, int y, int value) {
        this.x = x;
        this.y = y;
        this.value = value;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getValue() {
        return value;
    }
}
