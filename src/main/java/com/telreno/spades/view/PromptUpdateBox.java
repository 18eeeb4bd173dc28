/*
 * Inflates the prompt_update_box layout without a parent, keeps its root (cast to LinearLayout)
 * and its ImageButton, gives the button a click listener and passes it to ViewHelper.attach.
 * getView hands the root to the caller, which must add it to a view hierarchy itself.
 */
package com.telreno.spades.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;

import org.json.JSONObject;

public class PromptUpdateBox
{
	private final ViewGroup view;
	private final ImageButton promptUpdateBoxButton;

	public PromptUpdateBox(SRActivity activity, JSONObject event)
	{
		view = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.prompt_update_box, null);
		promptUpdateBoxButton = (ImageButton)view.findViewById(R.id.promptUpdateBoxButton);
		promptUpdateBoxButton.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View view) 
			{
			}
		});
		
		ViewHelper.attach(promptUpdateBoxButton);
	}
	
	public View getView()
	{
		return view;
	}
	
}
