/*
 * Fills a full-screen ratings dialog from one JSON object in three independent passes: rating and
 * rank, a statistics table, and a recent-games table. Each pass reads its own keys, shows its
 * section when data is present and hides it otherwise, and rebuilds its table rows from a JSON
 * array. setRatingsDetails is public, so the same dialog can be refilled after construction.
 * Tables are cleared before rows are added, which keeps a refill from stacking rows.
 */
package com.telreno.spades.view;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class SRRatingsPopup extends Dialog {
	
	private final SRActivity activity;
	
	/**
	 * Kept as a field because setStats changes this header to STATISTICS when stats exist.
	 */
	private TextView ratingHeaderText;
	
    public SRRatingsPopup(SRActivity activity, JSONObject data){
        super(activity, R.style.FullscreenTheme);
        this.activity = activity;
        
        setContentView(R.layout.rating);

        ImageView backBtn = (ImageView)findViewById(R.id.backButton);
        backBtn.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) {
                	dismiss();
                }
            }
        );

        // Must be looked up before setRatingsDetails runs, since setStats writes to it.
        ratingHeaderText = (TextView) findViewById(R.id.ratingHeaderText);
        
        setRatingsDetails(data);
    }    

    /**
     * Each call redraws all three sections from the given object. A missing key hides its section
     * instead of keeping the old content, with one exception: the points, rank and totalPlayers
     * texts are only written when their keys are present.
     */
    public void setRatingsDetails(JSONObject data){
        setRatingsAndRank(data);
        setStats(data);
        setRecentGames(data);
    }

    private void setRecentGames(JSONObject data) {
        TextView ratingsRecentGamesLbl = (TextView) findViewById(R.id.ratingsRecentGamesLbl);

        TableLayout ratingsRecentGames = (TableLayout) findViewById(R.id.ratingsRecentGames);
        JSONArray recentGames;
        boolean hasRecentGames = false;

        if(data.has("recentGames")){
            // optJSONArray yields null when the value is not an array, and the next check treats
            // that like a missing key.
            recentGames = data.optJSONArray("recentGames");
            
            if(recentGames!=null && recentGames.length()>0){
        		hasRecentGames = true;

        		// Keep the first row (table header), drop the previous entries
        		int childCount = ratingsRecentGames.getChildCount();
                // Row 0 is the header from the layout. With 3 children, removeViews(1, 2) leaves
                // only that header.
                if(childCount>1) {
                	ratingsRecentGames.removeViews(1, childCount-1);
                }
            	
                for(int i=0; i<recentGames.length(); i++){
                	JSONObject stat = recentGames.optJSONObject(i);
                	    
                	// Reuses the stats row layout, putting the game date in the name cell and the
                	// points in the value cell.
                	TableRow row = (TableRow)getLayoutInflater().inflate(R.layout.rating_stats_row, null);
                	
                	TextView nameCell = (TextView) row.findViewById(R.id.statName);
                	String name = stat.optString("gameDate");
                	nameCell.setText(name);
                	
                	TextView valueCell = (TextView) row.findViewById(R.id.statValue);
                	String value = stat.optString("points");
                	valueCell.setText(value);
                	
                	ratingsRecentGames.addView(row);
                }
            }
        }

        // The label and the table are shown or hidden together, so an absent or empty array hides
        // the whole section.
        if(hasRecentGames){
            ratingsRecentGames.setVisibility(View.VISIBLE);
            ratingsRecentGamesLbl.setVisibility(View.VISIBLE);
        }
        else{
        	ratingsRecentGames.setVisibility(View.GONE);
        	ratingsRecentGamesLbl.setVisibility(View.GONE);
        }
	}

	private void setStats(JSONObject data) {
		TableLayout statsView = (TableLayout) findViewById(R.id.ratingsStats);
		
    	JSONArray stats;
    	boolean hasStats = false;
    	
        if(data.has("stats")){
        	stats = data.optJSONArray("stats");
            
            if(stats!=null && stats.length()>0){
            	hasStats = true;
            	// This table has no header row to keep, unlike the recent-games table, so every
            	// child is removed.
            	statsView.removeAllViews();
                for(int i=0; i<stats.length(); i++){
                	JSONObject stat = stats.optJSONObject(i);
                	
                	TableRow row = (TableRow)getLayoutInflater().inflate(R.layout.rating_stats_row, null);
                	
                	TextView nameCell = (TextView) row.findViewById(R.id.statName);
                	String name = stat.optString("name");
                	nameCell.setText(name);
                	
                	TextView valueCell = (TextView) row.findViewById(R.id.statValue);
                	String value = stat.optString("value");
                	valueCell.setText(value);
                	
                	statsView.addView(row);
                }
            }
        }
        
        if(hasStats){
        	// Only this path sets the header text. With no stats, the header keeps whatever text
        	// the layout gives it.
        	ratingHeaderText.setText("STATISTICS");
        	statsView.setVisibility(View.VISIBLE);
        }
        else{
    		statsView.setVisibility(View.GONE);
        }
	}

	private void setRatingsAndRank(JSONObject data) {
	        
        if(data.has("rating")){
        	findViewById(R.id.ratingDetails).setVisibility(View.VISIBLE);
        	String rating = data.optString("rating");
            TextView ratingsBoxRatingIcon = (TextView)findViewById(R.id.ratingsRatingIcon);
            ratingsBoxRatingIcon.setText(rating);
            
            // Any rating other than Advanced or Intermediate, including an empty string, gets the
            // beginner icon above the text.
            if("Advanced".equals(rating)){
        		ratingsBoxRatingIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.advanced, 0, 0);
            }            	
            else if("Intermediate".equals(rating)){
        		ratingsBoxRatingIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.intermediate, 0, 0);
            }                        	
            else{
            	ratingsBoxRatingIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beginner, 0, 0);                
            }
        	
            // Points, rank and totalPlayers are only read when a rating exists, and each text
            // keeps its previous content if its key is missing.
            if(data.has("points")){
            	TextView ratingsBoxPoints = (TextView)findViewById(R.id.ratingsPoints);
            	ratingsBoxPoints.setText(data.optString("points"));        	
            }            	

            if(data.has("rank")){
            	TextView ratingsBoxRank = (TextView)findViewById(R.id.ratingsRank);
            	ratingsBoxRank.setText(data.optString("rank"));
            }

            if(data.has("totalPlayers")){
            	TextView totalPlayers = (TextView)findViewById(R.id.totalPlayers);
            	totalPlayers.setText(data.optString("totalPlayers"));
            }
        } 
        else{
	        // Without a rating, the whole block is hidden, including the points and rank.
	        findViewById(R.id.ratingDetails).setVisibility(View.GONE);
        }		
	}
}
