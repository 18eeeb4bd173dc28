/*
 * Difficulty tiers; OfflineInteraction's streak mapping picks only Intermediate or Advanced.
 */
package com.telreno.spades.service.offline;

public enum DifficultyLevel {
    Beginner, Intermediate, Advanced
}
