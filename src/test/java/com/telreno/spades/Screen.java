package com.telreno.spades;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/**
 * Reads and drives what the app shows under Robolectric: the activity and its open dialogs, their
 * texts, and images found by the drawable they were created from.
 */
public class Screen {
    private final Activity activity;

    public Screen(Activity activity) {
        this.activity = activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The open dialogs, newest first, and the activity's own view last. */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && ours(dialog)) roots.add(0, dialog.getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    public Dialog topDialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && ours(dialog)) top = dialog;
        }
        return top;
    }

    /**
     * Whether this activity opened the dialog: activities of other tests or other starts may still
     * open dialogs (on pushes or tracker invites), and those are not on this screen.
     */
    private boolean ours(Dialog dialog) {
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == activity;
    }

    /** Texts and image names of the visible views, a line for each dialog from the top down, then the activity. */
    public String text() {
        StringBuilder out = new StringBuilder();
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            out.append(i == roots.size() - 1 ? "activity:" : "dialog:");
            describe(roots.get(i), out);
            out.append('\n');
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view instanceof ImageView && resourceOf(((ImageView) view).getDrawable()) != 0) {
            out.append(" [").append(activity.getResources().getResourceEntryName(
                    resourceOf(((ImageView) view).getDrawable()))).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
        }
    }

    private static int resourceOf(Drawable drawable) {
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /** The visible image created from the drawable, searched from the top dialog down. */
    public ImageView image(int drawableRes) {
        for (View root : roots()) {
            ImageView found = image(root, drawableRes);
            if (found != null) return found;
        }
        return null;
    }

    private static ImageView image(View view, int drawableRes) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof ImageView && resourceOf(((ImageView) view).getDrawable()) == drawableRes) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                ImageView found = image(group.getChildAt(i), drawableRes);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The visible views of a type, from the top dialog down. */
    public <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (View root : roots()) collect(root, type, found);
        return found;
    }

    /** The visible views of a type under the root, in layout order. */
    public static <T extends View> List<T> views(Class<T> type, View root) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }

    /** Clicks the visible image made from the drawable and lets the main looper run. */
    public void click(int drawableRes) {
        ImageView view = image(drawableRes);
        if (view == null) throw new AssertionError("no " + activity.getResources().getResourceEntryName(drawableRes)
                + " on screen: " + text());
        view.performClick();
        idle();
    }

    public boolean shows(String text) {
        return text().contains(text);
    }
}
