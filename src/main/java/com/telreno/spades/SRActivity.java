/*
 * Hosts the whole card-game screen: it picks offline or online play, starts an Interaction for
 * that mode, and takes back every JSON event through fireEvent on the UI thread, where each event
 * goes to popups, the sound manager, the menu and the open GameDialog. Mode and login system are
 * kept in two private files that are read in onCreate and written by setModeAndLoginSystem.
 * startInteraction checks mode, then login system, then login data, and prompts at the first gap
 * before it builds an interaction. Every tracked popup goes through showDialog onto the dialogs
 * deque, and listeners take it off again on dismiss or cancel. Notifications, whether from the
 * launch intent or receivedNotification, set incomingInvitationId or postActionCallback and then
 * switch to online mode.
 */
package com.telreno.spades;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.telreno.spades.model.SRMenu;
import com.telreno.spades.service.Function;
import com.telreno.spades.service.Interaction;
import com.telreno.spades.service.SRFirebaseInstanceIdService;
import com.telreno.spades.service.SRFirebaseMessagingService;
import com.telreno.spades.service.SRInteractionDelegate;
import com.telreno.spades.service.SROfflineTrackerClient;
import com.telreno.spades.service.offline.JSONUtil;
import com.telreno.spades.service.offline.OfflineInteraction;
import com.telreno.spades.service.offline.RobotData;
import com.telreno.spades.service.online.OnlineInteraction;
import com.telreno.spades.util.BuildUtils;
import com.telreno.spades.util.ConnectionDetector;
import com.telreno.spades.util.DateUtils;
import com.telreno.spades.util.FileUtils;
import com.telreno.spades.util.SRInAppPurchaseHelper;
import com.telreno.spades.util.SRPostActionCallback;
import com.telreno.spades.view.EnumAdapter;
import com.telreno.spades.view.GameDialog;
import com.telreno.spades.view.GenericDialog;
import com.telreno.spades.view.LastRoundDialog;
import com.telreno.spades.view.LeaderBoardDetailsDialog;
import com.telreno.spades.view.ModeDialog;
import com.telreno.spades.view.SRChallengeMenuPopup;
import com.telreno.spades.view.SRChallengeSummaryPopup;
import com.telreno.spades.view.SRCountdownPopup;
import com.telreno.spades.view.SROfflineSettingsPopup;
import com.telreno.spades.view.SROnlineSettingsPopup;
import com.telreno.spades.view.SRRatingsPopup;
import com.telreno.spades.view.SRScoreDetailsPopup;
import com.telreno.spades.view.SRSelectPartnerPopup;
import com.telreno.spades.view.SRStatsPopup;
import com.telreno.spades.view.SRWeeklyChartPopup;
import com.telreno.spades.view.SubscriptionBox;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.auth.AccessToken;

public class SRActivity extends FragmentActivity implements SRInteractionDelegate {
    private final static String TAG = SRActivity.class.getSimpleName();

    /**
     * The running engine, either online or offline. It is null between stopInteraction and the
     * next successful startInteraction, and methods such as joinTable and leaveTable expect one to
     * be running.
     */
    private Interaction interaction;
    /**
     * The open game table. While it is set, fireEvent queues every event except GameState to it.
     * The game cancel listener clears it.
     */
    private GameDialog gameDialog;
    /**
     * Restored from LOGIN_SYSTEM_FILE in onCreate. When it is null in online mode,
     * startInteraction shows the mode dialog again.
     */
    private Interaction.LoginSystem loginSystem;
    /**
     * Restored from MODE_FILE. A null value makes startInteraction ask for a mode before anything
     * else.
     */
    private Interaction.Mode mode;
    /**
     * Created by loginToSocial for the chosen system, or for Facebook by the offline branch of
     * startInteraction. The activity's lifecycle callbacks are forwarded to it when it is
     * non-null.
     */
    private SocialLoginSystem socialLoginSystem;
    /**
     * A single progress dialog, created on first use and set back to null on hide, so the next
     * show builds a fresh one.
     */
    private ProgressDialog progressDialog;
    /**
     * Credential string handed to OnlineInteraction. While it is null, startInteraction logs in to
     * the social system instead of connecting. stopInteraction and invalidateAndTry clear it.
     */
    private String loginData;
    private SoundManager soundManager;
    /**
     * Filled from the facebookObjectIds block of a MainMenu event and read back through its
     * getter.
     */
    private String partnerRequestObjectId;
    private String inviteObjectId;
    private SRInAppPurchaseHelper inAppPurchase;
    /**
     * A one-shot action that onMainScreen runs once the server reports the main screen. Each
     * implementation here clears the field inside call(). While one is pending, WeeklyChart events
     * are also handed to it.
     */
    private SRPostActionCallback postActionCallback;
    /**
     * Tracks offline players, and exists only in offline mode. startInteraction stops and drops it
     * before choosing a branch.
     */
    private SROfflineTrackerClient srOfflineTrackerClient;
    /**
     * The invitation id, or a challenge id with the "c_" prefix, that the online session should
     * open. A challenge menu, challenge summary, game state or partner-left event clears it.
     */
    private String incomingInvitationId;
    /**
     * The request_ids value from a launch link. While it is set and the social system is Facebook,
     * startInteraction looks the invitation up instead of connecting.
     */
    private String inviteMessageIds;
    /**
     * Keeps a second offline-invite popup from stacking on one already shown.
     */
    private boolean showingInvitePopup = false;
    private twitter4j.auth.AccessToken twitterAccessToken;
    private String loginName;
    /**
     * A single pending listener that setLoginName calls once a name arrives.
     */
    private Function<String, Void> loginNameFunc;
    private SRMenu menu;

    /**
     * Default dismiss listener. It only removes the dialog from the deque, so closeAllDialogs
     * never dismisses it a second time.
     */
    private final DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            dialogs.remove(dialog);
        }
    };
    /**
     * Default cancel listener. Removing the dialog twice is harmless, because Android dismisses a
     * dialog after cancelling it and remove on an absent item does nothing.
     */
    private final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialogs.remove(dialog);
            dialog.dismiss();
        }
    };
    /**
     * Runs when the user backs out of the game table. In online mode with no challenge id the
     * whole activity finishes; otherwise the table is left. For example, online with challenge id
     * "x" calls leaveTable("x"). Offline always calls leaveTable, even with a null id when no
     * gameDialog is set.
     */
    private final DialogInterface.OnCancelListener gameDialogOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialogs.remove(dialog);
            String challengeId = null;
            if (gameDialog != null) {
                challengeId = gameDialog.getChallengeId();
                gameDialog = null;
            }
            if (mode == Interaction.Mode.Online) {
                if (challengeId != null) {
                    leaveTable(challengeId);
                } else {
                    finish();
                }
            } else {
                leaveTable(challengeId);
            }
        }
    };
    /**
     * Cancelling the challenge menu asks the server to join again. sendJoinServer does this only
     * in online mode.
     */
    private final DialogInterface.OnCancelListener challengeMenuOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialogs.remove(dialog);
            sendJoinServer();
        }
    };

    /**
     * Only takes the game dialog off the deque. Leaving the table stays in the cancel listener, so
     * a dismiss from code, such as closeAllDialogs before a new GameState, does not send
     * leaveTable.
     */
    private final DialogInterface.OnDismissListener gameDialogOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            dialogs.remove(dialog);
        }
    };
    /**
     * Backing out of a challenge summary closes that challenge on the interaction, using the id
     * the popup holds.
     */
    private final DialogInterface.OnCancelListener challengeSummaryOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialogs.remove(dialog);
            if (dialog instanceof SRChallengeSummaryPopup) {
                closeChallenge(((SRChallengeSummaryPopup) dialog).getChallengeId());
            }
        }
    };

    /**
     * Stack of the tracked popups, newest at the head: push adds there, and poll in
     * closeLastDialog takes the latest one shown.
     */
    private Deque<Dialog> dialogs = new ArrayDeque<Dialog>();

    private static final String LOGIN_SYSTEM_FILE = "LoginSystem";
    private static final String MODE_FILE = "Mode";
    /**
     * Used only by build types other than release and uat to fake a premium purchase. It lives in
     * memory, so it resets when the activity is recreated.
     */
    private boolean offlinePremiumPurchased = false;

    /**
     * Logging is set up first so later steps can log. The saved mode and login system are cast
     * from the files, and a null in either one sends startInteraction to the mode dialog. When a
     * notification has already started an online switch, receivedNotificationFromOutSide returns
     * false, so the interaction is not started twice.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileUtils.configureLogbackDirectly(this);
        setContentView(R.layout.activity_main);
        soundManager = new SoundManager(this);
        menu = new SRMenu(this);
        this.mode = (Interaction.Mode) FileUtils.readFromFile(this, MODE_FILE);
        this.loginSystem = (Interaction.LoginSystem) FileUtils.readFromFile(SRActivity.this, LOGIN_SYSTEM_FILE);
        inAppPurchase = new SRInAppPurchaseHelper(SRActivity.this);
        SRFirebaseInstanceIdService.registerReceiver(this);
        SRFirebaseMessagingService.registerReceiver(this);
        if (receivedNotificationFromOutSide()) {
            startInteraction();
        }
    }

    /**
     * Hands activity results first to the social login system, for login screens, and then to the
     * purchase helper, for store results, before the base class sees them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        socialLoginSystem.onActivityResult(requestCode, resultCode, data);
        if (inAppPurchase != null) {
            inAppPurchase.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (socialLoginSystem != null) socialLoginSystem.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (socialLoginSystem != null) socialLoginSystem.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (socialLoginSystem != null) socialLoginSystem.onStop();
    }

    /**
     * The interaction is finished before the dialogs are closed, and closeAllDialogs also hides
     * the progress dialog. After that the external helpers and sounds are released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopInteraction();
        closeAllDialogs();
        if (socialLoginSystem != null) socialLoginSystem.onDestroy();
        if (inAppPurchase != null) inAppPurchase.onDestroy();
        soundManager.release();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (socialLoginSystem != null) socialLoginSystem.onSaveInstanceState(outState);
    }

    /**
     * Called back from ModeDialog. The login system is always saved, even when null. The mode is
     * saved only when it is non-null, so a null mode keeps the earlier file. Both values are then
     * acted on at once by startInteraction.
     */
    public void setModeAndLoginSystem(Interaction.Mode mode, Interaction.LoginSystem loginSystem) {
        this.loginSystem = loginSystem;
        this.mode = mode;
        FileUtils.saveToFile(this, LOGIN_SYSTEM_FILE, loginSystem);
        if (mode != null) {
            FileUtils.saveToFile(this, MODE_FILE, mode);
        }
        startInteraction();
    }

    /**
     * Entry point after a social login succeeds. Now that loginData is non-null, startInteraction
     * goes on to build an OnlineInteraction.
     */
    public void setLoginData(String loginData) {
        this.loginData = loginData;
        showProgressDialog("Login to reflex server...");
        startInteraction();
    }

    /**
     * Clearing inviteMessageIds makes startInteraction skip the invitation lookup and connect. The
     * new session reads the id through getIncomingInvitationId.
     */
    public void setActiveInvitation(String invitationId) {
        this.inviteMessageIds = null;
        this.incomingInvitationId = invitationId;
        showProgressDialog("Login to Spades server...");
        startInteraction();
    }


    /**
     * Walks a fixed order of checks. With no mode it asks for one. Online, it needs a connection,
     * then a login system, then loginData, and stops at the first gap to prompt or log in. For
     * example, with mode Online, system set and loginData null, it calls loginToSocial and
     * returns; a later setLoginData runs it again and starts an OnlineInteraction. Any other mode
     * always builds a fresh offline interaction and tracker.
     */
    private void startInteraction() {
        TextView menuHeader = findViewById(R.id.navigationBarTxt);
        // The tracker is stopped before any branch, so it never keeps running next to an online
        // session.
        if (srOfflineTrackerClient != null) {
            srOfflineTrackerClient.stop();
            srOfflineTrackerClient = null;
        }

        if (this.mode == null) {
            showModeDialog(null);
            return;
        } else if (this.mode == Interaction.Mode.Online) {
            if (ConnectionDetector.isConnectedToInternet(this)) {
                menuHeader.setText("ONLINE");
                if (loginSystem == null) {
                    showModeDialog(Interaction.Mode.Online);
                    return;
                } else if (loginData == null) {
                    loginToSocial();
                    return;
                } else {
                    // A launch link carried request ids. The lookup replaces connecting here, so
                    // no interaction starts until startInteraction runs again, for example through
                    // setActiveInvitation, which clears inviteMessageIds.
                    if (inviteMessageIds != null && this.socialLoginSystem instanceof FacebookLoginSystem) {
                        FacebookLoginSystem fbLoginSystem = (FacebookLoginSystem) this.socialLoginSystem;
                        fbLoginSystem.findActiveInvitation(inviteMessageIds);
                        return;
                    } else {
                        interaction = new OnlineInteraction(this, loginSystem, loginData);
                    }
                }
            } else {
                showDisconnectedError();
            }
        } else {
            // Offline play still builds a Facebook login system, and the header text shows which
            // mode is active.
            this.socialLoginSystem = BuildUtils.createSocialLoginSystem(this, Interaction.LoginSystem.Facebook);
            menuHeader.setText("OFFLINE");
            interaction = new OfflineInteraction(SRActivity.this);
            srOfflineTrackerClient = new SROfflineTrackerClient(this);
            srOfflineTrackerClient.connect();
        }

        // Only started when a branch above has produced one.
        if (interaction != null) {
            Log.d(TAG, "starting " + this.mode + " Interaction");
            interaction.start();
        }
    }

    /**
     * Also drops loginData, so the next online start logs in to the social system again. Nothing
     * happens when no interaction is running.
     */
    public void stopInteraction() {
        if (interaction != null) {
            interaction.finish();
            interaction = null;
            loginData = null;
        }
    }


    /**
     * Builds a new social login system every time. Success is expected to come back through
     * setLoginData, and setTwitterAccessToken is one path that ends there.
     */
    private void loginToSocial() {
        Log.d(TAG, "loginToSocial using " + loginSystem);
        if (loginSystem != null) {
            showProgressDialog("Connecting to " + loginSystem);
            this.socialLoginSystem = BuildUtils.createSocialLoginSystem(SRActivity.this, loginSystem);
            socialLoginSystem.login();
        }
    }

    /**
     * The pending invitation counts as handled, and the menu replaces every popup that was open.
     */
    public void onChallengeMenu(final JSONObject e) {
        inviteMessageIds = null;
        incomingInvitationId = null;
        hideProgressDialog();
        closeAllDialogs();
        showChallengeMenu(e);
    }

    /**
     * Gives the opponent's login-system id and the new challenge id to the social system to
     * present the challenge.
     */
    public void onChallengeCreated(final JSONObject e) {
        hideProgressDialog();
        String opponentLoginSystemId = e.optString("opponentLoginSystemId");
        String challengeId = e.optString("challengeId");
        socialLoginSystem.showChallenge(opponentLoginSystemId, challengeId);
    }

    public void onChallengeSummary(final JSONObject e) {
        inviteMessageIds = null;
        incomingInvitationId = null;
        if (e.has("challengeSummary")) {
            openChallengeSummary(e.optJSONObject("challengeSummary"));
        }
    }
    /**
     * Yes closes two tracked dialogs: first this one, at the head, and then the one shown before
     * it. After that it opens the summary when the event carries one. No only dismisses this
     * dialog.
     */
    public void onChallengeExists(final JSONObject e) {
        hideProgressDialog();
        final GenericDialog dialog = new GenericDialog(SRActivity.this,"A challenge already exists with this user. Do you want to open it?");
        dialog.addBtn(R.drawable.yes_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLastDialog();//generic dialog
                closeLastDialog();
                if (e.has("challengeSummary")) {
                    openChallengeSummary(e.optJSONObject("challengeSummary"));
                }
            }
        });
        dialog.addBtn(R.drawable.no_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        showDialog(dialog);

    }

    /**
     * Offers every deck type except AlwaysAsk. The array is one shorter than values(), which holds
     * because exactly one constant is skipped; four constants would give three choices. This
     * AlertDialog is shown directly and is not on the dialogs deque, so closeAllDialogs leaves it
     * open.
     */
    public void onPromptGameType(final JSONObject e) {
        RobotData.DeckType[] allDeckTypes = RobotData.DeckType.values();
        RobotData.DeckType[] deckTypes = new RobotData.DeckType[allDeckTypes.length - 1];
        int i = 0;
        for (RobotData.DeckType deckType : allDeckTypes) {
            if (deckType != RobotData.DeckType.AlwaysAsk) {
                deckTypes[i] = deckType;
                i++;
            }
        }
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(SRActivity.this);
        final EnumAdapter<RobotData.DeckType> arrayAdapter = new EnumAdapter<RobotData.DeckType>(SRActivity.this, deckTypes);
        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, final int which) {
                dialog.dismiss();
                RobotData.DeckType selected = arrayAdapter.getItem(which);
                interaction.startNewGameWithDeckType(selected);
            }
        });
        builderSingle.show();
    }

    /**
     * Asks before discarding a game that is still running. Otherwise it starts a new game straight
     * away.
     */
    public void startNewGame(boolean gameInProgress) {
        if (gameInProgress) {
            final GenericDialog dialog = new GenericDialog(SRActivity.this, "You have a game in progress. Do you want to discard it and start a new game?");
            dialog.addBtn(R.drawable.yes_btn, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    interaction.startNewGame();
                }
            });
            dialog.addBtn(R.drawable.no_btn, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            showDialog(dialog);
        } else {
            interaction.startNewGame();
        }
    }

    public void showDialog(Dialog dialog) {
        showDialog(dialog, onDismissListener, onCancelListener);
    }

    /**
     * The dialog is pushed before it is shown, so it is tracked even if show fails. A null
     * listener leaves that listener unset here. Android keeps one listener of each kind, so
     * setting one replaces any the dialog set itself.
     */
    private void showDialog(Dialog dialog, DialogInterface.OnDismissListener onDismissListener, DialogInterface.OnCancelListener onCancelListener) {
        dialogs.push(dialog);
        if (onDismissListener != null) {
            dialog.setOnDismissListener(onDismissListener);
        }
        if (onCancelListener != null) {
            dialog.setOnCancelListener(onCancelListener);
        }
        dialog.show();
    }

    /**
     * changedMode preselects a mode in the dialog, for example Online when only the login system
     * is missing. The choice is saved and acted on through setModeAndLoginSystem.
     */
    public void showModeDialog(Interaction.Mode changedMode) {
        ModeDialog dialog = new ModeDialog(SRActivity.this, new Function<Interaction.ModeAndLogin, Void>() {
            @Override
            public Void apply(Interaction.ModeAndLogin modeAndLogin) {
                setModeAndLoginSystem(modeAndLogin.mode, modeAndLogin.loginSystem);
                return null;
            }
        }, changedMode);
        showDialog(dialog);
    }

    /**
     * Clears every other popup first, so the table is the only tracked dialog. It uses its own
     * listeners so that only a user cancel leaves the table.
     */
    public void showGameDialog(final JSONObject e) {
        closeAllDialogs();
        GameDialog dialog = new GameDialog(this, interaction, soundManager, e);
        this.gameDialog = dialog;
        showDialog(dialog, gameDialogOnDismissListener, gameDialogOnCancelListener);
    }

    public void showLeaderBoardDetails(JSONObject leaderBoardEvent) {
        LeaderBoardDetailsDialog dialog = new LeaderBoardDetailsDialog(this, leaderBoardEvent);
        showDialog(dialog);
    }

    /**
     * Works on a copy because each dismiss fires a listener that removes the dialog from the
     * deque, which would change it during the loop. Clearing first turns those removes into
     * no-ops. Also hides the progress dialog, which is not tracked.
     */
    public void closeAllDialogs() {
        List<Dialog> copy = new ArrayList<Dialog>(dialogs);
        dialogs.clear();
        for (Dialog dialog : copy) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        hideProgressDialog();
    }

    /**
     * The head is the popup shown most recently through showDialog.
     */
    public void closeLastDialog() {
        // ArrayDeque.poll gives null on an empty deque, so callers need no tracked dialog open.
        Dialog dialog = dialogs.poll();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void showAboutToCloseDialog(JSONObject e) {
        String reason = e.optString("reason");
        showDisconnectedError(reason);
    }

    /**
     * No cancel listener is set, so a cancel reaches the deque only through the dismiss listener
     * that Android calls after it. The popup is returned so the caller can keep a handle to it.
     */
    public SRScoreDetailsPopup showScoreDetailsDialog(JSONObject scoreSummary, int cp, boolean showPlayBtn, RobotData.PartnershipType partnershipType, JSONArray rules) {
        SRScoreDetailsPopup dialog = new SRScoreDetailsPopup(SRActivity.this, scoreSummary, cp, showPlayBtn, partnershipType, rules);
        showDialog(dialog, onDismissListener, null);
        return dialog;
    }

    public LastRoundDialog showLastRoundDialog(JSONObject trickDetails, int cp, Map<Side, Rect> cardRects, RobotData.PartnershipType partnershipType) {
        LastRoundDialog dialog = new LastRoundDialog(this, trickDetails, cp, cardRects, partnershipType);
        showDialog(dialog);
        return dialog;
    }

    public void showRatingsDetailsDialog(JSONObject e) {
        SRRatingsPopup dialog = new SRRatingsPopup(SRActivity.this, e);
        showDialog(dialog);
    }

    public void showStatDetailsDialog(JSONObject e) {
        SRStatsPopup dialog = new SRStatsPopup(SRActivity.this, e);
        showDialog(dialog);
    }

    /**
     * The cast requires the running interaction to be the OfflineInteraction that the offline
     * branch of startInteraction creates.
     */
    public void showSettingsDetailsDialog(JSONObject e) {
        if (this.mode == Interaction.Mode.Offline) {
            OfflineInteraction offlineInteraction = (OfflineInteraction) this.interaction;
            SROfflineSettingsPopup popup = new SROfflineSettingsPopup(SRActivity.this, offlineInteraction);
            showDialog(popup);
        } else {
            SROnlineSettingsPopup popup = new SROnlineSettingsPopup(SRActivity.this, e);
            showDialog(popup);
        }
    }

    public void showChallengeMenu(JSONObject e) {
        SRChallengeMenuPopup popup = new SRChallengeMenuPopup(SRActivity.this, e);
        showDialog(popup, onDismissListener, challengeMenuOnCancelListener);
    }

    /**
     * Goes back to choosing a mode but keeps the saved files. The tracker is stopped here, and
     * dropped later by startInteraction.
     */
    public void goBack() {
        menu.clear();
        stopInteraction();
        if (srOfflineTrackerClient != null) {
            srOfflineTrackerClient.stop();
        }

        showModeDialog(null);
    }

    /**
     * Deleting both files means the next launch asks again. With mode set to null, the closing
     * startInteraction shows the mode dialog.
     */
    public void logout() {
        menu.clear();
        stopInteraction();
        if (srOfflineTrackerClient != null) {
            srOfflineTrackerClient.stop();
        }

        if (this.socialLoginSystem != null) {
            loginName=null;
            socialLoginSystem.logout();
        }
        deleteFile(LOGIN_SYSTEM_FILE);
        deleteFile(MODE_FILE);
        loginSystem = null;
        mode = null;
        startInteraction();
    }

    /**
     * Posts to the UI thread because events can arrive from other threads through onJsonReceived.
     * Each event goes to its named handler, then always to the menu, then either opens a new game
     * table (GameState) or is queued to the open one. For example, PartnerLeft runs onPartnerLeft,
     * reaches the menu, and is then queued to gameDialog if that field is still set.
     */
    public void fireEvent(final JSONObject e) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String eventName = e.optString("eventName");
                if ("MainMenu".equals(eventName)) {
                    // A missing key inside the block gives an empty string from optString.
                    if (e.has("facebookObjectIds")) {
                        JSONObject facebookObjectIds = e.optJSONObject("facebookObjectIds");
                        SRActivity.this.partnerRequestObjectId = facebookObjectIds.optString("partnerRequestObjectId");
                        SRActivity.this.inviteObjectId = facebookObjectIds.optString("inviteObjectId");
                    }
                } else if ("OfflineMainScreen".equals(eventName)) {
                    soundManager.processEvent(e);
                } else if ("AboutToClose".equals(eventName)) {
                    onAboutToClose(e);
                } else if ("PromptUpdate".equals(eventName)) {
                    onPromptUpdate(e);
                } else if ("SubscriptionUpdate".equals(eventName)) {
                    onSubscriptionUpdate(e);
                } else if ("SettingsUpdated".equals(eventName)) {
                    hideProgressDialog();
                } else if ("PrivateTableStarted".equals(eventName)) {
                    onPrivateTableStarted(e);
                } else if ("StartCountdown".equals(eventName)) {
                    onStartCountdown(e);
                } else if ("PartnerLeft".equals(eventName)) {
                    onPartnerLeft(e);
                } else if ("PartnerDidNotJoin".equals(eventName)) {
                    onPartnerDidNotJoin(e);
                } else if ("FriendAlreadyPlaying".equals(eventName)) {
                    onFriendAlreadyPlaying(e);
                } else if ("InvitationExpired".equals(eventName)) {
                    onInvitationExpired(e);
                } else if ("MainScreen".equals(eventName)) {
                    onMainScreen(e);
                } else if ("PromptGameType".equals(eventName)) {
                    onPromptGameType(e);
                } else if ("ChallengeMenu".equals(eventName)) {
                    onChallengeMenu(e);
                } else if ("ChallengeCreated".equals(eventName)) {
                    onChallengeCreated(e);
                } else if ("ChallengeSummary".equals(eventName)) {
                    onChallengeSummary(e);
                } else if ("ChallengeExists".equals(eventName)) {
                    onChallengeExists(e);
                } else if("WeeklyChart".equals(eventName)){
                    // Kept only while an action is waiting. openWeeklyChartNow's action reads it
                    // back later through getEvent.
                    if(postActionCallback!=null){
                        postActionCallback.addEvent(e);
                    }
                }
                if(menu!=null){
                    menu.processEvent(e);
                }
                if ("GameState".equals(eventName)) {
                    inviteMessageIds = null;
                    incomingInvitationId = null;
                    showGameDialog(e);
                } else if (gameDialog != null) {
                    gameDialog.queueMessage(e);
                }
            }
        });
    }

    /**
     * Closes the popups and ends the session, then offers retry or cancel with the server's
     * reason.
     */
    public void onAboutToClose(JSONObject e) {
        closeAllDialogs();
        interaction.finish();
        showAboutToCloseDialog(e);
    }

    /**
     * The session is ended before asking. Update opens the store listing for this package, and
     * Cancel logs out.
     */
    public void onPromptUpdate(JSONObject e) {
        closeAllDialogs();
        interaction.finish();
        final GenericDialog dialog = new GenericDialog(this, "Your application needs to be updated. Please update now.");
        dialog.addBtn(R.drawable.update_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id=com.telreno.spades"));
                SRActivity.this.startActivity(marketIntent);
                dialog.dismiss();
            }
        });
        dialog.addBtn(R.drawable.cancel_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                logout();
            }
        });
        showDialog(dialog);
    }


    /**
     * The message uses loginSystem.name(), so loginSystem must be set, as it is in online play. OK
     * restarts the interaction from scratch with the saved settings.
     */
    public void onSubscriptionUpdate(JSONObject e) {
        closeAllDialogs();
        String coinsLeft = e.optString("coinsLeft");
        GenericDialog dialog = new GenericDialog(this, "Thank you for purchasing Coins. You now have " + coinsLeft + " coins.\n\nYour can restore these coins from any device by logging in via your " + loginSystem.name() + " account");
        dialog.addBtn(R.drawable.ok_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interaction.finish();
                interaction = null;
                startInteraction();
            }
        });
        showDialog(dialog);
    }

    /**
     * Logs out of the social system so that a retry goes through a fresh login.
     */
    @Override
    public void noLoginServerUp() {
        if (this.socialLoginSystem != null) {
            socialLoginSystem.logout();
        }
        showDisconnectedError();
    }

    public void showDisconnectedError() {
        showDisconnectedError("Unable to connect to Spades Reflex Servers.\n\nPlease make sure your device can connect to the internet.");
    }

    /**
     * Its only button logs out, which returns the user to choosing a mode.
     */
    public void showLoginError(String msg) {
        closeAllDialogs();
        menu.clear();
        final GenericDialog dialog = new GenericDialog(SRActivity.this, msg);
        dialog.addBtn(R.drawable.ok_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                logout();
            }
        });
        showDialog(dialog);
    }
    /**
     * Retry restarts from the saved mode and login. Cancel logs out and deletes them.
     */
    public void showDisconnectedError(String msg) {
        closeAllDialogs();
        menu.clear();
        final GenericDialog dialog = new GenericDialog(this, msg);
        dialog.addBtn(R.drawable.retry_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startInteraction();
                dialog.dismiss();
            }
        });
        dialog.addBtn(R.drawable.cancel_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                logout();
            }
        });
        showDialog(dialog);
    }


    @Override
    public void onConnected() {

    }

    /**
     * This callback can come from a non-UI thread, so the error dialog is posted to the UI thread.
     */
    @Override
    public void onDisconnected() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDisconnectedError();
            }
        });
    }

    @Override
    public void onServerDown(JSONObject e) {

    }

    @Override
    public void onNoGameServerAvailable() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeAllDialogs();
                showDisconnectedError("Unable to connect to any of our game servers.\n\nPlease check your internet connectivity.");
            }
        });
    }

    /**
     * The progress stays up until a reply hides it. A GameState reply does this through
     * showGameDialog and closeAllDialogs.
     */
    public void joinTable() {
        showProgressDialog("Joining table...");
        interaction.joinTable();
    }

    public void startWithChallengeMenu() {
        showProgressDialog("Loading Challenges...");
        interaction.startWithChallengeMenu();
    }

    /**
     * The SettingsUpdated event in fireEvent hides this progress dialog.
     */
    public void changeSettings(boolean sound, boolean anonymous, boolean chatOn) {
        showProgressDialog("Changing setting...");
        interaction.changeSettings(sound, anonymous, chatOn);
    }

    public void leaveTable(String challengeId) {
        showProgressDialog("Leaving table...");
        interaction.leaveTable(challengeId);
    }

    /**
     * Reuses the open dialog and only changes its text. It cannot be cancelled, so the user waits
     * for the reply.
     */
    public void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onJsonReceived(JSONObject e) {
        fireEvent(e);
    }

    public Interaction getInteraction() {
        return interaction;
    }

    public Interaction.Mode getMode() {
        return mode;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public void purchaseOneYearSubscription() {
        showProgressDialog("Connecting to play store");
        inAppPurchase.purchaseSubscription(loginSystem, loginData);
    }

    /**
     * Only release and uat builds go to the store. Other builds mark premium as bought in memory
     * and tell the popup at once.
     */
    public void purchaseOfflinePremiumSku(SROfflineSettingsPopup offlineSettingsPopup) {
        if(BuildConfig.BUILD_TYPE.equals("release") || BuildConfig.BUILD_TYPE.equals("uat")){
            showProgressDialog("Connecting to play store");
            inAppPurchase.purchaseOfflinePremiumSku(offlineSettingsPopup);
        }else{
            offlinePremiumPurchased =true;
            offlineSettingsPopup.setPurchaseStatus(offlinePremiumPurchased);
        }
    }

    public void checkPendingPurchases(SubscriptionBox box) {
        inAppPurchase.queryPurchases(loginSystem, loginData, box);
    }
    /**
     * Outside release and uat, it reports the in-memory flag instead of asking the store.
     */
    public void checkPremiumPurchases(SROfflineSettingsPopup offlineSettingsPopup) {
        if(BuildConfig.BUILD_TYPE.equals("release") || BuildConfig.BUILD_TYPE.equals("uat")) {
            inAppPurchase.queryPurchase(offlineSettingsPopup);
        }
        else{
            offlineSettingsPopup.setPurchaseStatus(offlinePremiumPurchased);
            }
    }

    public Interaction.LoginSystem getLoginSystem() {
        return loginSystem;
    }

    /**
     * With stored credentials, the social system is asked to refresh them and the copy here is
     * dropped. Without them it acts as if the login server were down.
     */
    public void invalidateAndTry() {
        if (loginData != null) {
            this.socialLoginSystem.invalidateAndTry(loginData);
            loginData = null;
        } else {
            noLoginServerUp();
        }
    }

    public AccessToken getTwitterAccessToken() {
        return twitterAccessToken;
    }

    /**
     * Joins the token fields into a query-style string; token "t", secret "s", id 5 and name "n"
     * give "oauth_token=t&oauth_token_secret=s&user_id=5&screen_name=n". The screen name becomes
     * the login name, and setLoginData then connects.
     */
    public void setTwitterAccessToken(AccessToken accessToken) {
        this.twitterAccessToken = accessToken;
        String authKey = "oauth_token="+accessToken.getToken()+"&oauth_token_secret="+accessToken.getTokenSecret()+"&user_id="+accessToken.getUserId()+"&screen_name="+accessToken.getScreenName();
        setLoginName(accessToken.getScreenName());
        setLoginData(authKey);
    }

    public void onPrivateTableStarted(final JSONObject e) {
        this.socialLoginSystem.invite(e);
    }

    /**
     * runOnUiThread runs at once when already on the UI thread, as it is from fireEvent. The
     * interaction learns the invitation id before the countdown shows. Both listeners clear the
     * popup and untrack it, whichever way it closes.
     */
    public void onStartCountdown(final JSONObject e) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String invitationId = e.optString("invitationId");
                interaction.partnerInvited(invitationId);
                hideProgressDialog();
                showDialog(new SRCountdownPopup(SRActivity.this, e), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (dialog instanceof SRCountdownPopup) {
                            ((SRCountdownPopup) dialog).clear();
                        }
                        dialogs.remove(dialog);
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (dialog instanceof SRCountdownPopup) {
                            ((SRCountdownPopup) dialog).clear();
                        }
                        dialogs.remove(dialog);
                    }
                });
            }
        });
    }

    /**
     * Closes the newest tracked popup, which after onStartCountdown is the countdown, before
     * reporting. OK ends the session.
     */
    public void onPartnerDidNotJoin(JSONObject e) {
        hideProgressDialog();
        closeLastDialog();
        final GenericDialog dialog = new GenericDialog(this,"Your partner did not join");
        dialog.addBtn(R.drawable.ok_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                interaction.finish();
                dialog.dismiss();
            }
        });
        showDialog(dialog);
    }

    public void onFriendAlreadyPlaying(JSONObject e) {
        hideProgressDialog();
        closeLastDialog();
        final GenericDialog dialog = new GenericDialog(this,"Your friend is already playing in a table");
        dialog.addBtn(R.drawable.ok_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                interaction.finish();
                dialog.dismiss();
            }
        });
        showDialog(dialog);
    }

    /**
     * The expired id is cleared before restarting, so the new session does not try it again.
     */
    public void onInvitationExpired(JSONObject e) {
        hideProgressDialog();
        final GenericDialog dialog = new GenericDialog(this,"This invitation has expired.\n\nPartner invitations must be accepted as soon as they arrive.");
        dialog.addBtn(R.drawable.ok_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                interaction.finish();
                incomingInvitationId =null;
                startInteraction();
            }
        });
        showDialog(dialog);
    }

    /**
     * The session is finished first, and then any pending action runs, for example joinTable after
     * joinTableNow or the weekly chart after openWeeklyChartNow.
     */
    public void onMainScreen(JSONObject e) {
        soundManager.processEvent(e);
        interaction.finish();
        if(postActionCallback!=null){
            postActionCallback.call();
        }
    }
    /**
     * Both pending ids are cleared and every popup closes. OK starts a fresh interaction from the
     * saved mode.
     */
    public void onPartnerLeft(JSONObject e) {
        inviteMessageIds = null;
        incomingInvitationId = null;
        interaction.finish();
        closeAllDialogs();
        final GenericDialog dialog = new GenericDialog(this,"Your partner left the table");
        dialog.addBtn(R.drawable.ok_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                startInteraction();
            }
        });
        showDialog(dialog);
    }

    /**
     * An offline invite passes through the ignore setting, online mode, the snooze window and an
     * already-open popup. After Later at time T in a release build, an invite at T+30 min gives a
     * diff of 1,800,000 ms, below 3,600,000, and is dropped; one at T+61 min is shown.
     */
    public void onTrackerJsonReceived(JSONObject e) {
        if (interaction != null && interaction.getOfflineSettings().isIgnoreInvitationsOn()) {
            Log.d(TAG, "Ignoring invitation!");
        } else {
            String eventName = e.optString("eventName");
            String offlineCount = String.valueOf(e.opt("count"));
            if ("OfflineInvite".equals(eventName)) {
                if (mode == Interaction.Mode.Online) {
                    Log.d(TAG, "Ignoring message received" + e);
                } else if (ignoreEvents && !lastIgnoreWasLongAgo()) {
                    Log.d(TAG, "Ignoring message received" + e);
                } else if (!showingInvitePopup) {
                    String message = offlineCount + " players are playing Offline right now. Wouldn't you all rather play Online with each other?";
                    final GenericDialog dialog = new GenericDialog(SRActivity.this, message);
                    dialog.addBtn(R.drawable.join_table_btn, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            joinTableNow();
                        }
                    });
                    dialog.addBtn(R.drawable.later_btn, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            showingInvitePopup = false;
                            setIgnoreEvents(true);
                        }
                    });
                    showDialog(dialog);
                    showingInvitePopup = true;
                }
            }
        }
    }

    /**
     * The join waits until the online session reports its main screen, where onMainScreen runs
     * this callback and the callback clears itself.
     */
    public void joinTableNow() {
        postActionCallback = new SRPostActionCallback() {
            @Override
            public void call() {
                joinTable();
                postActionCallback=null;
            }
        };
        showingInvitePopup = false;
        switchToOnlineMode();
    }

    /**
     * The friend list can arrive off the UI thread, so the picker is posted to the UI thread.
     * Picking a profile starts a private table with that profile's id.
     */
    public void queryFriend() {
        showProgressDialog("Querying Friends...");
        SocialQueryCallback<List<JSONObject>> callback = new SocialQueryCallback<List<JSONObject>>() {
            @Override
            public void onResult(final List<JSONObject> profiles) {
                SRActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        SRSelectPartnerPopup popup = new SRSelectPartnerPopup(SRActivity.this, profiles, "Select Partner", "partner invitation", new SocialQueryCallback<JSONObject>() {
                            @Override
                            public void onResult(JSONObject profile) {
                                showProgressDialog("Creating Private Table...");
                                interaction.startPrivateTable(profile.optString("id"));
                            }
                        });
                        showDialog(popup);
                    }
                });
            }
        };
        socialLoginSystem.queryFriends(callback);
    }

    /**
     * Replaces any running tracker with a new one used to send the invite.
     */
    public void sendOfflineInvite() {
        if (srOfflineTrackerClient != null) {
            srOfflineTrackerClient.stop();
        }
        srOfflineTrackerClient = new SROfflineTrackerClient(SRActivity.this);
        srOfflineTrackerClient.sendOfflineInvite();
    }

    public void resumeGame() {
        showProgressDialog("Resuming Game...");
        interaction.resumeGame();
    }

    /**
     * These challenge actions pass straight to the interaction, and their results return as events
     * through fireEvent.
     */
    public void commitChallenge(String challengeId) {
        interaction.commitChallenge(challengeId);
    }
    public void openChallenge(String challengeId) {
        interaction.openChallenge(challengeId);
    }
    public void closeChallenge(String challengeId) {
        interaction.closeChallenge(challengeId);
    }

    public void ignoreChallenge(String challengeId) {
        interaction.ignoreChallenge(challengeId);
    }

    public void resignChallenge(String challengeId) {
        interaction.resignChallenge(challengeId);
    }

    public String getIncomingInvitationId() {
        return incomingInvitationId;
    }

    /**
     * e is null when no WeeklyChart event was captured, and then nothing is shown.
     */
    public void showWeeklyChart(JSONObject e) {
        if(e!=null) {
            SRWeeklyChartPopup srWeeklyChartPopup = new SRWeeklyChartPopup(this, e);
            showDialog(srWeeklyChartPopup);
        }
    }

    /**
     * MultiDex is installed right after the base context is attached, so classes from the
     * secondary dex files can load for the rest of startup.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        MultiDex.install(this);
    }

    /**
     * Works like queryFriend but creates a challenge. The server answers with a ChallengeCreated
     * or ChallengeExists event.
     */
    public void createChallenge() {
        showProgressDialog("Querying Friends...");
        SocialQueryCallback<List<JSONObject>> callback = new SocialQueryCallback<List<JSONObject>>() {
            @Override
            public void onResult(final List<JSONObject> profiles) {
                SRActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        SRSelectPartnerPopup popup = new SRSelectPartnerPopup(SRActivity.this, profiles, "Challenge", "challenge", new SocialQueryCallback<JSONObject>() {
                            @Override
                            public void onResult(JSONObject profile) {
                                showProgressDialog("Creating Challenge...");
                                interaction.createChallenge(profile.optString("id"));
                            }
                        });
                        showDialog(popup);
                    }
                });
            }
        };
        socialLoginSystem.queryFriends(callback);
    }
    /**
     * Replaces every popup. Backing out of the summary closes that challenge.
     */
    public void openChallengeSummary(JSONObject currentChallenge) {
        closeAllDialogs();
        SRChallengeSummaryPopup challengeSummaryPopup = new SRChallengeSummaryPopup(SRActivity.this, currentChallenge);
        showDialog(challengeSummaryPopup, onDismissListener, challengeSummaryOnCancelListener);
    }
    public void sendJoinServer() {
        if (mode == Interaction.Mode.Online) {
            interaction.sendJoinServer();
        }
    }

    public void cancelInvite() {
        hideProgressDialog();
        interaction.finish();
        
    }

    public String getPartnerRequestObjectId() {
        return partnerRequestObjectId;
    }

    public String getInviteObjectId() {
        return inviteObjectId;
    }

    public void sendDeviceId(String deviceId) {
       interaction.sendDeviceId(deviceId);
    }


    /**
     * Returns whether onCreate should start the interaction itself. A link with request_ids sets
     * Online, Facebook and the ids in memory only and returns true. A known notification type
     * starts its own online switch and returns false. For example, ChallengeStateChange with
     * challengeId "42" opens "c_42". An unknown type, or no data at all, returns true.
     */
    public boolean receivedNotificationFromOutSide() {
        boolean startInteraction = true;
        Uri intentUri = getIntent().getData();
        Bundle extra = getIntent().getExtras();
        Log.i(TAG, "URL:" + getIntent().toUri(Intent.URI_INTENT_SCHEME) + "Data:" + intentUri + " Extras:" + getIntent().getExtras());
        if (intentUri != null) {
            String requestIdParam = intentUri.getQueryParameter("request_ids");
            if (requestIdParam != null) {
                mode = Interaction.Mode.Online;
                loginSystem = Interaction.LoginSystem.Facebook;
                inviteMessageIds = requestIdParam;
                startInteraction = true;
                return startInteraction;
            }
        }
        if (extra != null) {
            if (extra.containsKey("notificationType")) {
                String notificationType = extra.getString("notificationType");
                if (notificationType != null) {
                    if("WeeklyChartReady".equals(notificationType)) {
                        openWeeklyChartNow();
                    } else if ("OnlinePlayerCount".equals(notificationType)) {
                        joinTableNow();
                    } else if ("PartnerInvitation".equals(notificationType)) {
                        String invitationId = extra.getString("invitationId");
                        openInvitationOrChallengeNow(invitationId);
                    } else if("ChallengeStateChange".equals(notificationType)){
                        String challengeId = extra.getString("challengeId");
                        openInvitationOrChallengeNow("c_"+challengeId);
                    }else{
                        Log.i(TAG, "Unknown Notification type " + notificationType);
                        return startInteraction;
                    }
                    startInteraction = false;
                }
            }
        }


        return startInteraction;
    }

    /**
     * Handles a notification while the app is running. Each prompt cannot be cancelled and is
     * tracked through showDialog. OnlinePlayerCount is rebuilt as an OfflineInvite event, so it
     * goes through the same filters as tracker messages.
     */
    public void receivedNotification(final JSONObject data) {
        Log.i(TAG, "Notification Message:" + data);
        String notificationType = data.optString("notificationType");
        if ("WeeklyChartReady".equals(notificationType)) {
            String weeklyChartDate = data.optString("weeklyChartDate");
            // The yyyyMMdd date from the payload is shown as a short month and day.
            String message = "Online games Weekly chart is ready for "+ DateUtils.format(weeklyChartDate, "yyyyMMdd","MMM dd")+". Do you want to see it now?";
            showDialog(new AlertDialog.Builder(SRActivity.this).setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            openWeeklyChartNow();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setMessage(message).setTitle("Weekly Chart!").create());
        } else if ("OnlinePlayerCount".equals(notificationType)){
            JSONObject e = new JSONObject();
            String offlineCount = data.optString("count");
            JSONUtil.put(e,"count",offlineCount);
            JSONUtil.put(e,"eventName","OfflineInvite");
            onTrackerJsonReceived(e);
        }else if ("PartnerInvitation".equals(notificationType)){
            final String invitationId = data.optString("invitationId");
            String inviterName = data.optString("otherUserName");
            String message = inviterName+" wants to be your partner in an Online game right now. Do you want to join?";
            showDialog(new AlertDialog.Builder(SRActivity.this).setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openInvitationOrChallengeNow(invitationId);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setMessage(message).setTitle("Partner request").create());
        }
        else if("ChallengeStateChange".equals(notificationType)){
            final String challengeId = data.optString("challengeId");
            String acceptStatus = data.optString("acceptStatus");
            String message = data.optString("notificationBody");
            AlertDialog.Builder builder = new AlertDialog.Builder(SRActivity.this).setCancelable(false)
                    .setMessage(message).setTitle("Challenge");
            String possitiveBtn="Open";
            // Every status gets the body text and title. Terminal statuses get a single Ok button;
            // any other status also gets Later. In every case the positive button opens the
            // challenge with the "c_" prefix.
            if("IGNORED".equals(acceptStatus)) {
                possitiveBtn="Ok";
            }else if("FINISHED".equals(acceptStatus)){
                possitiveBtn="Ok";
            }else if("RESIGNED".equals(acceptStatus)){
                possitiveBtn="Ok";
            }else{
                builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
            builder.setPositiveButton(possitiveBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                   dialog.dismiss();
                    openInvitationOrChallengeNow("c_"+challengeId);
                }
            });
            showDialog(builder.create());
        }
    }

    /**
     * Despite the parameter name, this holds either an invitation id or a "c_" challenge id. The
     * online session reads it back through getIncomingInvitationId.
     */
    public void openInvitationOrChallengeNow(final String challengeId) {
        incomingInvitationId = challengeId;
        switchToOnlineMode();
    }

    /**
     * Records when the snooze started, and lastIgnoreWasLongAgo measures from that time.
     */
    public void setIgnoreEvents(boolean ignoreEvents) {
        this.ignoreEvents = ignoreEvents;
        ignoreTime = System.currentTimeMillis();
    }

    private long ignoreTime = 0;
    private boolean ignoreEvents = false;

    /**
     * Strictly longer than the interval. With ignoreTime still 0, the difference is the whole
     * epoch time, so the result is true.
     */
    public boolean lastIgnoreWasLongAgo() {
        long diff = System.currentTimeMillis() - ignoreTime;
        return diff > getIgnoreInterval();
    }

    /**
     * 10,000 ms (10 s) for uat and dev builds; 60 * 60 * 1000 = 3,600,000 ms (one hour) otherwise.
     */
    public long getIgnoreInterval() {
        return (BuildConfig.BUILD_TYPE.equals("uat")|| BuildConfig.BUILD_TYPE.equals("dev")) ? 10000 : 60 * 60 * 1000;
    }

    /**
     * The chart is shown only after the online session reaches its main screen, using the
     * WeeklyChart event captured in fireEvent.
     */
    public void openWeeklyChartNow() {
        postActionCallback = new SRPostActionCallback() {
            @Override
            public void call() {
                JSONObject e = getEvent("WeeklyChart");
                showWeeklyChart(e);
                postActionCallback=null;
            }
        };
        switchToOnlineMode();
    }

    /**
     * When already online, it restarts, which also drops loginData and forces a fresh social
     * login. Otherwise it reloads the saved login system: with none it asks, preset to Online;
     * with one it sets Online in memory only, without writing MODE_FILE, and starts.
     */
    public void switchToOnlineMode() {
        if (mode == Interaction.Mode.Online) {
            stopInteraction();
            startInteraction();
        } else {
            stopInteraction();
            this.loginSystem = (Interaction.LoginSystem) FileUtils.readFromFile(SRActivity.this, LOGIN_SYSTEM_FILE);
            if (loginSystem == null) {
                showModeDialog(Interaction.Mode.Online);
            } else {
                mode = Interaction.Mode.Online;
                startInteraction();
            }
        }
    }

    /**
     * Runs on the UI thread. The stored listener is called for this name and stays registered for
     * later names.
     */
    public void setLoginName(final String lLoginName) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SRActivity.this.loginName=lLoginName;
                if(SRActivity.this.loginNameFunc!=null){
                    SRActivity.this.loginNameFunc.apply(lLoginName);
                }
            }
        });
    }

    public String getLoginName(){
        return this.loginName;
    }

    /**
     * Calls the function at once when a name is known. Otherwise it keeps the function for
     * setLoginName, and a later registration replaces it.
     */
    public void registerLoginName(Function<String,Void> function){
        if(loginName!=null){
            function.apply(loginName);
        }else{
            this.loginNameFunc = function;
        }
    }
}
