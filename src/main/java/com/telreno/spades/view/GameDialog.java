/*
 * Runs one on-screen card table as a full-screen dialog, built from a game state snapshot and then
 * driven by server events passed to queueMessage. Events named in SEQ_EVENTS go into a FIFO queue
 * and are handled one at a time. The canProcess flag stays false while an event's animation or the
 * local player's bid or card choice is pending, and processNextSeqEvent clears it and posts the
 * next poll. Other events run at once. The inner GameView keeps one PlayerBinder per Side and
 * shares tableState, cp and the allowed bid and card sets with its click listeners.
 */
package com.telreno.spades.view;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telreno.spades.R;
import com.telreno.spades.SRActivity;
import com.telreno.spades.SRChat;
import com.telreno.spades.Side;
import com.telreno.spades.SoundManager;
import com.telreno.spades.Team;
import com.telreno.spades.service.Interaction;
import com.telreno.spades.service.offline.JSONUtil;
import com.telreno.spades.service.offline.OfflineSettings;
import com.telreno.spades.service.offline.RobotData;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameDialog extends Dialog {

    private static final String TAG = GameDialog.class.getSimpleName();

    /**
     * Pending sequenced events, filled by queueMessage and drained one per call of processNext on
     * the UI thread.
     */
    protected Queue<JSONObject> eventQueue = new ArrayDeque<>();
    protected ChatListViewCustomAdapter chatListViewCustomAdapter = null;
    protected SRChatPopup chatPopup = null;
    /**
     * Gate for the queue: processNext clears it when it takes an event, and only
     * processNextSeqEvent sets it back, so a second queued event cannot start while the first is
     * still animating or waiting for input.
     */
    protected boolean canProcess = true;
    /**
     * When true, one tap plays a card or bid; otherwise the first tap only selects and a second
     * tap on the same item commits it.
     */
    protected boolean singleTouch = false;
    protected final Interaction interaction;
    protected final SRActivity activity;
    protected final SoundManager soundManager;
    protected final GameView gameView;
    protected String challengeId;

    public String getChallengeId() {
        return challengeId;
    }

    public GameDialog(SRActivity activity, Interaction interaction, SoundManager soundManager, JSONObject gameState) {
        super(activity, R.style.GameDialogTheme);
        this.interaction = interaction;
        this.activity = activity;
        this.soundManager = soundManager;
        this.chatListViewCustomAdapter = new ChatListViewCustomAdapter(activity);
        OfflineSettings offlineSettings = interaction.getOfflineSettings();
        // The tap mode is read once here, so changing the setting later has no effect on a table
        // already open.
        this.singleTouch = offlineSettings.isSingleTapPlayOn();
        // challengeId must be set before the GameView is built, because the view's constructor
        // reads it to decide chat visibility and its listeners send it with every ready, bid, card
        // and leave action.
        this.challengeId = gameState.has("challengeId") ? gameState.optString("challengeId") : null;
        this.gameView = new GameView(gameState);
        setContentView(this.gameView);
    }

    /**
     * Events in SEQ_EVENTS are queued and a poll is posted. If another event is still in progress,
     * canProcess is false and the poll does nothing, leaving the new event for a later
     * processNextSeqEvent. Any other event, such as a chat message, is handled at once, even in
     * the middle of an animation.
     */
    public void queueMessage(JSONObject e) {
        String eventName = e.optString("eventName");
        if (SEQ_EVENTS.contains(eventName)) {
            eventQueue.add(e);
            gameView.processNext();
        } else {
            gameView.processEvent(e);
        }
    }

    class GameView extends GameLayout {

        private final JSONObject gameState;
        private final boolean enableLeave;
        /**
         * One binder per Side, filled for all sides in the constructor, so lookups by any Side are
         * non-null.
         */
        private EnumMap<Side, PlayerBinder> binders = new EnumMap<Side, PlayerBinder>(Side.class);
        /**
         * Seat index of the local client. Side.pivot uses it to turn a seat number into the
         * on-screen Side, and the local player always appears as South.
         */
        private int cp = 0;
        private String tableState;
        private JSONObject trickDetails;
        /**
         * Popups are held only weakly, so closeAllDialogs can dismiss them without keeping a
         * closed dialog in memory.
         */
        private WeakReference<LastRoundDialog> lastRoundDialogWeakReference;
        private WeakReference<SRScoreDetailsPopup> scoreDetailsPopupWeakReference;
        private JSONObject scoreSummary;
        /**
         * Cards South may play now. It is non-empty only between South's PlayerTurn and the card
         * being played, so an empty set means it is not South's turn.
         */
        private Set<String> cardsAllowed = new HashSet<>();
        /**
         * Bids South may choose now. It is filled from PlayerTurn or the snapshot and cleared once
         * a bid is sent.
         */
        private Set<Integer> bidsAllowed = new HashSet<>();
        private View.OnClickListener cardClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardView cv = (CardView) v;
                String card = cv.getCard();

                // When the card is already selected, or single-tap mode is on, this tap tries to
                // play it. Otherwise the tap moves the selection to this card.
                if (cv.isCardSelected() || singleTouch) {
                    if (cardsAllowed.isEmpty()) {
                        setInstructionTxt("Please wait for your turn.", true);
                    } else {
                        if (cardsAllowed.contains(card)) {
                            // Playing goes in this order: the card is sent to the server, its
                            // listener is removed, it is animated to the table, and cardsAllowed
                            // is cleared so a fast second tap cannot play another card. The queue
                            // resumes only when the animation ends. The server's own CardPlayed
                            // echo for this card is then skipped in onCardPlayed.
                            Interaction interaction = activity.getInteraction();
                            interaction.playCard(card, challengeId);
                            cv.setOnClickListener(null);
                            cv.unSelectCard();
                            playCard(Side.South, card, createAnimationListener());
                            soundManager.playCardPlayed(Side.South, card);
                            cardsAllowed.clear();
                        } else if (cv.isSpades() && !tableHasCards()) {
                            setInstructionTxt("Spades cannot be led unless its broken", true);
                        } else {
                            setInstructionTxt("You must follow the leading suit", true);
                        }
                    }
                } else {
                    // cardDealt can hold null slots, for example cards already played, so those
                    // are skipped.
                    for (CardView each : cardDealt) {
                        if (each != null) {
                            each.unSelectCard();
                        }
                    }
                    cv.selectCard();
                }
            }
        };
        private View.OnClickListener bidClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof BidButton) {
                    BidButton selectedButton = (BidButton) v;

                    // This uses the same two-tap rule as cards. A bid outside bidsAllowed is
                    // refused with the team-total message and the buttons stay up.
                    if (selectedButton.isButtonSelected() || singleTouch) {

                        int bid = selectedButton.getBid();
                        if (bidsAllowed.contains(bid)) {
                            bid(bid);
                            selectedButton.unSelectBid();
                            hideBidButtons();
                            bidsAllowed.clear();
                            // The PlayerTurn that showed the bid buttons left the queue blocked,
                            // so it is released here once the bid is sent.
                            processNextSeqEvent();
                        } else {
                            setInstructionTxt("Your team bid exceeds 13. Please choose a lesser bid", true);
                        }
                    } else {
                        for (BidButton bidButton : bidButtons) {
                            bidButton.unSelectBid();
                        }
                        selectedButton.selectBid();
                    }
                }
            }
        };
        private View.OnClickListener scoreOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScoreSummary(true);
            }
        };

        private void bid(int bid) {
            final Interaction interaction = activity.getInteraction();
            interaction.sendBid(bid, challengeId);
        }

        /**
         * Dismisses the score, last-round and every player-ratings popup that is still alive. It
         * is called when cards are dealt and when a timed turn starts, so no popup covers the
         * table.
         */
        public void closeAllDialogs() {

            if (scoreDetailsPopupWeakReference != null) {
                SRScoreDetailsPopup dialog = scoreDetailsPopupWeakReference.get();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            if (lastRoundDialogWeakReference != null) {
                LastRoundDialog dialog = lastRoundDialogWeakReference.get();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            for (PlayerBinder binder : binders.values()) {
                if (binder.playerRatingsDialogRef != null) {
                    Dialog dialog = binder.playerRatingsDialogRef.get();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        }

        GameView(JSONObject gameState) {
            super(activity);
            this.gameState = gameState;
            // Creates the binder for every side before any player data is read, because the player
            // loop and updateReadyBtn below look binders up by side.
            for (Side side : Side.values()) {
                binders.put(side, new PlayerBinder(side));
                totalScoreMap.get(side).setOnClickListener(scoreOnClickListener);
            }

            readyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    interaction.sendReady(challengeId);
                    setInstructionTxt("Waiting for other players...", false);
                    readyBtn.setVisibility(View.GONE);
                }
            });

            lastRoundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the stored trickDetails of the last finished trick. setTrickDetails
                    // makes this button visible only after such details exist.
                    LastRoundDialog dialog = activity.showLastRoundDialog(trickDetails, cp, getCardRectMap(), partnershipType);
                    lastRoundDialogWeakReference = new WeakReference<LastRoundDialog>(dialog);
                }
            });

            for (BidButton bidButton : bidButtons) {
                bidButton.setOnClickListener(bidClickListener);
            }

            leaveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.leaveTable(challengeId);
                }
            });

            chatBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chat popup is created on first use and then reused, so it keeps its
                    // adapter and status across openings.
                    if (chatPopup == null) {
                        chatPopup = new SRChatPopup(activity, chatListViewCustomAdapter);
                    }

                    activity.showDialog(chatPopup);
                }
            });
            String partnershipType = gameState.optString("partnershipType");
            setPartnershipType(partnershipType);

            this.enableLeave = gameState.optBoolean("enableLeave");
            boolean chatEnabled = gameState.has("chatEnabled") ? gameState.optBoolean("chatEnabled") : false;

            // With chat enabled the button is forced visible only when there is no challengeId.
            // With a challengeId its visibility keeps the layout default. With chat disabled it is
            // always hidden.
            if (chatEnabled) {
                if (GameDialog.this.challengeId == null) {
                    chatBtn.setVisibility(VISIBLE);
                }
            } else {
                chatBtn.setVisibility(GONE);
            }

            cp = gameState.optInt("clientPosition");

            JSONObject players = gameState.optJSONObject("players");

            tableState = gameState.optString("state"); //tableState
            int secondsLeft = -1;
            if (gameState.has("secondsLeft")) {
                secondsLeft = gameState.optInt("secondsLeft");
            }
            // These hold South's pending choices from the snapshot. A bid list is kept only if
            // South has not bid yet (bid stays -1), and a card list only if South has no
            // cardPlayed. This way a table reopened mid-turn shows the right input and nothing
            // already used.
            JSONArray bidsAllowed = null;
            JSONArray cardsAllowed = null;
            String southState = null;
            // The snapshot's players object is keyed "0" to "3". Missing seats are left empty, and
            // their binders keep their initial state.
            for (int i = 0; i < 4; i++) {
                JSONObject player = players.optJSONObject(String.valueOf(i));
                if (player != null) {
                    Side side = Side.pivot(cp, player);
                    if (side == Side.South) {
                        int bid = -1;
                        if (player.has("bid")) {
                            bid = player.optInt("bid");
                        }
                        southState = player.optString("state");
                        String cardPlayed = null;
                        if (player.has("cardPlayed")) {
                            cardPlayed = player.optString("cardPlayed");
                        }
                        if (player.has("cards")) {
                            setCardsDealt(player);
                        }

                        if (player.has("bidsAllowed") && bid == -1) {
                            bidsAllowed = player.optJSONArray("bidsAllowed");
                        }
                        if (player.has("cardsAllowed") && cardPlayed == null) {
                            cardsAllowed = player.optJSONArray("cardsAllowed");
                        }
                    }
                    binders.get(side).setPlayer(player);
                }
            }

            // This runs after every present player is bound, so the seated-player count it uses is
            // final.
            updateReadyBtn();

            setTrickDetails(gameState);
            if (gameState.has("scoreSummary")) {
                scoreSummary = gameState.optJSONObject("scoreSummary");
                updateScores();
            }

            // Restores a turn in progress with animate false. No queued event is waiting on this
            // view yet, so no animation listener is needed to release the queue. secondsLeft stays
            // -1 when the snapshot has none, so open popups are not closed.
            if ("PLAYING".equals(tableState)) {
                if (gameState.has("turnOf")) {
                    int turnOf = gameState.optInt("turnOf");
                    Side side = Side.pivot(cp, turnOf);
                    setPlayerTurn(side, secondsLeft, bidsAllowed, cardsAllowed, false);
                }
            } else if ("WATCHING_SCORE".equals(tableState)) {
                // Between hands the score popup is reopened without a play button, unless South
                // has already tapped Ready.
                if (!"READY".equals(southState)) {
                    showScoreSummary(false);
                }
            }
        }

        /**
         * Keeps only a weak reference to the popup so closeAllDialogs can dismiss it later.
         * showPlayBtn is true only when the player taps a score label.
         */
        public void showScoreSummary(boolean showPlayBtn) {
            SRScoreDetailsPopup dialog = activity.showScoreDetailsDialog(scoreSummary, cp, showPlayBtn, partnershipType, gameState.optJSONArray("rules"));
            scoreDetailsPopupWeakReference = new WeakReference<SRScoreDetailsPopup>(dialog);
        }

        /**
         * Labels show finalScore/bags, with bags reduced mod 10. In solo mode each team entry i is
         * placed at the pivot of seat i. In partnership mode entry cp % 2 is the client's team and
         * goes to North and South, and the other entry goes to West and East. For example, cp 3
         * gives clientTeam 1, so with entry 1 holding finalScore 120 and totalBags 23, North and
         * South read "120/3".
         */
        private void updateScores() {
            int clientTeam = cp % 2;
            JSONArray teamScores = scoreSummary.optJSONArray("teamScores");
            int l = teamScores.length();
            if (partnershipType == RobotData.PartnershipType.Solo) {
                for (int i = 0; i < l; i++) {
                    JSONObject teamScore = teamScores.optJSONObject(i);
                    int totalBags = teamScore.optInt("totalBags") % 10;
                    int finalScore = teamScore.optInt("finalScore");
                    String txt = finalScore + "/" + totalBags;
                    Side side = Side.pivot(cp, i);
                    totalScoreMap.get(side).setText(txt);
                }
            } else {
                for (int i = 0; i < 2; i++) {
                    JSONObject teamScore = teamScores.optJSONObject(i);
                    int totalBags = teamScore.optInt("totalBags") % 10;
                    int finalScore = teamScore.optInt("finalScore");
                    String txt = finalScore + "/" + totalBags;
                    if (clientTeam == i) {
                        totalScoreMap.get(Side.North).setText(txt);
                        totalScoreMap.get(Side.South).setText(txt);
                    } else {
                        totalScoreMap.get(Side.West).setText(txt);
                        totalScoreMap.get(Side.East).setText(txt);
                    }
                }
            }
        }

        /**
         * Missing details hide the last-round button but keep the previous trickDetails value.
         */
        public void setTrickDetails(JSONObject e) {
            if (e.has("trickDetails")) {
                trickDetails = e.optJSONObject("trickDetails");
                lastRoundButton.setVisibility(VISIBLE);
            } else {
                lastRoundButton.setVisibility(GONE);
            }
        }

        /**
         * setCardDealt may return null for a slot. Only the card views it returns get the play
         * listener.
         */
        private void setCardsDealt(JSONObject e) {
            showCardHolders();
            JSONArray cards = e.optJSONArray("cards");
            for (int i = 0; i < cards.length(); i++) {
                String card = cards.optString(i);
                CardView cardView = setCardDealt(i, card);
                if (null != cardView) {
                    cardView.setOnClickListener(cardClickListener);
                }
            }
        }

        /**
         * Sets the leave, ready and instruction state from tableState and the seat count. While
         * playing, leave is shown only when enableLeave is set. While waiting, leave is always
         * shown; four seated players bring up Ready unless South is already READY, and fewer seats
         * trigger an offline invite on each call.
         */
        private void updateReadyBtn() {
            if ("PLAYING".equals(tableState)) {
                if (enableLeave) {
                    leaveBtn.setVisibility(VISIBLE);
                } else {
                    leaveBtn.setVisibility(GONE);
                }
                readyBtn.setVisibility(GONE);
                setInstructionTxt("", false);
            } else {
                leaveBtn.setVisibility(VISIBLE);
                int playerCount = 0;
                for (PlayerBinder binder : binders.values()) {
                    if (binder.player != null) {
                        playerCount++;
                    }
                }
                if (playerCount == 4) {
                    if ("READY".equals(binders.get(Side.South).state)) {
                        setInstructionTxt("Waiting for others to get ready...", false);
                        readyBtn.setVisibility(GONE);
                    } else {
                        setInstructionTxt("Tap on Ready", false);
                        readyBtn.setVisibility(View.VISIBLE);
                        if (chatPopup != null) {
                            chatPopup.setStatus("Table is full. Please tap on ready!");
                        }
                    }
                } else {
                    setInstructionTxt("Waiting for players...", false);
                    readyBtn.setVisibility(View.GONE);
                    activity.sendOfflineInvite();
                }
            }
            requestLayout();
        }

        /**
         * Posting defers the poll to the view's message loop, so a handler that finishes and calls
         * processNextSeqEvent does not recurse into the next event. canProcess is cleared before
         * processEvent, so any handler that never calls processNextSeqEvent leaves the queue
         * stopped.
         */
        public void processNext() {
            post(new Runnable() {
                @Override
                public void run() {
                    if (canProcess) {
                        JSONObject e = eventQueue.poll();
                        if (null != e) {
                            canProcess = false;
                            Log.d(TAG, "Processing:" + e);
                            processEvent(e);
                            JSONObject next = eventQueue.peek();
                            Log.d(TAG, "next:" + next);
                        }
                    }
                }
            });

        }

        /**
         * A missing secondsLeft reads as 0 through optInt, which still counts as a timed turn and
         * closes open popups.
         */
        public void onPlayerTurn(JSONObject e) {
            Side side = Side.pivot(cp, e);
            int secondsLeft = e.optInt("secondsLeft");
            JSONArray bidsAllowed = null;
            if (e.has("bidsAllowed")) {
                bidsAllowed = e.optJSONArray("bidsAllowed");
            }
            JSONArray cardsAllowed = null;
            if (e.has("cardsAllowed")) {
                cardsAllowed = e.optJSONArray("cardsAllowed");
            }
            setPlayerTurn(side, secondsLeft, bidsAllowed, cardsAllowed, true);
        }

        /**
         * For South, a bid list takes priority over a card list. If exactly one bid is allowed, it
         * is sent at once and the queue released, with no buttons shown. Otherwise the queue stays
         * blocked until the player bids or plays a card. For other sides, animate true attaches a
         * listener so the queue resumes when the counter animation ends.
         */
        private void setPlayerTurn(Side side, int secondsLeft, JSONArray aBidsAllowed, JSONArray aCardsAllowed, boolean animate) {
            if (side == Side.South) {
                if (chatPopup != null) {
                    chatPopup.setStatus("Your turn!");
                }
                if (aBidsAllowed != null) {
                    bidsAllowed.clear();
                    for (int i = 0; i < aBidsAllowed.length(); i++) {
                        bidsAllowed.add(aBidsAllowed.optInt(i));
                    }
                    if (aBidsAllowed.length() == 1) {
                        bid(aBidsAllowed.optInt(0));
                        processNextSeqEvent();
                    } else {
                        showBidButtons(secondsLeft);
                        if (singleTouch) {
                            setInstructionTxt("Tap on the desired bid.", false);
                        } else {
                            setInstructionTxt("Tap twice on the desired bid.", false);
                        }
                    }
                } else if (aCardsAllowed != null) {
                    cardsAllowed.clear();
                    for (int i = 0; i < aCardsAllowed.length(); i++) {
                        cardsAllowed.add(aCardsAllowed.optString(i));
                    }
                    if (singleTouch) {
                        setInstructionTxt("Tap on the card you want to play.", false);
                    } else {
                        setInstructionTxt("Tap twice on the card you want to play.", false);
                    }
                    showCounter(side, secondsLeft, null);
                }
                // -1 means no timer was given, as in a snapshot without secondsLeft. Any other
                // value clears popups so the player can act.
                if (secondsLeft > -1) {
                    closeAllDialogs();
                }
            } else {
                if (chatPopup != null) {
                    chatPopup.setStatus("");
                }
                if (animate) {
                    showCounter(side, secondsLeft, createAnimationListener());
                } else {
                    showCounter(side, secondsLeft, null);
                }
            }
        }

        /**
         * A seat change can move the table from full to not full, so the ready controls are
         * recomputed before the queue moves on.
         */
        public void onPlayerLeft(JSONObject e) {
            Side side = Side.pivot(cp, e);
            binders.get(side).reset();
            updateReadyBtn();
            processNextSeqEvent();
        }

        public void onPlayerJoined(JSONObject e) {
            Side side = Side.pivot(cp, e);
            binders.get(side).setPlayer(e);
            updateReadyBtn();
            processNextSeqEvent();
        }

        public void onPlayerState(JSONObject e) {
            Side side = Side.pivot(cp, e);
            binders.get(side).updateState(e);
            updateReadyBtn();
            processNextSeqEvent();
        }

        public void onCardsDealt(JSONObject e) {
            // tableState is switched to PLAYING before updateReadyBtn, so the ready button is
            // hidden and leave follows enableLeave.
            tableState = "PLAYING";
            updateReadyBtn();
            closeAllDialogs();
            if (e.has("cards")) {
                setCardsDealt(e);
            }
            hideReadyIcons();
            processNextSeqEvent();
        }

        /**
         * The bid animation's end releases the queue. setBid also resets that side's trick count
         * to 0.
         */
        public void onPlayerBids(JSONObject e) {
            Side side = Side.pivot(cp, e);
            int bid = e.optInt("bid");
            binders.get(side).animatePlayerBid(bid);
        }

        public void onCardPlayed(JSONObject e) {
            Side side = Side.pivot(cp, e);
            String card = e.optString("card");
            // If South's card is already shown on the table because it was played locally, the
            // server echo just releases the queue, with no second animation or sound.
            if (side == Side.South) {
                CardView cardView = getCardPlayed(side);
                if (cardView != null && card.equals(cardView.getCard())) {
                    processNextSeqEvent();
                    return;
                }
            }
            playCard(side, card, createAnimationListener());
            soundManager.playCardPlayed(side, card);
        }

        /**
         * All four cards of the trick are placed from trickDetails first, so the table is complete
         * even if a CardPlayed was not seen. The winner's listener then releases the queue only
         * after four animation ends.
         */
        public void onTrickWin(JSONObject e) {
            JSONObject trickDetails = e.optJSONObject("trickDetails");
            int trickWinner = trickDetails.optInt("trickWinner");
            Side side = Side.pivot(cp, trickWinner);
            JSONObject cards = trickDetails.optJSONObject("cards");
            for (int i = 0; i < 4; i++) {
                String card = cards.optString(String.valueOf(i));
                Side currentSide = Side.pivot(cp, i);
                setCardsPlayed(currentSide, card);
            }
            animateTrickWin(side, binders.get(side).createTrickWinAnimationListener());
            setTrickDetails(e);
        }

        /**
         * Bids go back to -1 so every label shows ?/? until the next hand's bids arrive.
         */
        public void onScoreSummary(JSONObject e) {
            for (PlayerBinder binder : binders.values()) {
                binder.setBid(-1);
            }

            this.scoreSummary = e.optJSONObject("scoreSummary");

            hideCardHolders();
            updateScores();
            showScoreSummary(false);
            processNextSeqEvent();
        }

        public void onPreferenceUpdate(JSONObject e) {
            Side side = Side.pivot(cp, e.optInt("otherPlayerPosition"));
            binders.get(side).updatePreference(e);
        }

        public void onStartedTyping(JSONObject e) {
            Side side = Side.pivot(cp, e.optInt("position"));
            gameView.showChatGesture(side);
        }

        public void onStoppedTyping(JSONObject e) {
            Side side = Side.pivot(cp, e.optInt("position"));
            gameView.hideChatGesture(side);
        }

        /**
         * The chat entry uses the sender binder's last loaded profileUrl, which can be null when
         * that player has no profile image.
         */
        public void onChat(JSONObject e) {
            Side side = Side.pivot(cp, e.optInt("position"));
            String message = e.optString("message");
            String name = e.optString("name");
            SRChat chat = new SRChat(side, message, name, binders.get(side).profileUrl);
            chatListViewCustomAdapter.addChat(chat);
            gameView.showChat(chat);
            if (chatPopup != null) {
                chatPopup.selectLatest();
            }
        }

        /**
         * A fresh listener is made per animation. Its end is what lets the next queued event run.
         */
        private Animation.AnimationListener createAnimationListener() {
            return new AnimationAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    processNextSeqEvent();
                }
            };
        }

        private void processNextSeqEvent() {
            canProcess = true;
            processNext();
        }

        @Override
        public void setInstructionTxt(String str, boolean error) {
            super.setInstructionTxt(str, error);
            if (error) {
                soundManager.playError();
            }
        }

        /**
         * Dispatches by eventName. Names with no branch are ignored and do not release the queue.
         */
        public void processEvent(JSONObject e) {
            String eventName = e.optString("eventName");
            if ("PlayerTurn".equals(eventName)) {
                onPlayerTurn(e);
            } else if ("PlayerBids".equals(eventName)) {
                onPlayerBids(e);
            } else if ("CardPlayed".equals(eventName)) {
                onCardPlayed(e);
            } else if ("TrickWin".equals(eventName)) {
                onTrickWin(e);
            } else if ("CardsDealt".equals(eventName)) {
                onCardsDealt(e);
            } else if ("PlayerState".equals(eventName)) {
                onPlayerState(e);
            } else if ("ScoreSummary".equals(eventName)) {
                onScoreSummary(e);
            } else if ("PlayerJoined".equals(eventName)) {
                onPlayerJoined(e);
            } else if ("PlayerLeft".equals(eventName)) {
                onPlayerLeft(e);
            } else if ("PreferenceUpdate".equals(eventName)) {
                onPreferenceUpdate(e);
            } else if ("Chat".equals(eventName)) {
                onChat(e);
            } else if ("StartedTyping".equals(eventName)) {
                onStartedTyping(e);
            } else if ("StoppedTyping".equals(eventName)) {
                onStoppedTyping(e);
            }
        }


        /**
         * UI and score state for the player at one Side. It binds that side's ready icon, profile
         * image and score label from the layout maps.
         */
        class PlayerBinder {
            private TextView scoreView;
            private int tricks = 0;
            private int bid = -1;
            private String state;
            private ImageView readyIcon;
            private WeakReference<PlayerRatingsDialog> playerRatingsDialogRef;
            private ImageView profileImage;
            private boolean ratingEnabled = false;
            private String profileUrl;
            private Side side;
            private JSONObject player;

            public PlayerBinder(Side side) {
                this.side = side;
                readyIcon = readyIconMap.get(side);
                profileImage = profileImageMap.get(side);
                profileImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The ratings dialog opens only for a seated player whose data has
                        // ratingEnabled.
                        if (ratingEnabled && player != null) {
                            PlayerRatingsDialog playerRatingsDialog = new PlayerRatingsDialog(activity, player, side);
                            playerRatingsDialogRef = new WeakReference<PlayerRatingsDialog>(playerRatingsDialog);
                            activity.showDialog(playerRatingsDialog);
                        }
                    }
                });
                scoreView = scoreMap.get(side);
            }

            /**
             * The preference is written into the stored player object, and an open ratings dialog
             * is told to refresh from it.
             */
            public void updatePreference(JSONObject e) {
                if (e.has("preference")) {
                    JSONUtil.put(player, "preference", e.optString("preference"));
                }
                if (playerRatingsDialogRef != null) {
                    PlayerRatingsDialog playerRatingsDialog = playerRatingsDialogRef.get();
                    if (playerRatingsDialog != null) {
                        playerRatingsDialog.updatePreference();
                    }
                }
            }

            /**
             * Empties the seat: the score returns to ?/?, the image returns to the team or solo
             * default, and the ratings dialog reference is dropped.
             */
            public void reset() {
                this.player = null;
                this.tricks = 0;
                this.bid = -1;
                syncScore();
                if (partnershipType == RobotData.PartnershipType.Partnership) {
                    if (side.getTeam() == Team.Red) {
                        profileImage.setImageResource(R.drawable.red_profile_icon);
                    } else {
                        profileImage.setImageResource(R.drawable.green_profile_icon);
                    }
                } else {
                    profileImage.setImageResource(defaultSoloSmiley());
                }
                readyIcon.setVisibility(GONE);
                ratingEnabled = false;
                state = null;
                if (playerRatingsDialogRef != null) {
                    playerRatingsDialogRef.clear();
                    playerRatingsDialogRef = null;
                }
            }

            /**
             * bid stays -1 when the player object has none, and tricks defaults to 0 through
             * optInt. updateState then sets the ready icon and profile image from this object.
             */
            public void setPlayer(JSONObject player) {
                this.player = player;
                this.bid = -1;
                if (player.has("bid")) {
                    this.bid = player.optInt("bid");
                }
                this.tricks = player.optInt("tricks");

                this.ratingEnabled = player.optBoolean("ratingEnabled");
                Log.d(TAG, "ratingEnabled for " + side + " is " + this.ratingEnabled);
                syncScore();
                updateState(player);

                if (player.has("cardPlayed")) {
                    String cardPlayed = player.optString("cardPlayed");
                    setCardsPlayed(side, cardPlayed);
                }
            }

            public void animatePlayerBid(int bid) {
                setBid(bid);
                animateBid(side, bid, createAnimationListener());
            }

            public void setBid(int bid) {
                this.bid = bid;
                this.tricks = 0;
                syncScore();
            }

            public void incrementTrick() {
                this.tricks++;
                syncScore();
            }

            /**
             * A negative bid means not yet bid and shows " ?/? ". Otherwise the label shows tricks
             * taken over bid, for example 2 tricks on a bid of 4 gives "2/4".
             */
            public void syncScore() {
                if (bid < 0) {
                    scoreView.setText(" ?/? ");
                } else {
                    scoreView.setText(tricks + "/" + bid);
                }
            }

            private Animation.AnimationListener createTrickWinAnimationListener() {
                // Created fresh for each trick, so the countdown always starts from four.
                return new AnimationAdapter() {

                    // one animation end per card on the table
                    private int current = 4;

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        current--;
                        if (current <= 0) {
                            // The trick is credited to this side only after the last card's
                            // animation. The table is then cleared before the next event is
                            // allowed.
                            incrementTrick();
                            clearCardsPlayed();
                            processNextSeqEvent();
                        } else {
                            Log.d(TAG, "");
                        }
                    }
                };
            }

            /**
             * A tableState in the event overwrites the view-wide tableState shared with
             * updateReadyBtn. The ready icon is shown only for a READY player while the table is
             * WAITING.
             */
            private void updateState(JSONObject e) {
                if (e != null) {
                    if (e.has("tableState")) {
                        tableState = e.optString("tableState");
                    }
                }
                if (e != null) {
                    if (e.has("state")) {
                        this.state = e.optString("state");
                    }
                }
                if ("READY".equals(this.state) && "WAITING".equals(tableState)) {
                    readyIcon.setVisibility(VISIBLE);
                } else {
                    readyIcon.setVisibility(GONE);
                }
                updateStateProfileImage();
            }

            /**
             * The fallback image is the solo per-side smiley in solo mode, otherwise the team's
             * happy smiley. DISCONNECTED uses a team icon and REPLACED_BY_BOT uses the fallback.
             * Any other state loads profileUrl through Glide, with the fallback as placeholder,
             * and keeps the URL for chat entries.
             */
            private void updateStateProfileImage() {
                int defaultProfileR = R.drawable.smiley_happy_green;
                if (partnershipType == RobotData.PartnershipType.Solo) {
                    defaultProfileR = defaultSoloSmiley();
                } else {
                    if (side.getTeam() == Team.Red) {
                        defaultProfileR = R.drawable.smiley_happy_red;
                    }
                }
                if ("DISCONNECTED".equals(state)) {
                    if (side.getTeam() == Team.Red) {
                        profileImage.setImageResource(R.drawable.red_disconnected);
                    } else {
                        profileImage.setImageResource(R.drawable.green_disconnected);
                    }
                } else if ("REPLACED_BY_BOT".equals(state)) {
                    profileImage.setImageResource(defaultProfileR);
                } else {
                    if (player.has("profileUrl")) {
                        profileUrl = player.optString("profileUrl");
                        Glide.with(activity).load(profileUrl).centerCrop().placeholder(defaultProfileR).crossFade().into(profileImage);
                    } else {
                        profileImage.setImageResource(defaultProfileR);
                    }
                }
            }

            /**
             * Maps each of the four sides to its own solo image. The red profile icon is returned
             * only if the side matches none of the cases.
             */
            private int defaultSoloSmiley() {
                int defaultSmiley = R.drawable.red_profile_icon;
                switch (side) {
                    case East:
                        defaultSmiley = R.drawable.solo_smiley_east;
                        break;
                    case West:
                        defaultSmiley = R.drawable.solo_smiley_west;
                        break;
                    case North:
                        defaultSmiley = R.drawable.solo_smiley_north;
                        break;
                    case South:
                        defaultSmiley = R.drawable.solo_smiley_south;
                        break;
                }
                return defaultSmiley;
            }

        }
    }

    // Events that are queued and processed one at a time, in order
    protected static Set<String> SEQ_EVENTS = new HashSet<>(Arrays.asList(
            "PlayerJoined", "PlayerLeft", "CardsDealt", "PlayerTurn", "PlayerState", "PlayerBids", "CardPlayed", "TrickWin", "ScoreSummary", "GameState"
    ));

}
