/*
 * Opens a full-screen weekly chart dialog. It initializes the Facebook SDK, inflates the report
 * layout, makes the back button dismiss, and hands the layout, title view and event to
 * SRWeeklyChartHelper.setReport.
 */
package com.telreno.spades.view;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.telreno.spades.R;
import com.telreno.spades.SRActivity;

import org.json.JSONObject;

public class SRWeeklyChartPopup extends Dialog {

    public SRWeeklyChartPopup(SRActivity activity, JSONObject event){
        super(activity, R.style.FullscreenTheme);
        // Runs before setContentView because the layout holds the SDK's share and like widgets,
        // which expect the SDK to be initialized.
        FacebookSdk.sdkInitialize(activity);
        
        setContentView(R.layout.weekly_report_activity);

        ImageButton backBtn = (ImageButton) findViewById(R.id.navigationBackBtn);
        ViewHelper.attach(backBtn);
        backBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) {
                	dismiss();
                }
            }
        );

        LinearLayout weeklyReport = (LinearLayout) findViewById(R.id.weekly_report);
        TextView navBarTxt = (TextView)findViewById(R.id.navigationBarTxt);

        SRWeeklyChartHelper.setReport(activity, navBarTxt, weeklyReport, event);
	}
}
