package com.telreno.spades.offline;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListAdapter;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;
import com.telreno.spades.Screen;
import com.telreno.spades.service.offline.RobotData;
import com.telreno.spades.util.IabHelper;
import com.telreno.spades.util.Purchase;
import com.telreno.spades.view.BidButton;
import com.telreno.spades.view.CardView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Starts the app offline and plays at its table as the user would: taps bids, cards and buttons. */
class Table {
    final SRActivity activity;
    final Screen screen;

    private Table(SRActivity activity) {
        this.activity = activity;
        this.screen = new Screen(activity);
        Screen.idle();
    }

    /** Starts the app; the first start chooses Offline in the mode dialog. */
    static Table start() {
        Table table = new Table(Robolectric.buildActivity(SRActivity.class).setup().get());
        if (table.screen.image(R.drawable.offline_btn) != null) table.screen.click(R.drawable.offline_btn);
        return table;
    }

    /**
     * Starts the app with billing made paid by test code, chooses these settings in Premium
     * Settings and leaves it, which saves them.
     */
    static Table start(RobotData.PartnershipType type, RobotData.DeckType deck, RobotData.GameOverLimit limit) {
        IabHelper.ownedPurchases.add(new Purchase("com.telreno.spades.offline.premium", "order-1"));
        Table table = start();
        table.screen.click(R.drawable.settings_btn);
        Dialog popup = table.screen.topDialog();
        popup.findViewById(R.id.partnershipTypeBtn).performClick();
        table.choose(type.toString());
        popup.findViewById(R.id.gameTypeBoxBtn).performClick();
        table.choose(deck.toString());
        popup.findViewById(R.id.gameOverAtBoxBtn).performClick();
        table.choose(limit.toString());
        table.screen.click(R.drawable.back_btn);
        if (popup.isShowing()) throw new AssertionError("settings not saved: " + table.screen.text());
        return table;
    }

    /** Lets the table's animations run. */
    static void settle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Lets the table run until the condition holds, for at most a minute of its time. */
    static boolean settleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) settle();
        return condition.getAsBoolean();
    }

    /** The cards in South's hand (those that can be tapped). */
    List<String> hand() {
        List<String> hand = new ArrayList<>();
        for (CardView card : screen.views(CardView.class)) {
            if (card.hasOnClickListeners()) hand.add(card.getCard());
        }
        return hand;
    }

    BidButton bidButton(int bid) {
        for (BidButton button : screen.views(BidButton.class)) {
            if (button.getBid() == bid) return button;
        }
        return null;
    }

    /** Taps the wanted bid twice, or the nearest lower one the table takes; returns the bid taken. */
    int bid(int wanted) {
        for (int bid = wanted; bid >= 0; bid--) {
            bidButton(bid).performClick();
            bidButton(bid).performClick();
            if (bidButton(0) == null) {
                settle();
                return bid;
            }
        }
        throw new AssertionError("no bid taken: " + screen.text());
    }

    /** Taps cards of the hand twice until the table takes one; does nothing when it is not South's turn. */
    void playCard() {
        if (!screen.shows("card you want to play")) return;
        for (CardView card : screen.views(CardView.class)) {
            if (!card.hasOnClickListeners()) continue;
            card.performClick();
            card.performClick();
            if (!card.hasOnClickListeners()) {
                settle();
                return;
            }
        }
        throw new AssertionError("no card taken: " + screen.text());
    }

    boolean scoresShown() {
        return screen.image(R.drawable.next_deal_btn) != null || screen.image(R.drawable.next_game_btn) != null;
    }

    /** Bids and plays until South holds the given number of cards, or the deal's scores show. */
    void playUntil(int cardsInHand, int wantedBid) {
        for (int step = 0; step < 100 && !scoresShown() && hand().size() != cardsInHand; step++) {
            settle();
            if (bidButton(0) != null) bid(wantedBid);
            else playCard();
        }
        if (!scoresShown() && hand().size() != cardsInHand) throw new AssertionError("table stuck: " + screen.text());
    }

    void playDeal(int wantedBid) {
        playUntil(-1, wantedBid);
    }

    /** Taps the entry with this text in the list of the top dialog. */
    void choose(String item) {
        ListAdapter list = ((AlertDialog) screen.topDialog()).getListView().getAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItem(i).toString().equals(item)) {
                ((AlertDialog) screen.topDialog()).getListView().performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no " + item + " in the list");
    }
}
