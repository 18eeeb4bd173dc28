/*
 * Adapter that shows a JSONArray of challenges as list rows. Each row shows the opponent's name,
 * the two scores, and the opponent's profile photo loaded by Glide. Rows are recycled through
 * convertView, so every field is set again each time getView runs. getItem returns the raw JSON
 * entry, and the item id is simply the position.
 */
package com.telreno.spades.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telreno.spades.R;
import com.telreno.spades.SRActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChallengeSummaryListAdapter extends BaseAdapter {

    private final SRActivity activity;
    private final JSONArray challenges;
    private final LayoutInflater inflater;

    public ChallengeSummaryListAdapter(SRActivity activity, JSONArray challenges) {
        this.activity = activity;
        this.challenges = challenges;
        this.inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return challenges.length();
    }

    @Override
    public Object getItem(int position) {
        return challenges.opt(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions are the only ids, so ids are not stable if the array changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewGroup view;
        if (convertView == null) {
            // The null root means the row's own layout params are ignored until the ListView
            // attaches the row.
            view = (ViewGroup) inflater.inflate(R.layout.challenge_summary_table_row, null);
        } else {
            // A recycled row still shows its old texts and image until they are overwritten below.
            view = (ViewGroup) convertView;
        }
        final ImageView imageView = (ImageView) view.findViewById(R.id.opponentPhoto);
        final JSONObject entry = (JSONObject)challenges.opt(position);
        // Each entry is read as holding an "opponent" object and a "you" object, and each of those
        // has a "score".
        final JSONObject opponent = entry.optJSONObject("opponent");
        final JSONObject you = entry.optJSONObject("you");

        final String name = opponent.optString("name");
        final long opponentScore = opponent.optLong("score");
        final long yourScore = you.optLong("score");
        // Your score comes first. For example, you 120 and opponent 95 give "120 Vs 95".
        final String vsStr = yourScore + " Vs " + opponentScore;
        final String url = entry.optString("profileUrl");
        final String timeSinceLastMove = you.optString("timeSinceLastMove");

        TextView textView = (TextView) view.findViewById(R.id.opponentName);
        textView.setText(name);
        textView = (TextView) view.findViewById(R.id.youVsOpponentPoints);
        textView.setText(vsStr);

        if (url != null) {
            //GET the image
            Glide.with(activity).load(url).centerCrop().placeholder(R.drawable.red_profile_icon).crossFade().into(imageView);
        }
        return view;
    }
}
