// Stand-in for the Facebook SDK's LikeView: an empty view that can be inflated from XML.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class LikeView extends FrameLayout {

    public LikeView(Context context) {
        super(context);
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignored here, as are the next two; the SDK's LikeView applies them.
     */
    public void setLikeViewStyle(Style likeViewStyle) {
    }

    public void setAuxiliaryViewPosition(AuxiliaryViewPosition auxiliaryViewPosition) {
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
    }

    public enum Style {
        BUTTON, BOX_COUNT
    }

    public enum AuxiliaryViewPosition {
        INLINE
    }

    public enum ObjectType {
        PAGE
    }
}
