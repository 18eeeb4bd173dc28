/*
 * Stores the options chosen for an offline game: sound, difficulty, game-over limit, partnership
 * type, deck types, blind nil rules, and several rule and input toggles, each with its default set
 * at declaration. copy makes a separate snapshot through clone, and isSame compares two snapshots
 * field by field. A caller can therefore take a copy, let it be edited, and then tell whether
 * anything changed. Setters only replace field values and never mutate the objects they refer to,
 * so a shallow clone is enough to keep edits to the copy away from the original.
 */
package com.telreno.spades.service.offline;

import java.io.Serializable;

/**
 *
 * Game settings for offline games
 *
 */
public class OfflineSettings implements Serializable, Cloneable {

    /**
     * Has no initializer, so sound starts off (false).
     */
    private boolean soundOn;

    private DifficultyLevel difficultyLevel = DifficultyLevel.Beginner;

    private RobotData.GameOverLimit gameOverLimit = RobotData.GameOverLimit.FiveHundred;

    private RobotData.PartnershipType partnershipType = RobotData.PartnershipType.Partnership;

    private RobotData.DeckType deckType = RobotData.DeckType.Standard;

    private RobotData.BlindNilRule blindNilRule = RobotData.BlindNilRule.BlindNilWhenever;

    private RobotData.BlindNilPassingRule blindNilPassingRule = RobotData.BlindNilPassingRule.BlindNilPassingDisabled;

    /**
     * Held apart from deckType with the same default, and compared on its own in isSame.
     */
    private RobotData.DeckType chosenDeckType = RobotData.DeckType.Standard;

    private boolean spadesWheneverOn = false;

    private boolean tenTrickBonusOn = false;

    private boolean robotStealsOn = true;

    private boolean singleTapPlayOn = false;

    private boolean ignoreInvitationsOn = false;

    private boolean nilBidOn = true;

    private boolean sandbagsOn = true;

    public void setSingleTapPlayOn(boolean singleTapPlayOn) {
        this.singleTapPlayOn = singleTapPlayOn;
    }

    public void setIgnoreInvitationsOn(boolean ignoreInvitationsOn) {
        this.ignoreInvitationsOn = ignoreInvitationsOn;
    }

    public boolean isSingleTapPlayOn() {
        return singleTapPlayOn;
    }

    public boolean isIgnoreInvitationsOn() {
        return ignoreInvitationsOn;
    }

    public boolean isRobotStealsOn() {
        return robotStealsOn;
    }

    public void setRobotStealsOn(boolean robotStealsOn) {
        this.robotStealsOn = robotStealsOn;
    }

    public void setTenTrickBonusOn(boolean tenTrickBonusOn) {
        this.tenTrickBonusOn = tenTrickBonusOn;
    }

    public boolean isTenTrickBonusOn() {
        return tenTrickBonusOn;
    }

    public void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
    }

    public boolean isSoundOn() {
        return soundOn;
    }

    public boolean isNilBidOn() {
        return nilBidOn;
    }

    public void setNilBidOn(boolean nilBidOn) {
        this.nilBidOn = nilBidOn;
    }

    public boolean isSandbagsOn() {
        return sandbagsOn;
    }

    public void setSandbagsOn(boolean sandbagsOn) {
        this.sandbagsOn = sandbagsOn;
    }

    public DifficultyLevel getDifficultyLevel() {
        return difficultyLevel;
    }

    public void setDifficultyLevel(DifficultyLevel difficultyLevel) {
        this.difficultyLevel = difficultyLevel;
    }

    public RobotData.GameOverLimit getGameOverLimit() {
        return gameOverLimit;
    }

    public void setGameOverLimit(RobotData.GameOverLimit gameOverLimit) {
        this.gameOverLimit = gameOverLimit;
    }

    public RobotData.PartnershipType getPartnershipType() {
        return partnershipType;
    }

    public void setPartnershipType(RobotData.PartnershipType partnershipType) {
        this.partnershipType = partnershipType;
    }

    public RobotData.DeckType getDeckType() {
        return deckType;
    }

    public void setDeckType(RobotData.DeckType deckType) {
        this.deckType = deckType;
    }

    public RobotData.BlindNilRule getBlindNilRule() {
        return blindNilRule;
    }

    public void setBlindNilRule(RobotData.BlindNilRule blindNilRule) {
        this.blindNilRule = blindNilRule;
    }

    public RobotData.BlindNilPassingRule getBlindNilPassingRule() {
        return blindNilPassingRule;
    }

    public void setBlindNilPassingRule(RobotData.BlindNilPassingRule blindNilPassingRule) {
        this.blindNilPassingRule = blindNilPassingRule;
    }

    public RobotData.DeckType getChosenDeckType() {
        return chosenDeckType;
    }

    public void setChosenDeckType(RobotData.DeckType chosenDeckType) {
        this.chosenDeckType = chosenDeckType;
    }

    public boolean isSpadesWheneverOn() {
        return spadesWheneverOn;
    }

    public void setSpadesWheneverOn(boolean spadesWheneverOn) {
        this.spadesWheneverOn = spadesWheneverOn;
    }

    /**
     * Object.clone copies each field into a new instance. Because every setter replaces a field
     * rather than mutating it, changing the copy leaves this object unchanged.
     */
    public OfflineSettings copy() {
        OfflineSettings settings;
        try {
            settings = (OfflineSettings) clone();
        } catch (CloneNotSupportedException e) {
            settings = this;
        }
        return settings;
    }

    /**
     * A meaningful "equals" for original and new settings.
     */
    public boolean isSame(OfflineSettings that) {
        // Returns true for the same instance. Otherwise all 15 settings must match. A new field
        // has to be added here as well, or a change to it will go unnoticed. Passing null throws
        // NullPointerException at the first field read.
        boolean same;

        if (this == that) {
            same = true;
        }
        else {
            same = true;

            // Booleans compare by value and the other settings by reference with ==. The && chain
            // stops at the first difference.
            same = same &&
                    soundOn == that.soundOn &&
                    nilBidOn == that.nilBidOn &&
                    sandbagsOn == that.sandbagsOn &&
                    spadesWheneverOn == that.spadesWheneverOn &&
                    tenTrickBonusOn == that.tenTrickBonusOn &&
                    robotStealsOn == that.robotStealsOn &&
                    singleTapPlayOn == that.singleTapPlayOn &&
                    ignoreInvitationsOn == that.ignoreInvitationsOn &&

                    difficultyLevel == that.difficultyLevel &&
                    gameOverLimit == that.gameOverLimit &&
                    partnershipType == that.partnershipType &&
                    deckType == that.deckType &&
                    blindNilRule == that.blindNilRule &&
                    blindNilPassingRule == that.blindNilPassingRule &&
                    chosenDeckType == that.chosenDeckType;
        }

        return same;
    }

    @Override
    public String toString() {
        // The printed text leaves out tenTrickBonusOn, robotStealsOn, singleTapPlayOn and
        // ignoreInvitationsOn, so use isSame, not string comparison, to detect changes.
        return "OfflineSettings{" +
                "soundOn=" + soundOn +
                ", nilBidOn=" + nilBidOn +
                ", sandbagsOn=" + sandbagsOn +
                ", difficultyLevel=" + difficultyLevel +
                ", gameOverLimit=" + gameOverLimit +
                ", partnershipType=" + partnershipType +
                ", deckType=" + deckType +
                ", blindNilRule=" + blindNilRule +
                ", blindNilPassingRule=" + blindNilPassingRule +
                ", chosenDeckType=" + chosenDeckType +
                ", spadesWheneverOn=" + spadesWheneverOn +
                '}';
    }
}
