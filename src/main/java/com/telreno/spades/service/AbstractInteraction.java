/*
 * Base for the app's Interaction implementations. It holds the activity that receives events and
 * loads the stored offline settings once, in the constructor, so subclasses can read them through
 * settings or getOfflineSettings. Outgoing events go straight to the activity's fireEvent.
 */
package com.telreno.spades.service;

import android.content.Context;
import android.os.Binder;

import com.telreno.spades.SRActivity;
import com.telreno.spades.service.offline.OfflineSettings;
import com.telreno.spades.util.FileUtils;

import org.json.JSONObject;

public abstract class AbstractInteraction extends Binder implements Interaction {
    private static final String TAG = AbstractInteraction.class.getSimpleName();
    protected final SRActivity activity;
    protected OfflineSettings settings;

    public AbstractInteraction(SRActivity activity) {
        this.activity = activity;
        loadSettings();
    }

    /**
     * Reads the serialized object stored as PremiumOptions. A read error, a stored object of
     * another type (the cast failure is caught) or a null read all yield a fresh default
     * OfflineSettings, so this never returns null.
     */
    public static OfflineSettings loadSettingsFromFile(Context context) {
        OfflineSettings ret = null;

        try {
            ret = (OfflineSettings) FileUtils.readFromFile(context, "PremiumOptions");
        } catch (Exception ex) {
        }

        if (ret == null) {
            ret = new OfflineSettings();
        }

        return ret;
    }

    private void loadSettings() {
        this.settings = AbstractInteraction.loadSettingsFromFile(activity);
    }

    protected void fireEvent(JSONObject event) {
        activity.fireEvent(event);
    }

    @Override
    public OfflineSettings getOfflineSettings() {
        return settings;
    }
}
