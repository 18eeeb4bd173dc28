/*
 * Checks the app's first start. The mode dialog appears; choosing Offline saves that mode under
 * the Mode file and shows the offline screen. A second activity then opens without the dialog and
 * in offline mode.
 */
package com.telreno.spades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.telreno.spades.service.Interaction;
import com.telreno.spades.util.FileUtils;
import com.telreno.spades.view.ModeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartAsksForTheModeAndOfflineIsSavedForTheNextStart() {
        SRActivity activity = Robolectric.buildActivity(SRActivity.class).setup().get();
        Screen screen = new Screen(activity);
        Screen.idle();
        assertTrue(screen.topDialog() instanceof ModeDialog);

        screen.click(R.drawable.offline_btn);
        assertEquals(Interaction.Mode.Offline, FileUtils.readFromFile(activity, "Mode"));
        assertTrue(screen.text(), screen.text().contains("OFFLINE"));

        // A second activity stands for the next start: with the mode already saved, it must skip
        // the dialog and show OFFLINE in its navigation bar.
        SRActivity second = Robolectric.buildActivity(SRActivity.class).setup().get();
        Screen.idle();
        assertTrue(!(new Screen(second).topDialog() instanceof ModeDialog));
        assertEquals("OFFLINE", ((TextView) second.findViewById(R.id.navigationBarTxt)).getText().toString());
    }
}
