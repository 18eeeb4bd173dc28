/*
 * Shows a full-screen dialog with three checkbox toggles for online play (sound, chat and
 * privacy), each paired with a status line. The starting states come from the settings JSON. Every
 * tap flips one flag, redraws its box and text, and then sends all three flags to the activity's
 * changeSettings. The flags are shared state with one coupling: while privacy is on, chat is
 * forced off and its button is disabled, so setPrivacyOn must store its own flag before it calls
 * setChatOn.
 */
package com.telreno.spades.view;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;

import org.json.JSONObject;

public class SROnlineSettingsPopup extends Dialog {

	/**
	 * Receives the full set of three flags after every toggle.
	 */
	private final SRActivity activity;
	
	private final ImageButton  soundBtn;
	private final ImageButton  chatBtn;
	private final ImageButton  privacyBtn;

    private TextView soundOnTxt;
    private TextView chatOnTxt;
    private TextView privacyOnTxt;
    
    private boolean soundOn;
    private boolean chatOn;
    private boolean privacyOn;
    
	
	public SROnlineSettingsPopup(SRActivity activity, final JSONObject settings){
        super(activity, R.style.FullscreenTheme);
        this.activity = activity;
        
        setContentView(R.layout.online_settings);

        soundBtn = (ImageButton) findViewById(R.id.soundBoxBtn);
        ViewHelper.attach(soundBtn);
        // Listener fields are initialized after super() and before the rest of this constructor
        // runs, so they are already non-null here.
        soundBtn.setOnClickListener(soundOnListener);

        chatBtn = (ImageButton) findViewById(R.id.chatBoxBtn);
        ViewHelper.attach(chatBtn);
        chatBtn.setOnClickListener(chatOnListener);

        privacyBtn = (ImageButton) findViewById(R.id.privacyBoxBtn);
        ViewHelper.attach(privacyBtn);
        privacyBtn.setOnClickListener(privacyOnListener);

        soundOnTxt = (TextView)findViewById(R.id.soundBoxText);
        chatOnTxt = (TextView)findViewById(R.id.chatBoxText);
        privacyOnTxt = (TextView)findViewById(R.id.privacyBoxText);

        // A missing key reads as false. Chat is applied while privacyOn still holds its default
        // false, so the setPrivacyOn call that follows can still force chat off.
        setSoundOn(settings.optBoolean("soundOn"));
        setChatOn(settings.optBoolean("chatEnabled"));
        setPrivacyOn(settings.optBoolean("privacyOn"));
        
        TextView navText = (TextView)findViewById(R.id.navigationBarTxt);
        navText.setText("Online Settings");
        
        ImageView backBtn = (ImageView) findViewById(R.id.navigationBackBtn);
        backBtn.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) {
                	dismiss();
                }
            }
        );
  	}

	private final View.OnClickListener soundOnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	setSoundOn(!soundOn);
            // The arguments go in the order sound, privacy, chat, which differs from the field
            // order. The other two listeners make the same call.
            activity.changeSettings(soundOn, privacyOn, chatOn);
        }
    };

	private final View.OnClickListener chatOnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	setChatOn(!chatOn);
        	activity.changeSettings(soundOn, privacyOn, chatOn);
        }
    };

	private final View.OnClickListener privacyOnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	setPrivacyOn(!privacyOn);
        	activity.changeSettings(soundOn, privacyOn, chatOn);
        }
    };
    
    /**
     * Stores the flag and swaps the checkbox image and the status text. No other flag is touched.
     */
    public void setSoundOn(boolean soundOn){
    	this.soundOn = soundOn;
    	
        if(soundOn){
            soundBtn.setImageResource(R.drawable.checkbox_on);
        	soundOnTxt.setText("Sound is enable in online games.");
        }
        else{
            soundBtn.setImageResource(R.drawable.checkbox_off);
        	soundOnTxt.setText("Sound is disable in online games.");
        }    	
    }

    /**
     * The flag is stored first because setChatOn reads privacyOn to decide whether chat may be on.
     */
    public void setPrivacyOn(boolean privacyOn){
    	this.privacyOn = privacyOn;
    	
        if(privacyOn){
            privacyBtn.setImageResource(R.drawable.checkbox_on);
            privacyOnTxt.setText("Your profile image and name will be hidden from others.");

            // With privacy now on, setChatOn clears chatOn and disables the chat box whatever
            // argument it receives.
            setChatOn(false);
        }
        else{
            // Re-applies the stored chat flag, mainly to re-enable the button. Turning privacy on
            // had cleared that flag, so chat comes back off: if chat is on and privacy is turned
            // on and then off, chat stays off until it is tapped.
            setChatOn(this.chatOn);

            privacyBtn.setImageResource(R.drawable.checkbox_off);
            privacyOnTxt.setText("Your profile image and name will be visible to others.");
        }
    }

    public void setChatOn(boolean chatOn){
    	this.chatOn = chatOn;
    	
        // Privacy overrides the argument, so chatOn is reset to false even when true was passed.
        if(privacyOn){
        	this.chatOn = false;
            chatBtn.setImageResource(R.drawable.checkbox_off);
            chatOnTxt.setText("Anonymous players are not allowed to chat.");

            // A disabled button keeps chatOnListener from toggling chat while privacy is on.
            chatBtn.setEnabled(false);            
        }
        else{
            chatBtn.setEnabled(true);
            
            if(chatOn){
                chatBtn.setImageResource(R.drawable.checkbox_on);
                chatOnTxt.setText("Chat is enabled in Online games.");            
            }
            else{
                chatBtn.setImageResource(R.drawable.checkbox_off);
                chatOnTxt.setText("Chat is disabled in Online games.");            
            }        	
        }
    }
}
