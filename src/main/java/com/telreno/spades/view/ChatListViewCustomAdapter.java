/*
 * Feeds a ListView of chat messages: addChat appends an SRChat to an in-memory list and notifies
 * the list, and getView builds one row per message. Messages from Side.South use the my_chat_row
 * layout and all others use chat_row. The avatar and row background are red for Team.Red and green
 * otherwise. The avatar is loaded from the chat's URL through Glide, with the team smiley as
 * placeholder, or shows just the smiley when the URL is null.
 */
package com.telreno.spades.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telreno.spades.R;
import com.telreno.spades.SRActivity;
import com.telreno.spades.SRChat;
import com.telreno.spades.Side;
import com.telreno.spades.Team;

import java.util.ArrayList;
import java.util.List;

public class ChatListViewCustomAdapter extends BaseAdapter{

	private final SRActivity activity;
	/**
	 * Chats are kept in arrival order, so a list position is also the index here, and getItemId
	 * simply returns the position.
	 */
	private final List<SRChat> chats=new ArrayList<SRChat>();
	private final LayoutInflater inflater;
	
	public ChatListViewCustomAdapter(SRActivity activity){
		this.activity=activity;
		inflater=activity.getLayoutInflater();
	}
	@Override
	public int getCount() {
		return chats.size();
	}
	
	@Override
	public Object getItem(int position) {
		return chats.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup row;
		final SRChat chat=chats.get(position);
		
		if(convertView ==null )
		{
			if(chat.getSide()==Side.South){
				row = (ViewGroup) inflater.inflate(R.layout.my_chat_row, null);
			}else{
				row = (ViewGroup) inflater.inflate(R.layout.chat_row, null);
			}
		}
		else
		{
			// Even when a recycled convertView arrives, a fresh row is inflated from the layout
			// that matches this chat's side, so a row built for the other side is never reused for
			// this message.
			row = (ViewGroup) convertView;
			if(chat.getSide()==Side.South){
				row = (ViewGroup) inflater.inflate(R.layout.my_chat_row, null);
			}else{
				row = (ViewGroup) inflater.inflate(R.layout.chat_row, null);
			}
		}
		
		row.setTag(chat);
		
		ImageView profilePhoto= (ImageView)row.findViewById(R.id.playerPhoto);
		final String playerName=chat.getName();
		final String playerMessage=chat.getMessage();
		final TextView  name  = (TextView) row.findViewById(R.id.playerName);
		// The label reads the sender's name followed by " said"; a name X is shown as "X said".
		name.setText(playerName + " said");
		
		
		final TextView  message  = (TextView) row.findViewById(R.id.playerMessage);
		message.setText(playerMessage);
		
		Side side = chat.getSide();
		// Green is the default and only Team.Red switches to red, so any other team value shows
		// the green smiley and background.
		int drawableId=R.drawable.smiley_happy_green;
		Team team = side.getTeam();
		if(team==Team.Red){
			drawableId = R.drawable.smiley_happy_red;
		}

		String url = chat.getUrl();
		if (url != null) {
			// Glide shows the team smiley while the image loads, then displays the remote picture
			// centre-cropped with a cross-fade.
			Glide.with(activity).load(url).centerCrop().placeholder(drawableId).crossFade().into(profilePhoto);
		} else {
			profilePhoto.setImageResource(drawableId);
		}
		
		if(team==Team.Red)
			row.setBackgroundResource(R.drawable.red_chat_label_background_with_border);
		else
			row.setBackgroundResource(R.drawable.green_chat_label_background_with_border);
		
		return row;
	}

	/**
	 * notifyDataSetChanged makes the attached ListView query getCount and getView again, so the
	 * new message appears as the last row.
	 */
	public void addChat(final SRChat chat) {
		chats.add(chat);
		notifyDataSetChanged();
	}

}
