package com.telreno.spades;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/**
 * Starts the app: the stand-in servers start on loopback, SRActivity runs under Robolectric as its
 * host, and what the screen shows (the activity's texts and images, and those of any open dialog)
 * is printed.
 */
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(App.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class App {
        @Test
        public void run() throws Exception {
            StandIns.start();
            SRActivity activity = Robolectric.buildActivity(SRActivity.class).setup().get();
            Screen.idle();
            System.out.println(new Screen(activity).text());
        }
    }
}
