/*
 * Fills a full-screen dialog with two name/value tables, one from the stats array and one from
 * soloStats, built by the same steps. Each table is hidden together with its separate header view
 * when its key is absent, holds no array, or holds an empty one. Otherwise the table's layout rows
 * are replaced by one row per entry. The back button only dismisses.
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

public class SRStatsPopup extends Dialog {

	private final SRActivity activity;
	
    /**
     * The statistics are drawn once here, and nothing refills them later.
     */
    public SRStatsPopup(SRActivity activity, JSONObject data){
        super(activity, R.style.FullscreenTheme);
        this.activity = activity;
        
        setContentView(R.layout.stats);
        
        ImageView backBtn = (ImageView)findViewById(R.id.backButton);
        backBtn.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) {
                	dismiss();
                }
            }
        );
        
        setStats(data);
    }        

	private void setStats(JSONObject data) {
		TableLayout statsTable = (TableLayout) findViewById(R.id.statsTable);
		TableLayout soloStatsTable = (TableLayout) findViewById(R.id.soloStatsTable);
		
		// The headers live outside the tables, so removeAllViews on a table keeps them, and hiding
		// has to be done for both views.
		View statsTableHeader = findViewById(R.id.statsTableHeader);
		View soloStatsTableHeader = findViewById(R.id.soloStatsTableHeader);
		
    	JSONArray stats;
    	
        if(data.has("stats")){
        	// optJSONArray returns null for a non-array value, and the next check handles that
        	// like an empty array.
        	stats = data.optJSONArray("stats");  
            if(stats!=null && stats.length()>0){
        		statsTable.removeAllViews();
                for(int i=0; i<stats.length(); i++){
                	JSONObject stat = stats.optJSONObject(i);
                	// Each entry is read as an object with name and value, shown in the two cells
                	// of the shared row layout.
                	TableRow row = (TableRow)getLayoutInflater().inflate(R.layout.rating_stats_row, null);
                	
                	TextView nameCell = (TextView) row.findViewById(R.id.statName);
                	String name = stat.optString("name");
                	nameCell.setText(name);
                	
                	TextView valueCell = (TextView) row.findViewById(R.id.statValue);
                	String value = stat.optString("value");
                	valueCell.setText(value);
                	
                	statsTable.addView(row);
                }
            }
            else{
                // Hiding the header along with the table leaves no section title over nothing.
                statsTableHeader.setVisibility(View.GONE);
                statsTable.setVisibility(View.GONE);
            }
        }
        else{
            statsTableHeader.setVisibility(View.GONE);
            statsTable.setVisibility(View.GONE);
        }

		
            if(data.has("soloStats")){
            	// The same local is reused for the solo array, since the first table is finished
            	// by this point.
            	stats = data.optJSONArray("soloStats");  
                if(stats!=null && stats.length()>0){
                	// Layout rows are cleared first so that only the solo entries remain.
                	soloStatsTable.removeAllViews();
                    for(int i=0; i<stats.length(); i++){
                    	JSONObject stat = stats.optJSONObject(i);
                    	TableRow row = (TableRow)getLayoutInflater().inflate(R.layout.rating_stats_row, null);
                    	
                    	TextView nameCell = (TextView) row.findViewById(R.id.statName);
                    	String name = stat.optString("name");
                    	nameCell.setText(name);
                    	
                    	TextView valueCell = (TextView) row.findViewById(R.id.statValue);
                    	String value = stat.optString("value");
                    	valueCell.setText(value);
                    	
                    	soloStatsTable.addView(row);
                    }
                }
                else{
                    soloStatsTableHeader.setVisibility(View.GONE);
                    soloStatsTable.setVisibility(View.GONE);
                }
            }
            else{
                soloStatsTableHeader.setVisibility(View.GONE);
                soloStatsTable.setVisibility(View.GONE);
            }
	}
}
