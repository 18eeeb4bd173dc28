/*
 * The tests check that the main screen's weekly chart box shows today's date and that tapping it
 * opens a popup listing top players, which back closes. A spadesweekly link opens
 * SRWeeklyReportActivity, which fetches the report from StandIns.report; when the fetch fails, the
 * activity starts SRActivity instead.
 */
package com.telreno.spades.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;
import com.telreno.spades.SRWeeklyReportActivity;
import com.telreno.spades.Screen;
import com.telreno.spades.online.Online;
import com.telreno.spades.view.SRWeeklyChartPopup;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** The weekly chart from the main menu, and the weekly report opened by a link. */
@RunWith(RobolectricTestRunner.class)
public class WeeklyChartTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void weeklyChartBoxOpensThePopupWithTheServersChart() throws Exception {
        Online app = Online.login(R.drawable.facebook_btn);
        Screen screen = app.screen;
        // Today's date is formatted in the default locale, in the same pattern the box is expected
        // to show.
        String today = new SimpleDateFormat("MMM dd, yyyy").format(new Date());
        assertTrue(screen.text(), screen.shows("Weekly chart for week ending on " + today));

        screen.click(R.drawable.weekly_chart_btn);
        app.waitForDialog(SRWeeklyChartPopup.class);
        String chart = screen.text();
        assertTrue(chart, chart.contains("\"Weekly Chart\" \"Weekly chart for week ending on " + today));
        assertTrue(chart, chart.contains("\"Top Players\" \"Player\" \"Points\""));
        // At least one "Player N" row must be followed by a signed integer score, and a North
        // Robot row must be present.
        assertTrue(chart, chart.matches("(?s).*\"Player \\d+\" \"-?\\d+\".*") && chart.contains("\"North Robot\""));

        screen.click(R.drawable.back_btn);
        assertTrue(screen.topDialog() == null);
    }

    @Test
    public void reportLinkShowsTheFetchedReportAndAFailedFetchOpensTheApp() {
        Activity report = open("spadesweekly://127.0.0.1:" + StandIns.report.port() + "/weeklyreport?date=20240107");
        TextView title = report.findViewById(R.id.navigationBarTxt);
        // The title changes once the report has been fetched and shown, so it is polled rather
        // than read once.
        assertTrue(Screen.waitFor(() -> "Weekly Chart".equals(title.getText().toString())));
        String text = new Screen(report).text();
        assertTrue(text, text.contains("\"Weekly chart for week ending on Jan 07, 2024."));
        // The report has a Games column that the popup at the top of this file does not show.
        assertTrue(text, text.contains("\"Top Players\" \"Player\" \"Points\" \"Games\""));
        assertTrue(text, text.matches("(?s).*\"South Robot\" \"-?\\d+\" \"\\d+\".*"));

        Activity failed = open("spadesweekly://127.0.0.1:" + StandIns.report.port() + "/nosuchreport");
        // The check waits until the activity has asked to start another one; peek leaves the
        // intent in place for the read below.
        assertTrue(Screen.waitFor(() -> shadowOf(failed).peekNextStartedActivity() != null));
        Intent next = shadowOf(failed).getNextStartedActivity();
        assertEquals(SRActivity.class.getName(), next.getComponent().getClassName());
    }

    private static Activity open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup() creates, starts and resumes the activity with the VIEW intent.
        return Robolectric.buildActivity(SRWeeklyReportActivity.class, intent).setup().get();
    }
}
