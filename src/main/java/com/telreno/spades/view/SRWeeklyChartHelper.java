/*
 * Builds a weekly chart report into an existing vertical layout from a JSON event, using static
 * methods only. setReport picks the chart object, points the share and like widgets at its
 * shareLikeUrl, writes the description and the navigation title, and then turns every non-empty
 * array in the chart into a titled table. Each table's columns come from the entries' metrics
 * keys. Cells are inflated against their parent row so they get row layout params, and profile
 * images load asynchronously through Glide. New views are appended, so the layout keeps its
 * existing children.
 */
package com.telreno.spades.view;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.ShareButton;
import com.telreno.spades.R;
import com.telreno.spades.util.DateUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SRWeeklyChartHelper {

    // Turns a camelCase key into a capitalized, space-separated title
    private static String toName(String key){
        // "topPlayers" becomes "Top Players" and "weeklyMVP" becomes "Weekly M V P", since every
        // capital gets its own space. An empty key throws at charAt(0).
        StringBuilder newName = new StringBuilder().append(Character.toUpperCase(key.charAt(0)));
        for(int i=1; i<key.length(); i++){
            char ch = key.charAt(i);
            if(Character.isUpperCase(ch)){
                newName.append(" ").append(ch);
            }
            else {
                newName.append(ch);
            }
        }
        return newName.toString();
    }
    
	public static void setReport(Activity activity, TextView navBarTxt, LinearLayout weeklyReport, JSONObject event) {
		// The chart may sit under weeklyChart or be the event itself. The description below still
		// reads from the event.
		JSONObject chart = event;
		
        if(event.has("weeklyChart")){
        	chart = event.optJSONObject("weeklyChart");
        }
        // The same URL serves as the share link and as the page the like button targets.
        String shareLikeUrl = chart.optString("shareLikeUrl");
        
    	ShareButton shareButton = (ShareButton)weeklyReport.findViewById(R.id.share_view);
    	shareButton.setShareContent(new ShareLinkContent.Builder().setContentUrl(Uri.parse(shareLikeUrl)).build());

    	LikeView likeView = (LikeView)weeklyReport.findViewById(R.id.like_view);
    	likeView.setLikeViewStyle(LikeView.Style.BUTTON);
    	likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
    	likeView.setObjectIdAndType(
    		    shareLikeUrl,
    		    LikeView.ObjectType.PAGE);
    	
        setUpDescription(weeklyReport , event);
        
        String reportType = chart.optString("reportType");
        navBarTxt.setText(toName(reportType));
        
        // Each array-valued key becomes a section, in the order keys() returns them. Non-array
        // values such as reportType are skipped.
        Iterator<String> keys = chart.keys();
        while(keys.hasNext()){
        	String key = keys.next();
        	Object content = chart.opt(key);
        	if(content instanceof JSONArray){
            	JSONArray rows = (JSONArray)content;
            	if(rows.length()>0) {
            	    // Inflating with the report as parent but without attaching gives the header
            	    // that parent's layout params before addView.
            	    TextView headerText = (TextView)activity.getLayoutInflater().inflate(R.layout.report_header_text, weeklyReport, false);
            	    headerText.setText(toName(key));
            	    weeklyReport.addView(headerText);
        	          
            	    TableLayout tableLayout = (TableLayout)activity.getLayoutInflater().inflate(R.layout.report_body, weeklyReport, false);
            	    for(int i=0; i<rows.length(); i++){
            	    	JSONObject each = rows.optJSONObject(i);
            	    	
            	    	String name = each.optString("name");
            	    	// Metrics are read per entry, so the columns line up with the header only
            	    	// if every entry has the same metric keys in the same order.
            	    	JSONObject metrics = each.optJSONObject("metrics");
            	    	
            	        // The header row is built from the first entry's metric names only.
            	        if(i==0){
            	            TableRow row = new TableRow(activity);
            	            TextView playerHeader = createCell(activity, "Player", row);
            	            // The cast holds because createCell inflates with the TableRow as
            	            // parent, which yields TableRow.LayoutParams.
            	            TableRow.LayoutParams params = (TableRow.LayoutParams) (playerHeader.getLayoutParams());
            	            // A span of 2 stretches the Player header over the image and name
            	            // columns of the data rows.
            	            params.span = 2;
            	            playerHeader.setLayoutParams(params);
            	            playerHeader.setGravity(Gravity.LEFT);
            	            Iterator<String> metricsNames = metrics.keys();
            	            while(metricsNames.hasNext()){
            	            	String metricsName = metricsNames.next();
            	            	createCell(activity, metricsName, row);
            	            }

            	            tableLayout.addView(row);
            	        }
        	        
            	        TableRow row = new TableRow(activity);
            	        
            	    	String url =each.optString("profileImageUrl");
            	    	if(url != null){
            	    		createImageCell(activity, url, row);
            	    	}
            	        
                        TextView playerHeader = createCell(activity, name, row);
                        playerHeader.setGravity(Gravity.LEFT);
                        
            	    	Iterator<String> metricsNames = metrics.keys();
            	    	while(metricsNames.hasNext()){
            	    		String metricsName = metricsNames.next();
            	    		String value = metrics.optString(metricsName);
            	    		createCell(activity, value, row);
            	    	}
            	    	
            	    	tableLayout.addView(row);
            	    }
            	    weeklyReport.addView(tableLayout);
            	}
        	}
        }
	}

	@NonNull
	private static TextView createCell(Activity activity, String cellText, ViewGroup parent) {
		// Passing the parent without attaching lets the inflater build the parent's own layout
		// params, and addView then attaches the cell.
		TextView text = (TextView)activity.getLayoutInflater().inflate(R.layout.report_cell_text, parent, false);
		text.setText(cellText);
		parent.addView(text);
		return text;
	}

	private static ImageView createImageCell(Activity activity, String url, ViewGroup parent) {
		ImageView imageView = (ImageView)activity.getLayoutInflater().inflate(R.layout.report_cell_image, parent, false);
		// The placeholder shows until the image arrives, which then fades in, cropped to fill the
		// cell.
		Glide.with(activity).load(url).centerCrop().placeholder(R.drawable.red_profile_icon).crossFade().into(imageView);
		parent.addView(imageView);
		return imageView;
	}
	
	/**
	 * Reads reportDate and featuresIn straight from the event, not from a nested weeklyChart
	 * object.
	 */
	public static void setUpDescription(LinearLayout weeklyReport, JSONObject event) {
		boolean promptOpenCharts = false;
		
		String reportDateString = event.optString("reportDate");
		// Converts the date text from the yyyyMMdd pattern to the MMM dd, yyyy pattern through
		// DateUtils.format.
		reportDateString = DateUtils.format(reportDateString, "yyyyMMdd", "MMM dd, yyyy");
		
		String content = "Weekly chart for week ending on " + reportDateString + ".\n\nWeekly charts are created every Sunday morning and a link is posted to our Facebook page.";
		if(promptOpenCharts){ // User has not opened yet.
			content += "\n\nTap on Weekly Chart to see if you feature anywhere in it!";
		}
		else{
			// When the event has featuresIn, its text is named in a line inviting the user to
			// share the chart.
			if(event.has("featuresIn")){
				String featuresIn = event.optString("featuresIn");
				if(featuresIn!=null){
					content += "\n\nYou feature in " + featuresIn + "! Share this chart with your friends.";
				}
			}
		}
    	

        TextView description = (TextView)weeklyReport.findViewById(R.id.weeklyChartBoxBody);
        description.setText(content);
	}
}
