package com.telreno.spades.push;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;
import com.telreno.spades.Screen;
import com.telreno.spades.service.Interaction;
import com.telreno.spades.util.FileUtils;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app offline or from a saved mode, and answers its dialogs; Online logs in and waits. */
class Apps {

    /** First start in Offline mode: the offline main menu, with the tracker told it plays offline. */
    static SRActivity offline() {
        SRActivity activity = Robolectric.buildActivity(SRActivity.class).setup().get();
        Screen screen = new Screen(activity);
        Screen.idle();
        screen.click(R.drawable.offline_btn);
        return activity;
    }

    /** A later start, after the user chose the mode and login system, opened by the intent. */
    static ActivityController<SRActivity> start(Interaction.Mode mode, Interaction.LoginSystem loginSystem, Intent intent) {
        FileUtils.saveToFile(RuntimeEnvironment.getApplication(), "Mode", mode);
        FileUtils.saveToFile(RuntimeEnvironment.getApplication(), "LoginSystem", loginSystem);
        return Robolectric.buildActivity(SRActivity.class, intent).setup();
    }

    /**
     * Drops the local-broadcast receivers that activities of earlier tests registered (the app
     * never unregisters them, and the support library's singleton outlives a Robolectric test), so
     * a push reaches only this test's activities, as in a fresh process.
     */
    static void freshProcess() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void press(Screen screen, int whichButton) {
        ((AlertDialog) screen.topDialog()).getButton(whichButton).performClick();
        Screen.idle();
    }
}
