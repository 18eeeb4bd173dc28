/*
 * Full-screen chat dialog that shows the chat list through a supplied adapter, sends trimmed,
 * non-empty messages through the activity's interaction object, and reports typing state. Typing
 * start is sent only when the state changes from idle to typing, while stop is sent on every send
 * and whenever the dialog stops. Status text in the instruction box is shown with a short
 * grow-and-shrink pulse.
 */
package com.telreno.spades.view;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;

public class SRChatPopup extends Dialog {

	private final ChatListViewCustomAdapter adapter;
	private final TextView instructionBox;
	private final ListView chatList;
	private final EditText chatEditTxt;
	private final SRActivity activity;
	private boolean typing = false;

	public SRChatPopup(SRActivity activity, ChatListViewCustomAdapter adapter) {
		super(activity, R.style.FullscreenTheme);
		this.adapter = adapter;
		this.activity = activity;
		setContentView(R.layout.chat_window);
		((TextView)findViewById(R.id.navigationBarTxt)).setText("Chat");
		instructionBox = (TextView) findViewById(R.id.instructionBox);
		chatList = (ListView) findViewById(R.id.chatList);
		chatList.setAdapter(adapter);
		ImageView backBtn = (ImageView) findViewById(R.id.navigationBackBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		chatEditTxt = (EditText) findViewById(R.id.chatEditTxt);
		ImageButton sendBtn = (ImageButton) findViewById(R.id.sendBtn);
		// Any edit, including clearing the box after a send, calls setTyping(true); after a send
		// the flag is already true, so no start event goes out before setTyping(false) sends stop.
		chatEditTxt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				setTyping(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});
		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CharSequence cs = chatEditTxt.getText();
				// Whitespace-only input is trimmed to empty and ignored, leaving the text and
				// typing state unchanged.
				if (cs != null) {
					String txt = String.valueOf(cs).trim();
					if (!txt.isEmpty()) {
						activity.getInteraction().sendChat(txt);
						chatEditTxt.setText("");
						setTyping(false);
					}
				}

			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		setTyping(false);
	}

	/**
	 * Start-typing is sent only on a false-to-true change, so repeated keystrokes send one event;
	 * every false call sends stop, even when already stopped.
	 */
	public void setTyping(boolean typing) {
		if (typing) {
			if (!this.typing) {
				activity.getInteraction().sendStartedTyping();
			}
		} else {
			activity.getInteraction().sendStoppedTyping();
		}
		this.typing = typing;
	}

	protected void onStart() {
		super.onStart();
		selectLatest();
	}

	/**
	 * Scrolls to the newest message, the adapter's last row; an empty adapter is left alone.
	 */
	public void selectLatest() {
		if (adapter.getCount() > 0) {
			int index = adapter.getCount() - 1;
			chatList.setSelection(index);
		}
	}

	public void setStatus(String state) {
		instructionBox.setText(state);
		// Scales up to 120% around the bottom-center in 100 ms; the end listener then plays the
		// reverse scale, so the pulse lasts about 200 ms.
		Animation scaleAnimation = new ScaleAnimation(1, 1.2f, 1, 1.2f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				1.0f);
		scaleAnimation.setDuration(100);
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				Animation scaleAnimation = new ScaleAnimation(1.2f, 1f, 1.2f,
						1, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 1.0f);
				scaleAnimation.setDuration(100);
				instructionBox.startAnimation(scaleAnimation);
			}
		});
		instructionBox.startAnimation(scaleAnimation);

	}
}
