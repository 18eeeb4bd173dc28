package com.telreno.spades.view;

import com.facebook.share.widget.LikeView;
import com.telreno.spades.R;
import com.telreno.spades.SRActivity;

/**
 * Menu box with a Facebook like control for the game's Facebook page. The caller initialises the
 * Facebook SDK first.
 */
public class LikeButtonBox extends Box {

    public LikeButtonBox(SRActivity activity) {
        super(activity, R.layout.like_box);

        LikeView likeButton = (LikeView) view.findViewById(R.id.like_view);
        likeButton.setLikeViewStyle(LikeView.Style.BOX_COUNT);
        likeButton.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
        likeButton.setObjectIdAndType(activity.getString(R.string.facebook_url), LikeView.ObjectType.PAGE);
    }
}
