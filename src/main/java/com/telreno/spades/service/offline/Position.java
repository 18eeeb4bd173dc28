/*
 * Four seats in turn order; nextPosition wraps East back to South.
 */
package com.telreno.spades.service.offline;

public enum Position {
    South, West, North, East;

    public Position nextPosition() {
        int ordinal = (ordinal() + 1) % 4;
        return Position.values()[ordinal];
    }
}
