/*
 * Full-screen dialog that fills two leaderboard tables from one JSON object: top players from
 * "topPlayers" and nearby players from "aroundUser". The constructor inflates the layout, wires
 * the back button to dismiss, and then fills each table. Each fill keeps the table's first child,
 * removes the rest, and adds one inflated row per array entry before showing the table. A table
 * whose key is absent is left exactly as the layout inflated it.
 */
package com.telreno.spades.view;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telreno.spades.R;
import com.telreno.spades.SRActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderBoardDetailsDialog extends Dialog {
  /**
   * Kept so Glide can tie image loads to this activity.
   */
  private final SRActivity activity;

  public LeaderBoardDetailsDialog(final SRActivity activity,
      JSONObject leaderBoard) {
    super(activity, R.style.FullscreenTheme);
    this.activity = activity;
    setContentView(R.layout.leader_board_details);
    // Setup Back Button
    ImageView backBtn = (ImageView) findViewById(R.id.backButton);
    backBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dismiss();
      }

    });
    setTopPlayersDetails(leaderBoard);
    setAroundYouDetails(leaderBoard);
  }

  private void setTopPlayersDetails(JSONObject leaderBoard) {
    TableLayout leaderBoardTopPlayersTable =
        (TableLayout) findViewById(R.id.leaderBoardTopPlayersTable);
    // The table is only cleared and shown when the key exists.
    if (leaderBoard.has("topPlayers")) {

      JSONArray topPlayers =
          leaderBoard.optJSONArray("topPlayers");

      int childCount = leaderBoardTopPlayersTable.getChildCount();
      // Keeps child 0 and drops every row after it. With 6 children, removeViews(1, 5) leaves only
      // the first.
      if (childCount > 1) {
        leaderBoardTopPlayersTable.removeViews(1, childCount - 1);
      }

      if (topPlayers.length() > 0) {
        for (int i = 0; i < topPlayers.length(); i++) {
          JSONObject topPlayer =
              topPlayers.optJSONObject(i);
          addRow(leaderBoardTopPlayersTable, topPlayer);
        }

      }
      // Shown even when the array is empty, in which case only the first child remains.
      leaderBoardTopPlayersTable.setVisibility(View.VISIBLE);
      leaderBoardTopPlayersTable.requestLayout();
    }
  }

  private void setAroundYouDetails(JSONObject leaderBoard) {
    TableLayout leaderBoardAroudYouTable =
        (TableLayout) findViewById(R.id.leaderBoardAroundYouTable);

    // Same clear-then-fill steps as the top-players table, driven by "aroundUser".
    if (leaderBoard.has("aroundUser")) {
      JSONArray aroundUsers =
          leaderBoard.optJSONArray("aroundUser");

      int childCount = leaderBoardAroudYouTable.getChildCount();
      if (childCount > 1) {
        leaderBoardAroudYouTable.removeViews(1, childCount - 1);
      }

      if (aroundUsers.length() > 0) {
        for (int i = 0; i < aroundUsers.length(); i++) {
          JSONObject aroundUser =
              aroundUsers.optJSONObject(i);
          addRow(leaderBoardAroudYouTable, aroundUser);
        }

      }
      leaderBoardAroudYouTable.setVisibility(View.VISIBLE);
      leaderBoardAroudYouTable.requestLayout();
    }
  }

  /**
   * @param tableLayout Table the row is added to
   * @param user Object containing info for row
   */
  private void addRow(TableLayout tableLayout, JSONObject user) {
    TableRow row;
    TextView nameCell, pointsCell, rankCell;
    ImageView profileCell;

    // Inflated without a parent, so TableLayout.addView supplies the row's layout params.
    row = (TableRow) getLayoutInflater().inflate(R.layout.leader_board_row, null);

    nameCell = (TextView) row.findViewById(R.id.leaderBoardNameCell);
    // Each field is optional; a missing key leaves that cell with the layout's default content.
    if (user.has("name")) {
      String name = user.optString("name");
      nameCell.setText(name);
    }

    profileCell = (ImageView) row.findViewById(R.id.leaderBoardProfileCell);
    if (user.has("profileImageUrl")) {
      String url = user.optString("profileImageUrl");
      // Loads asynchronously and center-cropped, showing red_profile_icon until the image arrives
      // and then cross-fading it in.
      Glide.with(activity)
      .load(url)
      .centerCrop()
      .placeholder(R.drawable.red_profile_icon)
      .crossFade()
      .into(profileCell);
    }

    pointsCell = (TextView) row.findViewById(R.id.leaderBoardPointsCell);
    if (user.has("points")) {
      // optString also turns a numeric value into text.
      String point = user.optString("points");
      pointsCell.setText(point);
    }

    rankCell = (TextView) row.findViewById(R.id.leaderBoardRankCell);
    rankCell.setSingleLine(true);
    if (user.has("rank")) {
      String rank = user.optString("rank");
      rankCell.setText(rank);
    }

    // Add the row to the table
    tableLayout.addView(row);
  }

}
