package com.telreno.spades.online;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;
import com.telreno.spades.Screen;
import com.telreno.spades.view.BidButton;
import com.telreno.spades.view.CardView;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIns;

/** Starts the stand-ins and the app, logs in online as a user does, and acts on what the screen shows. */
public class Online {
    public final SRActivity activity;
    public final Screen screen;

    private Online(SRActivity activity) {
        this.activity = activity;
        this.screen = new Screen(activity);
    }

    public static Online of(SRActivity activity) {
        return new Online(activity);
    }

    /** First start: Online, then the login button given, up to the online main menu. */
    public static Online login(int loginButton) throws Exception {
        StandIns.start();
        Online app = new Online(Robolectric.buildActivity(SRActivity.class).setup().get());
        Screen.idle();
        app.screen.click(R.drawable.online_btn);
        app.screen.click(loginButton);
        app.waitForImage(R.drawable.logout_btn);
        return app;
    }

    /**
     * Lets the sockets' events arrive and the table's animations run until the condition holds:
     * the main looper's clock moves on only to tasks due within a second (animation frames,
     * countdown ticks), so the sockets' keep-alive timers run as slowly as real time allows.
     */
    static boolean until(BooleanSupplier condition) {
        ShadowLooper looper = shadowOf(getMainLooper());
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            looper.idle();
            if (condition.getAsBoolean()) return true;
            long next = looper.getNextScheduledTaskTime().toMillis();
            if (next > 0 && next - SystemClock.uptimeMillis() <= 1000) {
                looper.idleFor(Duration.ofMillis(Math.max(1, next - SystemClock.uptimeMillis())));
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return false;
    }

    public void waitFor(String text) {
        if (!until(() -> screen.shows(text))) throw new AssertionError("no \"" + text + "\" on screen: " + screen.text());
    }

    void waitForImage(int drawable) {
        if (!until(() -> screen.image(drawable) != null)) {
            throw new AssertionError("no " + activity.getResources().getResourceEntryName(drawable) + " on screen: " + screen.text());
        }
    }

    public <T extends Dialog> T waitForDialog(Class<T> type) {
        if (!until(() -> type.isInstance(screen.topDialog()))) {
            throw new AssertionError("no " + type.getSimpleName() + " on top: " + screen.text());
        }
        return type.cast(screen.topDialog());
    }

    /** Clicks the image once it shows, and lets the main looper run. */
    void click(int drawable) {
        waitForImage(drawable);
        screen.click(drawable);
    }

    /** The visible images made from the drawable, from the top dialog down and in layout order. */
    List<ImageView> images(int drawable) {
        List<ImageView> found = new ArrayList<>();
        for (ImageView view : screen.views(ImageView.class)) {
            if (view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() == drawable) found.add(view);
        }
        return found;
    }

    /** Play, then Ready at the table once the four seats are filled. */
    void sitAndGetReady() {
        click(R.drawable.play_btn);
        click(R.drawable.ready_btn);
    }

    /** Taps the lowest bid the table takes, twice, once the bid buttons show. */
    void bid() {
        if (!until(() -> !screen.views(BidButton.class).isEmpty())) throw new AssertionError("no bids: " + screen.text());
        for (BidButton button : screen.views(BidButton.class)) {
            if (button.getBid() == 0) continue;
            button.performClick();
            button.performClick();
            if (screen.views(BidButton.class).isEmpty()) return;
        }
        throw new AssertionError("no bid taken: " + screen.text());
    }

    /** Waits for South's turn to play, then taps cards of the hand twice until the table takes one. */
    void playCard() {
        waitFor("card you want to play");
        for (CardView card : screen.views(CardView.class)) {
            if (!card.hasOnClickListeners()) continue;
            card.performClick();
            card.performClick();
            if (!card.hasOnClickListeners()) return;
        }
        throw new AssertionError("no card taken: " + screen.text());
    }

    /**
     * Another player, who logs in with the login data given, challenges the player with the
     * login-system id given, through the game server as the app does.
     */
    static void challengeFrom(String loginData, String opponentLoginSystemId) throws Exception {
        JSONObject login = StandIns.login.answer(new JSONObject().put("actionName", "Login").put("data", loginData));
        CountDownLatch created = new CountDownLatch(1);
        WebSocketClient other = new WebSocketClient(URI.create("ws://127.0.0.1:" + StandIns.game.getPort() + "/spadesreflex"), new Draft_17()) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                send("{\"actionName\":\"ChallengeMenu\",\"socketToken\":\"" + login.optString("socketToken") + "\"}");
                send("{\"actionName\":\"CreateChallenge\",\"opponentLoginSystemId\":\"" + opponentLoginSystemId + "\"}");
            }

            @Override
            public void onMessage(String message) {
                if (message.contains("ChallengeCreated")) created.countDown();
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        other.connect();
        if (!created.await(10, TimeUnit.SECONDS)) throw new AssertionError("challenge not created");
        other.close();
    }
}
