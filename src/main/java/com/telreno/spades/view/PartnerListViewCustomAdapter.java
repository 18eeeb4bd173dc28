/*
 * Adapts a list of friend profiles to the rows of a list view. Each row is inflated once and then
 * recycled, and it is filled with the profile's name. Glide loads the row's picture from the
 * nested picture URL and shows a placeholder icon until the image arrives.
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

import java.util.List;

import org.json.JSONObject;

/**
 * List adapter over friend profiles ({"id","name","picture"}). Each row shows the name and the
 * picture; the item is the profile itself.
 */
public class PartnerListViewCustomAdapter extends BaseAdapter {

    private final SRActivity activity;
    private final List<JSONObject> profiles;
    private final LayoutInflater inflater;

    /**
     * Keeps the caller's list itself rather than a copy, so the count and the rows follow the
     * list's contents at each call.
     */
    public PartnerListViewCustomAdapter(SRActivity activity, List<JSONObject> profiles) {
        this.activity = activity;
        this.profiles = profiles;
        this.inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public Object getItem(int position) {
        return profiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewGroup view;
        // A recycled row is reused as it is, and the text and image are both set again below, so
        // nothing from its previous profile stays visible.
        if (convertView == null) {
            view = (ViewGroup) inflater.inflate(R.layout.select_partner_row, null);
        } else {
            view = (ViewGroup) convertView;
        }
        final JSONObject profile = profiles.get(position);

        TextView textView = (TextView) view.findViewById(R.id.friendName);
        // optString gives an empty string when a profile has no name, so the row shows blank
        // instead of throwing.
        textView.setText(profile.optString("name"));

        // The friends request asks for "picture", which the Graph API gives as {"data":{"url":...}}.
        final String url = profile.optJSONObject("picture").optJSONObject("data").optString("url");

        final ImageView imageView = (ImageView) view.findViewById(R.id.friendPhoto);
        Glide.with(activity).load(url).centerCrop().placeholder(R.drawable.red_profile_icon).crossFade().into(imageView);
        return view;
    }
}
