/*
 * Adapts JSON objects to list rows using the platform's single-text-line item layout. The adapter
 * starts empty and items are added through ArrayAdapter's own methods.
 */
package com.telreno.spades.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.telreno.spades.SRActivity;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONObject;

public class MenuAdapter extends ArrayAdapter<JSONObject> {
  private static final Collection<String> MENU_EVENTS =
      new HashSet<>(Arrays.asList("MainMenu"));

  public MenuAdapter(SRActivity activity) {
    super(activity, android.R.layout.simple_list_item_1);
  }

  @Override
  public View getView(int position, View convertView,
      ViewGroup parent) {
    String eventName = getItem(position).optString("eventName");
    if ("OfflineMainScreen".equals(eventName) || 
        "OfflineResumeBox".equals(eventName) ||
        "OfflineStats".equals(eventName) || 
        "PlayBox".equals(eventName) ||
        "OfflinePlayBox".equals(eventName) || 
        "RatingsPending".equals(eventName) ||
        "Ratings".equals(eventName) || 
        "LeaderboardPending".equals(eventName) ||
        "Leaderboard".equals(eventName)) {
    } else if ("MainScreen".equals(eventName)) {
    }
    // ArrayAdapter's default view sets the row text from the item's toString(), which for a
    // JSONObject is its JSON text.
    return super.getView(position, convertView, parent);
  }

}
