/*
 * Builds the Challenges card on the play_box layout. It sets the button image, the header and the
 * description, and the button opens the challenge menu through startWithChallengeMenu. The
 * description gains an in-progress line when the event's "yourTurnCount" is positive.
 */
package com.telreno.spades.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;

import org.json.JSONObject;

public class ChallengeBox extends Box {
    /**
     * Field initializers run after the super constructor returns, so view is already inflated when
     * this lookup happens.
     */
    private final ImageButton playBtn = (ImageButton) view.findViewById(R.id.playBoxButton);
    private final TextView description;
    private final TextView header;

    public ChallengeBox(final SRActivity activity, final JSONObject event) {
        super(activity, R.layout.play_box);
        playBtn.setImageResource(R.drawable.challenge_btn);
        description = (TextView) view.findViewById(R.id.playBoxBody);
        header = (TextView) view.findViewById(R.id.playBoxHeader);
        header.setText("Challenges");
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startWithChallengeMenu();
            }
        });
        String message = "Start a challenge!" + "\n\n"+ "Improve your rating/ranking by comparing scores on a game with same cards dealt.";
        // optLong returns 0 when the key is missing, which skips the extra line. A count of 3 adds
        // "You have 3 challenge(s) in progress".
        final long challengesInProgress = event.optLong("yourTurnCount");
        if(challengesInProgress > 0){
            message = message + "\n\n" + "You have " +  challengesInProgress + " challenge(s) in progress";
        }
        description.setText(message);
        ViewHelper.attach(playBtn);
    }

}
