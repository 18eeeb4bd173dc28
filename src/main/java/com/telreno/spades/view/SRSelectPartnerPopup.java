/*
 * Shows a full-screen list of friend profiles to pick from. An invite box sits in the footer, and
 * an explanatory header is added only when the list is non-empty. Tapping a profile hands it to
 * the caller's callback without dismissing the dialog. The invite button opens a game request
 * dialog aimed at people who do not use the app. The back button either calls an optional back
 * callback or dismisses.
 */
package com.telreno.spades.view;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.telreno.spades.R;
import com.telreno.spades.SRActivity;
import com.telreno.spades.SocialQueryCallback;

import java.util.List;

import org.json.JSONObject;

public class SRSelectPartnerPopup extends Dialog {
	
	private final SRActivity activity;

	/**
	 * Without a back callback, the back button simply dismisses the dialog.
	 */
	public SRSelectPartnerPopup(SRActivity activity, List<JSONObject> profiles, String title, String actionText, final SocialQueryCallback<JSONObject> callback){
		this(activity, profiles, title, actionText, callback, null);
	}
	
    public SRSelectPartnerPopup(final SRActivity activity, List<JSONObject> profiles, String title, String actionText, final SocialQueryCallback<JSONObject> callback, final SocialQueryCallback<Void> backCallBack){
        super(activity, R.style.FullscreenTheme);
        this.activity = activity;
        
        setContentView(R.layout.select_partner);

        ViewGroup inviteBox = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.invite_friends_box, null);
                
        final PartnerListViewCustomAdapter adapter = new PartnerListViewCustomAdapter(activity, profiles);

        final ListView listView = (ListView)findViewById(R.id.partnerList);
        
        // The header and footer are added before setAdapter, as older Android versions require.
        // Passing false makes them non-selectable, so tapping them fires no item click.
        listView.addFooterView(inviteBox,null,false);
        listView.setFooterDividersEnabled(true);
        
        if(!profiles.isEmpty()) {
            ViewGroup headerView = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.invite_friends_message_box, null);
            listView.addHeaderView(headerView, null, false);

            TextView inviteFriendsMsg = (TextView)headerView.findViewById(R.id.inviteFriendsMsg);
            // actionText is appended as given, so the caller supplies the words that end the
            // sentence.
            inviteFriendsMsg.setText("Friends below are using Spades Reflex. Tap on one of them to initiate a " + actionText);
        }
        
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(
        		new AdapterView.OnItemClickListener() {
        			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        				// Reading through the list view rather than the adapter accounts for the
        				// header: when a header is present, position 1 is the adapter's first
        				// profile.
        				JSONObject profile = (JSONObject)listView.getItemAtPosition(position);
        				// The dialog stays open, and closing it is left to the callback.
        				callback.onResult(profile);
        			}
        		}
        	);        

        ImageView inviteBtn = (ImageView)inviteBox.findViewById(R.id.inviteBtn);
        inviteBtn.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View v) {
	                GameRequestContent content = new GameRequestContent.Builder()
	                  .setMessage("Spades Reflex is an addictive Spades Game!")
	                  .setTitle("Spades reflex!")
	                  .setActionType(GameRequestContent.ActionType.SEND)
	                  .setFilters(GameRequestContent.Filters.APP_NON_USERS)
	                  .setObjectId(activity.getInviteObjectId())
	                  .build();

	                GameRequestDialog requestDialog = new GameRequestDialog(activity);
	        		requestDialog.show(content);
	            }
	        }
	    );
        ViewHelper.attach(inviteBtn);
        
        ImageView backBtn = (ImageView) findViewById(R.id.navigationBackBtn);
        backBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) {
                	// A given back callback replaces dismissal. It receives null, and the dialog
                	// stays open unless the callback closes it.
                	if(backCallBack!=null) {
                		backCallBack.onResult(null);
                	}
                	else {
                		dismiss();
                	}
                }
            }
        );

        TextView navText = (TextView)findViewById(R.id.navigationBarTxt);
        navText.setText(title);
    }
}
