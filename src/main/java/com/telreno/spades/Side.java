/*
 * Lists the four seats at the table in turn order, with opposite seats on the same team. next and
 * prev step one seat each way around the circle, and pivot maps a player's absolute position to a
 * seat relative to the current player, who becomes South.
 */
package com.telreno.spades;

import org.json.JSONObject;

public enum Side {
    South(Team.Red),
    West(Team.Green),
    North(Team.Red),
    East(Team.Green);

    private Team team;

    private Side(Team team) {
        this.team = team;
    }

    public Side next() {
        Side side;
        switch (this) {
            case South:
                side = West;
                break;
            case West:
                side = North;
                break;
            case North:
                side = East;
                break;
            case East:
                side = South;
                break;
            default:
                side = null;
                break;
        }
        return side;
    }

    public Side prev() {
        Side side;
        switch (this) {
            case South:
                side = East;
                break;
            case West:
                side = South;
                break;
            case North:
                side = West;
                break;
            case East:
                side = North;
                break;
            default:
                side = null;
                break;
        }
        return side;
    }

    public Team getTeam() {
        return team;
    }

    public static Side pivot(int current, JSONObject player) {
        int position = player.optInt("position");
        return pivot(current, position);
    }

    /**
     * Subtracts the current position and wraps values below zero: current 3 and position 1 give
     * -2, then 2, which is North. Both positions must be in 0..3 for the index to stay in range.
     */
    public static Side pivot(int current, int position) {
        int diff = position - current;
        if (diff < 0) {
            diff += 4;
        }
        return Side.values()[diff];
    }
}
