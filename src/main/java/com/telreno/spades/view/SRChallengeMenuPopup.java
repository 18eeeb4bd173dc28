/*
 * Builds the full-screen challenge menu from a JSON event. The constructor reads an optional FAQ
 * link and wires the back, FAQ and create buttons. It then appends one summary table for each
 * non-empty turn list, in the fixed order your turn, their turn, finished. Each table inflates its
 * own layout, fills a list from its JSON array through an adapter, and hands a tapped row's object
 * to the activity. Every listener reaches the game through the shared activity field.
 */
package com.telreno.spades.view;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class SRChallengeMenuPopup extends Dialog {
	
	private final SRActivity activity;
	/**
	 * Default link, kept when the event has no "challengeFaqUrl" key.
	 */
	private String faqUrl = "http://games.example/?page_id=182";

	private final ViewGroup challengeMenuContainer;

	private final ImageButton faqBtn;
	private final ImageButton createBtn;

	public SRChallengeMenuPopup(SRActivity activity, JSONObject event) {
		super(activity, R.style.FullscreenTheme);
		this.activity = activity;

		if (event.has("challengeFaqUrl")) {
			faqUrl = event.optString("challengeFaqUrl");
		}

		// The content view has to be set before the findViewById calls below, or they would find
		// nothing.
		setContentView(R.layout.challenge_menu);

		challengeMenuContainer = (ViewGroup) findViewById(R.id.challenge_menu_container);

		TextView navigationBarTxt = (TextView) findViewById(R.id.navigationBarTxt);
		navigationBarTxt.setText("Challenge");

		ImageButton navigationBackBtn = (ImageButton) findViewById(R.id.navigationBackBtn);
		ViewHelper.attach(navigationBackBtn);
		navigationBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				// Going back both closes this dialog and asks the activity to rejoin the server.
				activity.sendJoinServer();
			}
		});

		faqBtn = (ImageButton) findViewById(R.id.faqBtn);
		createBtn = (ImageButton) findViewById(R.id.createBtn);

		ViewHelper.attach(faqBtn);
		ViewHelper.attach(createBtn);

		// Both listeners are field initializers, which run before the constructor body, so they
		// are already assigned here.
		faqBtn.setOnClickListener(faqBtnListener);
		createBtn.setOnClickListener(createBtnListener);

		// Add a summary table for each non-empty challenge list in the event
		final JSONArray yourTurns = event.optJSONArray("yourTurns");
		final JSONArray theirTurns = event.optJSONArray("theirTurns");
		final JSONArray finishedChallenges = event.optJSONArray("finishedChallenges");

		// optJSONArray gives null for a missing key or a non-array value, so a null list and an
		// empty list both skip the table.
		if (yourTurns != null && yourTurns.length() > 0) {
			addChallengeSummaryTable("Your Turn",
					"Opponents score will be visible once you finish your deals.",
					yourTurns);
		}

		if (theirTurns != null && theirTurns.length() > 0) {
			addChallengeSummaryTable("Their Turn",
					"Your score is not visible to your opponent until they finish.",
					theirTurns);
		}

		if (finishedChallenges != null && finishedChallenges.length() > 0) {
			addChallengeSummaryTable("Finished Challenges",
					"Here are your recently finished challenges.",
					finishedChallenges);
		}
	}

	private void addChallengeSummaryTable(String header,
			String title,
			final JSONArray turns) {

		// Inflating with a null root drops the layout's own root parameters, so explicit params
		// are built below.
		final ViewGroup challengeSummaryTable = (ViewGroup)
				activity.getLayoutInflater().inflate(R.layout.challenge_summary_table, null);

		TextView challengeSummaryTableBoxHeader = (TextView) challengeSummaryTable.findViewById(R.id.challengeSummaryTableBoxHeader);
		challengeSummaryTableBoxHeader.setText(header);

		TextView challengeSummaryTableTitle = (TextView) challengeSummaryTable.findViewById(R.id.challengeSummaryTableTitle);
		challengeSummaryTableTitle.setText(title);

		final ListView challengeSummaryTableList = (ListView) challengeSummaryTable.findViewById(R.id.challengeSummaryTableList);
		challengeSummaryTableList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    // Disallow the touch request for parent scroll on touch of child view
			    v.getParent().requestDisallowInterceptTouchEvent(true);
			    // Returning false leaves the touch unconsumed, so the list still scrolls and
			    // reports item clicks itself.
			    return false;
			}
		});
		challengeSummaryTableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The same array backs the adapter, so row position n maps to turns[n].
				// optJSONObject yields null if that entry is not an object.
				JSONObject turn = turns.optJSONObject(position);
				activity.openChallengeSummary(turn);
			}
		});

		ChallengeSummaryListAdapter challengeSummaryListAdapter =
				new ChallengeSummaryListAdapter(activity, turns);
		challengeSummaryTableList.setAdapter(challengeSummaryListAdapter);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
		// The 20 dp margin is converted to pixels, and the int cast truncates any fraction.
		int margin = (int) ViewHelper.convertDpToPixel(activity, 20);
		params.setMargins(margin,margin,margin,margin);

		challengeMenuContainer.addView(challengeSummaryTable, params);

		// The list is sized only after it has its adapter and is attached to the container.
		ViewHelper.setListViewHeightBasedOnChildren(challengeSummaryTableList, 4);
	}

	private View.OnClickListener faqBtnListener = new View.OnClickListener(){
		public void onClick(View v) {
			// The link opens through a generic view intent, so any app that handles it may show
			// it.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(faqUrl));
			activity.startActivity(browserIntent);
		}         
	};

	private View.OnClickListener createBtnListener = new View.OnClickListener(){
		public void onClick(View v) {
			// Creation is left to the activity, and this dialog is not dismissed here.
			activity.createChallenge();
		}         
	};
}
