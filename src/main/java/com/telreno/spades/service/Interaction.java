/*
 * Declares the actions the UI sends to a game backend, from bidding and playing cards to chat,
 * challenges and table control, plus access to the stored offline settings. It extends IBinder so
 * an implementation can also serve as a service binder. Mode separates offline from online play,
 * and LoginSystem names the sign-in provider.
 */
package com.telreno.spades.service;

import android.os.IBinder;

import com.telreno.spades.service.offline.OfflineSettings;
import com.telreno.spades.service.offline.RobotData;

public interface Interaction extends IBinder {

    /**
     * The challenge-scoped methods take the id of the challenge the action applies to.
     */
    void playCard(String card, String challengeId);

    void commitChallenge(String challengeId);

    void partnerInvited(String invitationId);

    void sendStoppedTyping();

    void sendStartedTyping();

    void sendChat(String text);

    void sendJoinServer();

    void sendDeviceId(String fireBaseToken);

    void startWithChallengeMenu();

    void finish();

    void resumeGame();

    void leaveTable(String challengeId);

    void nextGame(String challengeId);

    void openChallenge(String challengeId);

    void joinServer();

    void closeChallenge(String challengeId);

    void sendReady(String challengeId);

    void startPrivateTable(String friendUserId);

    void ignoreChallenge(String challengeId);

    /**
     * All three flags are passed together, so a caller changing one must resend the current values
     * of the other two.
     */
    void changeSettings(boolean sound, boolean anonymous, boolean chatOn);

    void updatePreference(String preference, int position);

    void resignChallenge(String challengeId);

    void createChallenge(String friendSystemLoginId);

    void start();

    void startNewGameWithDeckType(RobotData.DeckType deckType);

    void startNewGame();

    void joinTable();

    void sendBid(int bid, String challengeId);

    OfflineSettings getOfflineSettings();

    enum Mode {
        Offline,
        Online,
    }

    enum LoginSystem {
        Facebook,
        Google,
        Twitter,
    }

    /**
     * Immutable pair of the selected mode and login provider; both fields are final and set only
     * here.
     */
    class ModeAndLogin {
        public final Mode mode;
        public final LoginSystem loginSystem;

        public ModeAndLogin(Mode mode, LoginSystem loginSystem) {
            this.mode = mode;
            this.loginSystem = loginSystem;
        }
    }
}
