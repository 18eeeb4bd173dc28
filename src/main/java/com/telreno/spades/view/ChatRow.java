/*
 * A custom ViewGroup that shows one chat message as a profile image beside a name label, with the
 * message label stacked under the name. onMeasure gives the image at most 200px in each direction
 * and the labels the remaining width. onLayout puts the image at the left edge with the text to
 * its right, or mirrors everything against the right edge when the chat comes from Side.South.
 * setChat fills the three views and requests a layout, so the mirroring takes effect on the next
 * pass.
 */
package com.telreno.spades.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telreno.spades.SRChat;
import com.telreno.spades.Side;

public class ChatRow  extends ViewGroup{

	private final TextView name;
	private final TextView message;
	private final ImageView profileImage;
	/**
	 * Stays null until setChat is called; until then onLayout uses the left-aligned arrangement.
	 */
	private SRChat chat;

	public ChatRow(final Context context) {
		super(context);
		name=new TextView(context);
		
		message=new TextView(context);
		profileImage=new ImageView(context);
		message.setBackgroundColor(Color.BLACK);
		addView(name);
		addView(message);
		addView(profileImage);
		setVisibility(VISIBLE);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int w = MeasureSpec.getSize(widthMeasureSpec);
		
		int profileWidth=200;
		int imageSpec = MeasureSpec.makeMeasureSpec(profileWidth,MeasureSpec.AT_MOST);
		profileImage.measure(imageSpec,imageSpec);
		
		
		int widthSpec = MeasureSpec.makeMeasureSpec(w-profileWidth,MeasureSpec.AT_MOST);
		name.measure(widthSpec,heightMeasureSpec);
		message.measure(widthSpec, heightMeasureSpec);
		
		// The height is the taller of the image and the text stack, where the stack adds a 5px
		// gap: an image of 200, a name of 40 and a message of 60 give max(200, 105) = 200.
		setMeasuredDimension(w, Math.max(profileImage.getMeasuredHeight(), name.getMeasuredHeight()+5+message.getMeasuredHeight()));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
	
		// All coordinates are relative to this view, so the top row starts at 0.
		int pt=0;
		int pb = pt+profileImage.getMeasuredHeight();
		int nt=pt;
		int nb = nt+name.getMeasuredHeight();
		int mt=nb+5;
		int mb = mt+message.getMeasuredHeight();
		
		int pl = 0;
		int pr = pl+profileImage.getMeasuredWidth();
		int nl = pr+5;
		int nr = nl+name.getMeasuredWidth();
		
		int ml=nl;
		int mr = ml+message.getMeasuredWidth();
		
		Log.i("ChatRow", " m "+ml+" "+mt+" "+mr+" "+mb);
		
		if(chat!=null && chat.getSide()==Side.South){
			// For South the image sits flush with the right edge: with a width of 1080 and an
			// image of 200, pl = 880 and pr = 1080, and the text ends at 875, right-aligned
			// against the image.
			pl = (r - l) - profileImage.getMeasuredWidth();
			pr = pl + profileImage.getMeasuredWidth();
			nr = pl -5;
			nl = nr - name.getMeasuredWidth();
			
			mr = nr;
			ml = mr - message.getMeasuredWidth();
		}
		
		profileImage.layout(pl, pt, pr, pb);
		name.layout(nl, nt, nr, nb);
		message.layout(ml, mt, mr, mb);
	}
	
	public void setChat(SRChat chat, Drawable img){
		this.chat = chat;
		name.setText(chat.getName());
		message.setText(chat.getMessage());
		profileImage.setImageDrawable(img);
		
		requestLayout();
	}
}
