/*
 * Shows a round's score summary as a modal dialog whose content is a hand-laid-out grid, and sends
 * the dialog's buttons to the activity's interaction object or to a chain of feedback prompts. The
 * constructor builds ScoreDetailsView, fills it from the JSON summary through setScoreSummary,
 * then wires the button listeners. The outer fields partnershipType and challengeId must be set
 * before that, because the inner view reads them. The inner view creates every cell once;
 * onMeasure sizes the cells and onLayout places them from screen ratios. When a non-challenge game
 * ends, addFeedback loads SRFeedbackData, which later decides whether next game prompts for
 * feedback or moves on.
 */
package com.telreno.spades.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;
import com.telreno.spades.Side;
import com.telreno.spades.Team;
import com.telreno.spades.service.offline.RobotData;
import com.telreno.spades.util.SRFeedbackData;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.getSize;
import static android.view.View.MeasureSpec.makeMeasureSpec;

public class SRScoreDetailsPopup extends Dialog {

    /**
     * Play only closes the dialog; cancel() also runs any cancel listener set on the dialog, which
     * dismiss() would not.
     */
    private View.OnClickListener playBtnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancel();
        }
    };

    /**
     * Next game may open the feedback prompts first; showAskFeedback decides whether to skip them.
     */
    private View.OnClickListener nextGameBtnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            askFeedbackOrMoveOn();
        }
    };

    /**
     * Next deal reports ready to the activity's interaction object, passing challengeId, which is
     * null outside a challenge, then closes the dialog.
     */
    private View.OnClickListener nextDealBtnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.getInteraction().sendReady(challengeId);
            dismiss();
        }
    };

    /**
     * Shared by the main-menu and OK buttons: leaves the table for challengeId, then closes the
     * dialog.
     */
    private View.OnClickListener mainMenuBtnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.getInteraction().leaveTable(challengeId);
            dismiss();
        }
    };

    private final SRActivity activity;
    /**
     * Fixed at construction; it decides the cell colours, which grid cells exist and how the
     * winner text is built.
     */
    private final RobotData.PartnershipType partnershipType;
    /**
     * Non-null only when the summary carried a challengeId key. It switches the message to
     * challenge wording and the game-over buttons to a single OK.
     */
    protected String challengeId;

    /**
     * Stays null until addFeedback runs at the end of a non-challenge game; showAskFeedback treats
     * null as no prompt.
     */
    private SRFeedbackData feedbackData;

    /**
     * Reloads the stored feedback record on each call and records the result. setScoreSummary
     * calls it only when gameOver is true, and at most once per summary.
     */
    public void addFeedback(boolean won) {
        feedbackData = SRFeedbackData.load(activity);
        feedbackData.updateWins(won);
    }

    /**
     * Single entry for the next-game button; the prompt-or-skip choice is made in showAskFeedback.
     */
    public void askFeedbackOrMoveOn() {
        showAskFeedback();
    }


    class ScoreDetailsView extends ViewGroup {


        /**
         * Outer margin as a share of the view width; a 1000 px wide view gets a 20 px gap.
         */
        final float GAP_RATIO = 0.02f;
        /**
         * Gap between cells as a share of the content width; 960 px of content gives (int) 4.8 = 4
         * px.
         */
        final float CELL_GAP_RATIO = 0.005f;

        private ImageView bottomPlayerPanel;
        private TextView header;
        private ImageView scoreBackground;
        private ImageView totalsBackground;
        private ImageView nextDealBtn;
        private ImageView playBtn;
        private ImageView nextGameBtn;
        private ImageView mainMenuBtn;
        private ImageView okBtn;
        private TextView instruction;
        private ImageView rulesBtn;

        /**
         * One TextView per Side for each score value. EnumMaps keep a fixed slot per Side, and
         * indexViews copies the chosen entries into the cell arrays.
         */
        private Map<Side, TextView> scoreLblMap = new EnumMap<>(Side.class);
        private Map<Side, TextView> bidMap = new EnumMap<>(Side.class);
        private Map<Side, TextView> tricksMap = new EnumMap<>(Side.class);
        private Map<Side, TextView> scoreMap = new EnumMap<>(Side.class);
        private Map<Side, TextView> bagMap = new EnumMap<>(Side.class);

        /**
         * Totals views, one per Side. In Partnership mode only the North and East entries are
         * placed in the grid, and they hold the two team totals.
         */
        private Map<Side, TextView> totalScoreMap = new EnumMap<>(Side.class);
        private Map<Side, TextView> totalBagsMap = new EnumMap<>(Side.class);
        private Map<Side, TextView> sandBagMap = new EnumMap<>(Side.class);
        private Map<Side, TextView> finalScoreMap = new EnumMap<>(Side.class);

        /**
         * Score grid indexed [column][row]. The columns are the side label, BID, TRICKS, SCORE and
         * BAGS; the rows are the header, then North, South, East and West. Null slots are skipped
         * when adding, measuring and laying out.
         */
        private View[][] scoreCells = new View[5][5];
        /**
         * Totals grid indexed [column][row]. Column 0 holds the four row labels and columns 1 to 4
         * hold North, South, East and West. The rows are total score, total bags, sandbag
         * punishment and final score.
         */
        private View[][] totalCells = new View[5][4];
        /**
         * Bottom action buttons in left-to-right order. The rules button is kept out because it is
         * sized and placed on its own.
         */
        private List<ImageView> buttons;
        /**
         * Both start as plain dp counts; initViews turns them into pixels before any measure pass
         * uses them.
         */
        private int FORTY_DP = 40;
        private int FORTY_NINE_DP = 49;
        /**
         * Kept from setScoreSummary for the rules dialog; stays null if no summary was given.
         */
        private JSONArray rules;

        /**
         * Creates and adds every child view up front, so setScoreSummary only has to set text and
         * visibility.
         */
        public ScoreDetailsView(Context context) {
            super(context);
            initViews(context);
        }

        /**
         * Fills the grid and the message from the summary. The playerScores and teamScores arrays
         * must be present, because their length and entries are read without a null check. Each
         * player entry i goes to the Side that Side.pivot(cp, i) returns.
         */
        public void setScoreSummary(JSONObject scoreSummary, int cp, JSONArray rules) {
            this.rules = rules;
            int roundNumber = scoreSummary.optInt("roundNumber");
            header.setText("ROUND " + roundNumber);

            JSONArray playerScores = scoreSummary.optJSONArray("playerScores");
            for (int i = 0; i < playerScores.length(); i++) {
                JSONObject playerScore = playerScores.optJSONObject(i);
                Side side = Side.pivot(cp, i);
                bidMap.get(side).setText(String.valueOf(playerScore.optInt("bid")));
                tricksMap.get(side).setText(String.valueOf(playerScore.optInt("tricks")));
                scoreMap.get(side).setText(String.valueOf(playerScore.optInt("score")));
                bagMap.get(side).setText(String.valueOf(playerScore.optInt("bags")));
            }

            // A missing key reads as false, so such a summary is treated as mid-game.
            boolean gameOver = scoreSummary.optBoolean("gameOver");

            // Team index taken from the parity of cp: cp 3 gives team 1 and cp 2 gives team 0. It
            // is compared with winningTeam and picks which teamScores entry is the Red team.
            int clientTeam = cp % 2;

            // The rules button shows for any non-null array, even an empty one; for an empty list
            // the click handler does nothing.
            if (rules != null) {
                rulesBtn.setVisibility(VISIBLE);
            } else {
                rulesBtn.setVisibility(GONE);
            }

            SpannableStringBuilder sb = new SpannableStringBuilder();

            // Challenge wording takes priority over both partnership and solo wording whenever
            // challengeId is set.
            if (challengeId != null) {
                challengeText(scoreSummary, sb);

            } else if (partnershipType == RobotData.PartnershipType.Partnership) {
                // optInt gives 0 when the key is absent; a negative value marks a tie.
                int winningTeamI = scoreSummary.optInt("winningTeam");

                if (winningTeamI < 0) {
                    sb.append("Game is tied!");
                } else if (clientTeam == winningTeamI){
                    // The first line, including its newline, is coloured red later; teamSpanEnd
                    // marks where that span stops.
                    sb.append("Your team\n");
                    int teamSpanEnd = sb.length();
                    if (gameOver) {
                        // The result is recorded while the text is built; addFeedback reads and
                        // updates the stored data at once.
                        addFeedback(true);
                        sb.append("has Won!");
                    } else {
                        sb.append("is winning by\n");
                        int pointSpanStart = sb.length();
                        int margin = scoreSummary.optInt("margin");
                        sb.append(String.valueOf(margin));
                        int pointSpanEnd = sb.length();
                        sb.append(" Point");
                        // Plural only above one: margin 1 reads "1 Point", margin 5 reads "5
                        // Points" and margin 0 reads "0 Point".
                        if (margin > 1) {
                            sb.append("s");
                        }
                        // Only the number is bold; the span [pointSpanStart, pointSpanEnd) covers
                        // just its digits.
                        sb.setSpan(new StyleSpan(Typeface.BOLD), pointSpanStart, pointSpanEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    TextAppearanceSpan teamSpan = new TextAppearanceSpan(getContext(), R.style.RedTextStyle);
                    sb.setSpan(teamSpan, 0, teamSpanEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                } else {
                    // Mirror of the branch above for the other team, coloured green.
                    sb.append("Opponents\n");
                    int teamSpanEnd = sb.length();
                    if (gameOver) {
                        sb.append("have Won!");
                        addFeedback(false);
                    } else {
                        sb.append("are winning by\n");
                        int pointSpanStart = sb.length();
                        int margin = scoreSummary.optInt("margin");
                        sb.append(String.valueOf(margin));
                        int pointSpanEnd = sb.length();
                        sb.append(" Point");
                        if (margin > 1) {
                            sb.append("s");
                        }

                        sb.setSpan(new StyleSpan(Typeface.BOLD), pointSpanStart, pointSpanEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    TextAppearanceSpan teamSpan = new TextAppearanceSpan(getContext(), R.style.GreenTextStyle);
                    sb.setSpan(teamSpan, 0, teamSpanEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            } else {
                // Solo mode lists winner seats; a missing array leaves the message empty.
                JSONArray soloWinners = scoreSummary.optJSONArray("soloWinners");
                if (soloWinners != null) {
                    if (soloWinners.length() == 4) { // if four players have won,
                        sb.append("Game is tied!");
                    } else {
                        // Set when a winner maps to South, which is shown as "You", and it forces
                        // the plural verb. Winners mapping to South and North give "You and North
                        // have Won!", while a single North gives "North has Won!".
                        boolean youExist = false;
                        for (int i = 0; i < soloWinners.length(); i++) {
                            int winner = soloWinners.optInt(i);
                            Side side = Side.pivot(cp, winner);
                            if (i > 0)
                                sb.append(" and ");
                            if (side == Side.South) {
                                sb.append("You");
                                youExist = true;
                            } else {
                                // Other seats are shown by the Side constant's name.
                                sb.append(side.name());
                            }
                        }
                        // Feedback counts a win when any listed winner is South, so a shared win
                        // still counts as won.
                        if (gameOver) {
                            if (youExist) {
                                addFeedback(true);
                            } else {
                                addFeedback(false);
                            }
                            if (soloWinners.length() <= 1 && !youExist) {
                                sb.append(" has Won!");
                            } else {
                                sb.append(" have Won!");
                            }
                        } else {
                            if (soloWinners.length() <= 1 && !youExist) {
                                sb.append(" is winning!");
                            } else {
                                sb.append(" are winning!");
                            }
                        }
                    }
                }
            }

            // Game over hides next deal and play. Outside a challenge it offers next game and main
            // menu; inside one it offers only OK, which leaves the table. Mid-game shows only next
            // deal. The constructor can still switch to play-only afterwards.
            if (gameOver) {
                nextDealBtn.setVisibility(GONE);
                playBtn.setVisibility(GONE);

                if (challengeId == null) {
                    nextGameBtn.setVisibility(VISIBLE);
                    mainMenuBtn.setVisibility(VISIBLE);
                    okBtn.setVisibility(GONE);
                } else {
                    nextGameBtn.setVisibility(GONE);
                    mainMenuBtn.setVisibility(GONE);
                    okBtn.setVisibility(VISIBLE);
                }
            } else {
                nextDealBtn.setVisibility(VISIBLE);
                nextGameBtn.setVisibility(GONE);
                mainMenuBtn.setVisibility(GONE);
                playBtn.setVisibility(GONE);
                okBtn.setVisibility(GONE);
            }

            instruction.setText(sb);

            JSONArray teamScores = scoreSummary.optJSONArray("teamScores");

            // Partnership reads exactly two team entries. Index clientTeam is the player's team
            // (Red), and the other is Green.
            if (partnershipType == RobotData.PartnershipType.Partnership) {
                // Index clientTeam goes to the North column and the other team to the East column.
                // This matches indexViews, where those are the only two totals columns filled in
                // this mode.
                for (int i = 0; i < 2; i++) {
                    Team team = Team.Green;
                    if (clientTeam == i) {
                        team = Team.Red;
                    }
                    JSONObject teamScore = teamScores.optJSONObject(i);
                    int totalScore = teamScore.optInt("totalScore");
                    int totalBag = teamScore.optInt("totalBags");
                    int sandbags = teamScore.optInt("sandbags");
                    int finalScore = teamScore.optInt("finalScore");

                    if (team == Team.Green) {
                        totalScoreMap.get(Side.East).setText(String.valueOf(totalScore));
                        totalBagsMap.get(Side.East).setText(String.valueOf(totalBag));
                        sandBagMap.get(Side.East).setText(String.valueOf(sandbags));
                        finalScoreMap.get(Side.East).setText(String.valueOf(finalScore));
                    } else {
                        totalScoreMap.get(Side.North).setText(String.valueOf(totalScore));
                        totalBagsMap.get(Side.North).setText(String.valueOf(totalBag));
                        sandBagMap.get(Side.North).setText(String.valueOf(sandbags));
                        finalScoreMap.get(Side.North).setText(String.valueOf(finalScore));
                    }
                }
            } else {
                // Each entry i goes to the Side from Side.pivot(cp, i), the same mapping used for
                // the player rows, so a seat's totals share its column.
                for (int i = 0; i < teamScores.length(); i++) {
                    Side side = Side.pivot(cp, i);
                    JSONObject teamScore = teamScores.optJSONObject(i);
                    int totalScore = teamScore.optInt("totalScore");
                    int totalBag = teamScore.optInt("totalBags");
                    int sandbags = teamScore.optInt("sandbags");
                    int finalScore = teamScore.optInt("finalScore");

                    totalScoreMap.get(side).setText(String.valueOf(totalScore));
                    totalBagsMap.get(side).setText(String.valueOf(totalBag));
                    sandBagMap.get(side).setText(String.valueOf(sandbags));
                    finalScoreMap.get(side).setText(String.valueOf(finalScore));
                }
            }
        }

        /**
         * Deals left = numberOfDeals - roundNumber: 5 and 3 give "You have 2 deals left in this
         * challenge", and equal values give the finished text. From round 1 on it adds team 0's
         * final score minus team 1's, so 120 and 90 give "(120 - 90) = 30". Team 0 is treated as
         * the player's team here whatever cp is.
         */
        protected void challengeText(JSONObject scoreSummary, SpannableStringBuilder sb) {
            int numberOfDeals = scoreSummary.optInt("numberOfDeals");
            int roundNumber = scoreSummary.optInt("roundNumber");

            int dealsLeft = numberOfDeals - roundNumber;

            String initialText;
            if (dealsLeft == 0) {
                initialText = "You have finished this challenge";
            } else {
                initialText = "You have " + dealsLeft + " deals left in this challenge";
            }

            String scoreText = "";
            if (roundNumber > 0) {
                JSONArray teamScores = scoreSummary.optJSONArray("teamScores");
                JSONObject northSouthTeamScore = teamScores.optJSONObject(0);
                JSONObject eastWestTeamScore = teamScores.optJSONObject(1);
                int northSouthScore = northSouthTeamScore.optInt("finalScore");
                int eastWestScore = eastWestTeamScore.optInt("finalScore");
                scoreText = "Your challenge score is your team's score minus robot team's score (" + northSouthScore + " - " + eastWestScore + ") = " + (northSouthScore - eastWestScore);
            }

            // In round 0 scoreText is empty, so the message ends with ". ".
            sb.append(initialText).append(". ").append(scoreText);
        }

        /**
         * Overrides whatever setScoreSummary chose; the constructor calls it afterwards when play
         * is true.
         */
        public void showOnlyPlayButton() {
            nextDealBtn.setVisibility(GONE);
            nextGameBtn.setVisibility(GONE);
            mainMenuBtn.setVisibility(GONE);
            okBtn.setVisibility(GONE);
            playBtn.setVisibility(VISIBLE);
        }

        /**
         * Adding order sets drawing order. The panel, header and two background images come first,
         * so the cells added later draw on top of them.
         */
        private void initViews(Context context) {
            bottomPlayerPanel = ViewHelper.createImageView(context, R.drawable.bottom_panel);
            addView(bottomPlayerPanel);

            header = new TextView(context);
            header.setTextAppearance(context, R.style.Instruction);
            addView(header);

            scoreBackground = new ImageView(context);
            scoreBackground.setImageResource(R.drawable.rating_body_background);
            addView(scoreBackground);

            totalsBackground = new ImageView(context);
            totalsBackground.setImageResource(R.drawable.rating_body_background);
            addView(totalsBackground);

            // In Partnership mode each side takes its team's colour; in any other mode each seat
            // has its own colour.
            int bgColor = R.color.red_cell_background;
            for (Side side : Side.values()) {
                if (partnershipType == RobotData.PartnershipType.Partnership) {
                    if (side.getTeam() == Team.Red) {
                        bgColor = R.color.red_cell_background;
                    } else {
                        bgColor = R.color.green_cell_background;
                    }
                } else {
                    switch (side) {
                        case West:
                            bgColor = R.color.west_color;
                            break;
                        case East:
                            bgColor = R.color.east_color;
                            break;
                        case North:
                            bgColor = R.color.north_color;
                            break;
                        case South:
                            bgColor = R.color.south_color;
                            break;
                    }
                }
                // Every map gets a cell for every side, even those indexViews never places.
                // Unplaced cells are never added as children, so text set on them is not shown.
                createTeamCell(context, bgColor, side, scoreMap);
                createTeamCell(context, bgColor, side, bagMap);
                createTeamCell(context, bgColor, side, totalBagsMap);
                createTeamCell(context, bgColor, side, totalScoreMap);
                createTeamCell(context, bgColor, side, sandBagMap);
                createTeamCell(context, bgColor, side, finalScoreMap);
                // The label is the first letter of the side's name, e.g. "N" for North.
                TextView scoreLbl = createHeaderCell(context, bgColor, String.valueOf(side.name().charAt(0)));
                scoreLblMap.put(side, scoreLbl);
                TextView bid = createHeaderCell(context, bgColor, "");
                bidMap.put(side, bid);
                TextView trick = createHeaderCell(context, bgColor, "");
                tricksMap.put(side, trick);
            }

            // Must run after the loop, because it reads the maps filled there.
            indexViews(context);

            // Resource 0 clears the background, so the message shows over the bottom panel image.
            instruction = createHeaderCell(context, 0, "");
            addView(instruction);

            nextDealBtn = new ImageView(context);
            nextDealBtn.setImageResource(R.drawable.next_deal_btn);
            ViewHelper.attach(nextDealBtn);
            addView(nextDealBtn);

            nextGameBtn = new ImageView(context);
            nextGameBtn.setImageResource(R.drawable.next_game_btn);
            ViewHelper.attach(nextGameBtn);
            addView(nextGameBtn);

            mainMenuBtn = new ImageView(context);
            mainMenuBtn.setImageResource(R.drawable.main_menu_btn);
            ViewHelper.attach(mainMenuBtn);
            addView(mainMenuBtn);

            playBtn = new ImageView(context);
            playBtn.setImageResource(R.drawable.play_btn);
            ViewHelper.attach(playBtn);
            addView(playBtn);

            okBtn = new ImageView(context);
            okBtn.setImageResource(R.drawable.ok_btn);
            ViewHelper.attach(okBtn);
            addView(okBtn);

            rulesBtn = new ImageView(context);
            rulesBtn.setImageResource(R.drawable.rules_btn);
            ViewHelper.attach(rulesBtn);
            addView(rulesBtn);
            // Only the rules button gets its listener here; the outer constructor wires the
            // others.
            rulesBtn.setOnClickListener(rulesBtnOnClickListener);

            // Converts 40 dp and 49 dp to pixels for the fixed rules-button size; at density 2.0
            // they become 80 and 98 px.
            FORTY_DP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    40, getResources().getDisplayMetrics());

            FORTY_NINE_DP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    49, getResources().getDisplayMetrics());

            // The order here is the left-to-right order in which onLayout places the buttons.
            buttons = Arrays.asList(nextDealBtn, nextGameBtn, mainMenuBtn, playBtn, okBtn);
        }

        /**
         * Copies the map views into the two grids by position, then adds the grid cells as
         * children. In Partnership mode SCORE and BAGS exist only on the North and East rows. Each
         * of those later spans two rows, covering North with South and East with West.
         */
        private void indexViews(Context context) {
            int headerBg = R.color.header_cell_background;

            scoreCells[0][0] = createHeaderCell(context, headerBg, "");
            scoreCells[1][0] = createHeaderCell(context, headerBg, "BID");
            scoreCells[2][0] = createHeaderCell(context, headerBg, "TRICKS");
            scoreCells[3][0] = createHeaderCell(context, headerBg, "SCORE");
            scoreCells[4][0] = createHeaderCell(context, headerBg, "BAGS");

            scoreCells[0][1] = scoreLblMap.get(Side.North);
            scoreCells[1][1] = bidMap.get(Side.North);
            scoreCells[2][1] = tricksMap.get(Side.North);

            scoreCells[0][2] = scoreLblMap.get(Side.South);
            scoreCells[1][2] = bidMap.get(Side.South);
            scoreCells[2][2] = tricksMap.get(Side.South);

            scoreCells[0][3] = scoreLblMap.get(Side.East);
            scoreCells[1][3] = bidMap.get(Side.East);
            scoreCells[2][3] = tricksMap.get(Side.East);

            scoreCells[0][4] = scoreLblMap.get(Side.West);
            scoreCells[1][4] = bidMap.get(Side.West);
            scoreCells[2][4] = tricksMap.get(Side.West);

            if (partnershipType == RobotData.PartnershipType.Partnership) {
                scoreCells[3][1] = scoreMap.get(Side.North);
                scoreCells[4][1] = bagMap.get(Side.North);

                scoreCells[3][3] = scoreMap.get(Side.East);
                scoreCells[4][3] = bagMap.get(Side.East);
            } else {
                scoreCells[3][1] = scoreMap.get(Side.North);
                scoreCells[4][1] = bagMap.get(Side.North);

                scoreCells[3][2] = scoreMap.get(Side.South);
                scoreCells[4][2] = bagMap.get(Side.South);

                scoreCells[3][3] = scoreMap.get(Side.East);
                scoreCells[4][3] = bagMap.get(Side.East);

                scoreCells[3][4] = scoreMap.get(Side.West);
                scoreCells[4][4] = bagMap.get(Side.West);
            }

            // Totals labels are left-aligned; the leading space keeps the text off the cell edge.
            int gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            totalCells[0][0] = createHeaderCell(context, headerBg, " TOTAL SCORE", gravity);
            totalCells[0][1] = createHeaderCell(context, headerBg, " TOTAL BAG(S)", gravity);
            totalCells[0][2] = createHeaderCell(context, headerBg, " SANDBAG PUNISHMENT(S)", gravity);
            totalCells[0][3] = createHeaderCell(context, headerBg, " FINAL SCORE", gravity);

            // Partnership totals use columns 3 and 4 so they sit under the SCORE and BAGS columns;
            // columns 1 and 2 stay null and take no space.
            if (partnershipType == RobotData.PartnershipType.Partnership) {
                totalCells[3][0] = totalScoreMap.get(Side.North);
                totalCells[3][1] = totalBagsMap.get(Side.North);
                totalCells[3][2] = sandBagMap.get(Side.North);
                totalCells[3][3] = finalScoreMap.get(Side.North);

                totalCells[4][0] = totalScoreMap.get(Side.East);
                totalCells[4][1] = totalBagsMap.get(Side.East);
                totalCells[4][2] = sandBagMap.get(Side.East);
                totalCells[4][3] = finalScoreMap.get(Side.East);
            } else {
                totalCells[1][0] = totalScoreMap.get(Side.North);
                totalCells[1][1] = totalBagsMap.get(Side.North);
                totalCells[1][2] = sandBagMap.get(Side.North);
                totalCells[1][3] = finalScoreMap.get(Side.North);

                totalCells[2][0] = totalScoreMap.get(Side.South);
                totalCells[2][1] = totalBagsMap.get(Side.South);
                totalCells[2][2] = sandBagMap.get(Side.South);
                totalCells[2][3] = finalScoreMap.get(Side.South);

                totalCells[3][0] = totalScoreMap.get(Side.East);
                totalCells[3][1] = totalBagsMap.get(Side.East);
                totalCells[3][2] = sandBagMap.get(Side.East);
                totalCells[3][3] = finalScoreMap.get(Side.East);

                totalCells[4][0] = totalScoreMap.get(Side.West);
                totalCells[4][1] = totalBagsMap.get(Side.West);
                totalCells[4][2] = sandBagMap.get(Side.West);
                totalCells[4][3] = finalScoreMap.get(Side.West);
            }

            // Grids are added column by column, after the views already added in initViews.
            addCells(scoreCells);
            addCells(totalCells);
        }

        private void addCells(View[][] table) {
            for (int x = 0; x < table.length; x++) {
                for (int y = 0; y < table[x].length; y++) {
                    View view = table[x][y];
                    if (view != null)
                        addView(view);
                }
            }
        }

        /**
         * Creates a cell only if the map has none for this side, so an existing view is never
         * replaced.
         */
        private void createTeamCell(Context context, int bgColor, Side side, Map<Side, TextView> viewMap) {
            TextView textView;
            textView = viewMap.get(side);
            if (textView == null) {
                textView = createHeaderCell(context, bgColor, "");
                viewMap.put(side, textView);
            }
        }

        /**
         * Centre-aligned shortcut for the cell factory.
         */
        private TextView createHeaderCell(Context context, int headerBg, String cellText) {
            return createHeaderCell(context, headerBg, cellText, Gravity.CENTER);
        }

        /**
         * Every cell, header or value, shares the Instruction text style; headerBg is the resource
         * id used as its background.
         */
        private TextView createHeaderCell(Context context, int headerBg, String cellText, int gravity) {
            TextView textView;
            textView = new TextView(context);
            textView.setGravity(gravity);
            textView.setTextAppearance(context, R.style.Instruction);
            textView.setBackgroundResource(headerBg);
            textView.setText(cellText);
            return textView;
        }

        /**
         * Children added without params fill the parent by default; their real sizes come from
         * onMeasure.
         */
        @Override
        protected LayoutParams generateDefaultLayoutParams() {
            return new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
        }

        /**
         * Uses only the size part of both specs, ignoring the mode, so the view always takes sw by
         * sh.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int sw = getSize(widthMeasureSpec);
            int sh = getSize(heightMeasureSpec);

            int bottomPlayerPanelW = sw;
            // The bottom panel takes 35% of the height, e.g. 210 px of 600.
            int bottomPlayerPanelH = (int) (sh * 0.35);
            bottomPlayerPanel.measure(makeMeasureSpec(bottomPlayerPanelW, AT_MOST), makeMeasureSpec(bottomPlayerPanelH, EXACTLY));

            // Worked numbers for a 1000 x 600 view: gapAtEdges 20, w 960 and gapBetweenBoxes 4.
            int gapAtEdges = (int) (sw * GAP_RATIO);

            int w = sw - gapAtEdges * 2;

            int gapBetweenBoxes = (int) (w * CELL_GAP_RATIO);

            // The header height is a fixed 50 px, not scaled by density; onLayout reads back the
            // measured height.
            int headerH = 50;
            int wMs = makeMeasureSpec(w, EXACTLY);
            header.measure(wMs, makeMeasureSpec(headerH, AT_MOST));

            // What remains after the panel, the header and three edge gaps is split 55/45 between
            // the score and totals boxes: 600 - 210 - 50 - 60 = 280 gives 154 and 126.
            int scoreBackgroundH = (int) ((sh - bottomPlayerPanelH - headerH - gapAtEdges * 3) * 0.55);
            scoreBackground.measure(wMs, makeMeasureSpec(scoreBackgroundH, EXACTLY));

            int totalsBackgroundH = (int) ((sh - bottomPlayerPanelH - headerH - gapAtEdges * 3) * 0.45);
            totalsBackground.measure(wMs, makeMeasureSpec(totalsBackgroundH, EXACTLY));

            // Inside the score box, two edge gaps and four inner gaps leave room for five columns
            // and five rows. 904 x 98 gives cells of 180 x 19 after truncation.
            int remainingHeight = scoreBackgroundH - gapAtEdges * 2 - gapBetweenBoxes * 4;
            int remainingWidth = w - gapAtEdges * 2 - gapBetweenBoxes * 4;

            int cellW = (int) (remainingWidth * 0.2);
            int cellH = (int) (remainingHeight * 0.2);

            int cellWMs = makeMeasureSpec(cellW, EXACTLY);
            int cellHMs = makeMeasureSpec(cellH, EXACTLY);
            // Height of a double-row partnership cell: two cells plus the gap between them, 19 * 2
            // + 4 = 42.
            int cellSBHMs = makeMeasureSpec(cellH * 2 + gapBetweenBoxes, EXACTLY);
            for (int x = 0; x < scoreCells.length; x++) {
                for (int y = 0; y < scoreCells[x].length; y++) {
                    View view = scoreCells[x][y];
                    if (view != null) {
                        // Columns 3 and 4 (SCORE, BAGS) on rows 1 and 3 are the merged partnership
                        // cells; the same test in onLayout stretches them.
                        if (x > 2 && (y == 1 || y == 3) && partnershipType == RobotData.PartnershipType.Partnership) {
                            view.measure(cellWMs, cellSBHMs);
                        } else {
                            view.measure(cellWMs, cellHMs);
                        }
                    }
                }
            }

            // In Partnership mode the labels span three cell columns plus two gaps, 3 * 180 + 8 =
            // 548, so the value columns line up under SCORE and BAGS.
            int totalLblWMs = makeMeasureSpec(cellW * 3 + gapBetweenBoxes * 2, EXACTLY);

            // Solo mode needs four value columns, so the labels get only the width their text
            // needs. They are first measured up to 548 px, then all remeasured at the widest width
            // plus one gap.
            if (partnershipType == RobotData.PartnershipType.Solo) {
                totalLblWMs = makeMeasureSpec(cellW * 3 + gapBetweenBoxes * 2, AT_MOST);
                int maxW = 0;
                for (int y = 0; y < totalCells[0].length; y++) {
                    View view = totalCells[0][y];
                    view.measure(totalLblWMs, cellHMs);
                    maxW = Math.max(maxW, view.getMeasuredWidth() + gapBetweenBoxes);
                }
                totalLblWMs = makeMeasureSpec(maxW, EXACTLY);
                for (int y = 0; y < totalCells[0].length; y++) {
                    View view = totalCells[0][y];
                    view.measure(totalLblWMs, cellHMs);
                }
                // The remaining width is shared by the four value columns: with maxW 400, (904 -
                // 400) / 4 = 126 px each.
                cellW = (remainingWidth - maxW) / (totalCells.length - 1);
                cellWMs = makeMeasureSpec(cellW, EXACTLY);
            } else {
                for (int y = 0; y < totalCells[0].length; y++) {
                    View view = totalCells[0][y];
                    view.measure(totalLblWMs, cellHMs);
                }
            }

            // Column 0 was measured above; null value cells are skipped.
            for (int x = 1; x < totalCells.length; x++) {
                for (int y = 0; y < totalCells[x].length; y++) {
                    View view = totalCells[x][y];
                    if (view != null) {
                        view.measure(cellWMs, cellHMs);
                    }
                }
            }

            int btnCount = 0;
            for (ImageView btn : buttons) {
                if (btn.getVisibility() != GONE) {
                    btnCount++;
                }
            }
            // Buttons aim at 30% of the content width. The smallest height that any visible
            // button's aspect ratio gives at that width wins; 288 px wide with a 3:1 drawable
            // gives 96 px.
            int btnW = (int) (w * 0.3);
            int btnH = sh;
            for (ImageView btn : buttons) {
                if (btn.getVisibility() != GONE) {
                    Drawable btnDrawable = btn.getDrawable();
                    float btnRatio = ((float) btnDrawable.getIntrinsicWidth()) / btnDrawable.getIntrinsicHeight();

                    int currentBtnH = (int) (btnW / btnRatio);
                    btnH = Math.min(btnH, currentBtnH);
                }
            }
            // The width is then recomputed from that shared height. Because the loop overwrites
            // btnW each time, the last visible button's ratio sets the width cap.
            for (ImageView btn : buttons) {
                if (btn.getVisibility() != GONE) {
                    Drawable btnDrawable = btn.getDrawable();
                    float btnRatio = ((float) btnDrawable.getIntrinsicWidth()) / btnDrawable.getIntrinsicHeight();

                    btnW = (int) (btnH * btnRatio);
                }
            }
            // AT_MOST lets each ImageView keep its own shape within the shared box.
            int btnWms = makeMeasureSpec(btnW, AT_MOST);
            int btnHms = makeMeasureSpec(btnH, AT_MOST);
            for (ImageView btn : buttons) {
                if (btn.getVisibility() != GONE) {
                    btn.measure(btnWms, btnHms);
                }
            }

            // Fixed pixel size, converted from dp in initViews.
            rulesBtn.measure(makeMeasureSpec(FORTY_DP, EXACTLY),
                    makeMeasureSpec(FORTY_NINE_DP, EXACTLY));

            // The message takes the content width and 65% of the panel height less two gaps:
            // (int)(210 * 0.65) - 40 = 96 px.
            instruction.measure(makeMeasureSpec(w, EXACTLY),
                    makeMeasureSpec((int) (bottomPlayerPanelH * 0.65) - gapAtEdges * 2, EXACTLY));

            setMeasuredDimension(sw, sh);
        }

        /**
         * Places the children from their measured sizes, top to bottom: header, score box with its
         * grid, totals box with its grid, then the buttons, message and rules button over the
         * bottom panel. The gap values are recomputed from the width just as in onMeasure.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int h = b - t;
            int w = r - l;

            // The bottom panel is pinned to the bottom edge at its measured height.
            int bottomPlayerPanelT = b - bottomPlayerPanel.getMeasuredHeight();
            int bottomPlayerPanelB = b;
            bottomPlayerPanel.layout(l, bottomPlayerPanelT, r, bottomPlayerPanelB);

            int gapAtEdges = (int) (w * GAP_RATIO);
            int contentW = w - gapAtEdges * 2;
            int gapBetweenBoxes = (int) (contentW * CELL_GAP_RATIO);

            int currentT = t;
            int currentB = currentT + header.getMeasuredHeight();
            int currentL = l + gapAtEdges;
            int currentR = currentL + header.getMeasuredWidth();
            header.layout(currentL, currentT, currentR, currentB);

            currentT = currentB + gapAtEdges;
            currentB = currentT + scoreBackground.getMeasuredHeight();
            // Centres the box; (w - contentW) / 2 equals gapAtEdges, up to rounding.
            currentL = l + (w - contentW) / 2;
            currentR = r - (w - contentW) / 2;
            scoreBackground.layout(currentL, currentT, currentR, currentB);
            // The cell size is recomputed rather than read from a child. (960 - 40 - 16) / 5 = 180
            // matches the 180 from onMeasure's 20% rule in this example.
            int cellW = (contentW - gapAtEdges * 2 - gapBetweenBoxes * 4) / 5;
            int cellH = (scoreBackground.getMeasuredHeight() - gapAtEdges * 2 - gapBetweenBoxes * 4) / 5;
            currentL += gapAtEdges;
            currentT += gapAtEdges;

            // Column x starts after x cells and x gaps, and row y likewise. Cell [2][3] therefore
            // sits two widths plus two gaps right of the box's inner corner, and three heights
            // plus three gaps below it.
            for (int x = 0; x < scoreCells.length; x++) {
                int cellL = gapBetweenBoxes * x + currentL + cellW * x;
                int cellR = cellL + cellW;
                for (int y = 0; y < scoreCells[x].length; y++) {
                    int cellT = gapBetweenBoxes * y + currentT + cellH * y;
                    int cellB = cellT + cellH;
                    View view = scoreCells[x][y];
                    if (view != null) {
                        if (x > 2 && (y == 1 || y == 3) && partnershipType == RobotData.PartnershipType.Partnership) {
                            // Merged partnership cells reach down over the next row by one more
                            // cell height plus a gap.
                            cellB += cellH + gapBetweenBoxes;
                        }
                        view.layout(cellL, cellT, cellR, cellB);
                    }
                }
            }

            // currentB still holds the score box's bottom, so the totals box starts one edge gap
            // below it.
            currentT = currentB + gapAtEdges;
            currentB = currentT + totalsBackground.getMeasuredHeight();
            currentL = l + (w - contentW) / 2;
            currentR = r - (w - contentW) / 2;
            totalsBackground.layout(currentL, currentT, currentR, currentB);

            currentL += gapAtEdges;
            currentT += gapAtEdges;

            int cellL = currentL;
            // The label column's width comes from the measured label, which differs between
            // Partnership and Solo modes.
            int cellR = cellL + totalCells[0][0].getMeasuredWidth();
            for (int y = 0; y < totalCells[0].length; y++) {
                int cellT = gapBetweenBoxes * y + currentT + cellH * y;
                int cellB = cellT + cellH;
                View view = totalCells[0][y];
                if (view != null) {
                    view.layout(cellL, cellT, cellR, cellB);
                }
            }

            // All value cells are measured with one width spec, so the last non-null one gives the
            // column width; in Solo mode that is the reduced width from onMeasure.
            for (int x = 1; x < totalCells.length; x++) {
                for (int y = 0; y < totalCells[x].length; y++) {
                    if (totalCells[x][y] != null)
                        cellW = totalCells[x][y].getMeasuredWidth();
                }
            }

            // Each non-null column starts one gap after the previous column's right edge.
            // needToCalculate makes that step happen once per column, and all-null columns add
            // nothing, so partnership columns 3 and 4 follow the labels directly.
            for (int x = 1; x < totalCells.length; x++) {
                boolean needToCalculate = true;
                for (int y = 0; y < totalCells[x].length; y++) {
                    int cellT = gapBetweenBoxes * y + currentT + cellH * y;
                    int cellB = cellT + cellH;
                    View view = totalCells[x][y];
                    if (view != null) {
                        if (needToCalculate) {
                            cellL = cellR + gapBetweenBoxes;
                            cellR = cellL + cellW;
                            needToCalculate = false;
                        }
                        view.layout(cellL, cellT, cellR, cellB);
                    }
                }
            }

            // Sums the visible buttons' widths with one gap between each pair and keeps the
            // smallest height; the row is centred from these.
            int totalBtnW = 0;
            int totalBtnH = Integer.MAX_VALUE;
            for (ImageView btn : buttons) {
                if (btn.getVisibility() != GONE) {
                    if (totalBtnW > 0)
                        totalBtnW += gapBetweenBoxes;
                    totalBtnW += btn.getMeasuredWidth();
                    totalBtnH = Math.min(totalBtnH, btn.getMeasuredHeight());
                }
            }

            // The top of the button row sits 35% of the panel height above the panel's bottom.
            currentT = bottomPlayerPanelB - (int) (bottomPlayerPanel.getMeasuredHeight() * 0.35);
            currentB = currentT + totalBtnH;
            // The start point centres the row across w, then shifts it right by gapAtEdges.
            currentL = l + gapAtEdges + (w - totalBtnW) / 2;

            for (ImageView btn : buttons) {
                if (btn.getVisibility() != GONE) {
                    currentR = currentL + btn.getMeasuredWidth();
                    btn.layout(currentL, currentT, currentR, currentB);
                    currentL = currentR + gapBetweenBoxes;
                }
            }

            // The message sits directly above the button row, its bottom at the row's top.
            currentT -= instruction.getMeasuredHeight();
            currentB = currentT + instruction.getMeasuredHeight();
            currentL = l + gapAtEdges + (w - instruction.getMeasuredWidth()) / 2;
            currentR = currentL + instruction.getMeasuredWidth();
            instruction.layout(currentL, currentT, currentR, currentB);

            // The rules button sits in the panel's top-right corner, one edge gap in from the
            // right and one down from the panel top.
            int rulesBtnL = r - rulesBtn.getMeasuredWidth() - gapAtEdges;
            int rulesBtnR = rulesBtnL + rulesBtn.getMeasuredWidth();
            int rulesBtnT = bottomPlayerPanelT + gapAtEdges;
            int rulesBtnB = rulesBtnT + rulesBtn.getMeasuredHeight();
            rulesBtn.layout(rulesBtnL, rulesBtnT, rulesBtnR, rulesBtnB);
        }

        public ImageView getPlayBtn() {
            return playBtn;
        }

        public ImageView getMainMenuBtn() {
            return mainMenuBtn;
        }

        public ImageView getNextDealBtn() {
            return nextDealBtn;
        }

        public ImageView getOkBtn() {
            return okBtn;
        }

        public ImageView getNextGameBtn() {
            return nextGameBtn;
        }

        /**
         * Shows the rules as a list in a dialog when there is at least one. Choosing an item does
         * nothing; Cancel closes the list.
         */
        private View.OnClickListener rulesBtnOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rules != null && rules.length() > 0) {
                    final AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
                    String[] ruleTexts = new String[rules.length()];
                    for (int i = 0; i < rules.length(); i++) {
                        ruleTexts[i] = rules.optString(i);
                    }
                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                            activity,
                            R.layout.singlechoice,
                            ruleTexts);

                    builderSingle.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    builderSingle.setAdapter(arrayAdapter,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builderSingle.show();
                }
            }
        };
    }

    /**
     * The order matters: partnershipType and challengeId are set before ScoreDetailsView is built
     * and filled, because initViews reads partnershipType and setScoreSummary reads challengeId. A
     * null summary skips filling, leaving every button at its default visibility unless play is
     * set.
     */
    public SRScoreDetailsPopup(SRActivity activity, JSONObject scoreSummary, int cp, boolean play,
                               RobotData.PartnershipType partnershipType, JSONArray rules) {
        super(activity, R.style.GameDialogTheme);
        this.activity = activity;
        this.partnershipType = partnershipType;
        // A missing key gives null, which marks a non-challenge game.
        this.challengeId = scoreSummary != null && scoreSummary.has("challengeId") ? scoreSummary.optString("challengeId") : null;
        ScoreDetailsView scoreDetailsPopup = new SRScoreDetailsPopup.ScoreDetailsView(activity);

        if (scoreSummary != null) {
            scoreDetailsPopup.setScoreSummary(scoreSummary, cp, rules);
        }

        // Runs after setScoreSummary, so it overrides the buttons chosen there.
        if (play) {
            scoreDetailsPopup.showOnlyPlayButton();
        }

        scoreDetailsPopup.getMainMenuBtn().setOnClickListener(mainMenuBtnOnClickListener);
        // OK reuses the main-menu listener, so in a finished challenge it also leaves the table.
        scoreDetailsPopup.getOkBtn().setOnClickListener(mainMenuBtnOnClickListener);
        scoreDetailsPopup.getPlayBtn().setOnClickListener(playBtnOnClickListener);
        scoreDetailsPopup.getNextGameBtn().setOnClickListener(nextGameBtnOnClickListener);
        scoreDetailsPopup.getPlayBtn().setOnClickListener(playBtnOnClickListener);
        scoreDetailsPopup.getNextDealBtn().setOnClickListener(nextDealBtnOnClickListener);

        setContentView(scoreDetailsPopup);
    }

    /**
     * Prompts only if addFeedback has loaded data and that data allows asking; otherwise it goes
     * straight to moveOn. Yes leads to feedbackYes and No saves feedback as given. The prompts
     * that follow do not call moveOn themselves.
     */
    public void showAskFeedback() {
        if (feedbackData != null && feedbackData.canAskForFeedback()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Feedback");
            builder.setMessage("Would you like to give us some quick Feedback?");
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    feedbackNo();
                }
            });
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    feedbackYes();
                }
            });
            builder.create().show();
        } else {
            moveOn();
        }
    }

    /**
     * Declining is saved the same way as giving feedback.
     */
    public void feedbackNo() {
        saveFeedbackDone();
    }

    /**
     * Second step: Yes to enjoying leads to the review prompt, No to the email prompt.
     */
    public void feedbackYes() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Spades Reflex");
        builder.setMessage("Do you enjoy Spades Reflex?");
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                enjoyNo();
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                enjoyYes();
            }
        });
        builder.create().show();
    }

    /**
     * Third step after a positive answer: Yes opens the store page, No saves and thanks.
     */
    public void enjoyYes() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Review");
        builder.setMessage("Would you like to write us a review? Good reviews helps the sales and motivates us to add more features.");
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                reviewNo();
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                reviewYes();
            }
        });
        builder.create().show();
    }

    /**
     * Saves before showing the thank-you dialog; each branch of the chain sets the saved flag.
     */
    public void reviewNo() {
        saveFeedbackDone();
        feedbackThanks();
    }

    /**
     * Saves first, then opens the app's store page through a market URI built from the package
     * name. If no app handles it, ActivityNotFoundException leads to a second attempt with a web
     * URL for the same package.
     */
    public void reviewYes() {
        saveFeedbackDone();
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen out of the back stack once the user leaves it, and
        // NEW_DOCUMENT with MULTIPLE_TASK opens it as a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }

    /**
     * Opens the composer before saving; a missing email app is absorbed inside
     * displayComposerSheet, so the save still happens.
     */
    public void emailYes() {
        displayComposerSheet();
        saveFeedbackDone();
    }

    public void emailNo() {
        saveFeedbackDone();
    }

    public void enjoyNo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Email");
        builder.setMessage("Can you email us what you do not like about Spades Reflex?\n\n We will add the features you want so that you can enjoy this app.");
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                emailNo();
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                emailYes();
            }
        });
        builder.create().show();
    }

    public void feedbackThanks() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Thank You");
        builder.setMessage("Thank you for sharing your feedback.");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Needs feedbackData to be non-null; every path here starts from showAskFeedback, which opens
     * the prompts only when the data is loaded.
     */
    public void saveFeedbackDone() {
        feedbackData.setFeedbackGiven(true);
        feedbackData.save();
    }

    /**
     * Sends a plain-text ACTION_SEND with a fixed recipient, subject and empty body; if no app can
     * handle it, the exception is swallowed and nothing is shown.
     */
    public void displayComposerSheet() {

        try {

            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Spades Reflex Feedback!");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

            emailIntent.setType("text/plain");
            activity.startActivity(emailIntent);

        } catch (ActivityNotFoundException e) {

        }
    }

    /**
     * Asks for the next game, passing challengeId (null outside challenges), then closes this
     * dialog.
     */
    private void moveOn() {
        activity.getInteraction().nextGame(challengeId);
        dismiss();
    }
}
