/*
 * Box that shows the logged-in player's name and a button that logs out through the activity. If
 * the activity does not know the name yet, a placeholder is shown and a callback registered with
 * the activity replaces it when the name arrives.
 */
package com.telreno.spades.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;
import com.telreno.spades.service.Function;

import org.json.JSONObject;

public class LogoutBox extends Box {

  /**
   * Field initializers run after Box's constructor returns, so view must already be set by then.
   */
  private final ImageButton moreBtn = (ImageButton) view.findViewById(R.id.playBoxButton);
  private final TextView description = (TextView) view.findViewById(R.id.playBoxBody);  

  public LogoutBox(final SRActivity activity, JSONObject data) {
    super(activity);    
    ((TextView) view.findViewById(R.id.playBoxHeader)).setText("Logout");
    moreBtn.setImageResource(R.drawable.logout_btn);    
    final String loginName = activity.getLoginName();
    if (loginName == null) {
      description.setText("Loading Player Name ...");
      // The callback rewrites the description when the activity supplies the name; it returns null
      // only to satisfy the Void result type.
      activity.registerLoginName(new Function<String, Void>() {
        @Override
        public Void apply(String name) {
          description.setText("You are logged in as " + name);
          return null;
        }
      });
    } else {
      description.setText("You are logged in as " + loginName);
    }
    moreBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {        
        // The logout itself is left entirely to the activity.
        activity.logout();
      }
    });
    ViewHelper.attach(moreBtn);
  }
}
