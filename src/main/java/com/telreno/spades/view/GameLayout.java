/*
 * Draws a four-seat card table as one custom ViewGroup. The constructor builds the fixed child
 * views, onMeasure sizes them from the shorter screen side, and onLayout places them and fills the
 * rect maps that the animation methods read. Card views for the hand and the table are added and
 * removed at run time through setCardDealt, playCard, setCardsPlayed and clearCardsPlayed, which
 * share the cardDealt and cardsPlayed collections with onLayout. Bid, counter, card-play and
 * trick-win animations take their offsets from rects written by the last layout pass, so they
 * expect layout to have run at least once.
 */
package com.telreno.spades.view;

import static com.telreno.spades.Side.East;
import static com.telreno.spades.Side.North;
import static com.telreno.spades.Side.South;
import static com.telreno.spades.Side.West;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.SRChat;
import com.telreno.spades.Side;
import com.telreno.spades.service.offline.RobotData.PartnershipType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Every child is positioned by hand in onLayout from sizes set in onMeasure, so LayoutParams play
 * no part beyond the default that addView needs. Per-side views and rects are kept in EnumMaps
 * keyed by Side, and most methods look them up with get and use the result directly, so a missing
 * key ends in a NullPointerException.
 */
public class GameLayout extends ViewGroup
{
    private static final String      TAG                          = GameLayout.class.getSimpleName();

    /**
     * Milliseconds the played cards stay still on the table before the trick-win slide begins; it
     * is used as the start offset of each card's animation.
     */
    private static final long        TRICK_WIN_WAIT_DURATION      = 1000;
    /**
     * Milliseconds for the trick-win slide itself, so a trick clears about 1500 ms after
     * animateTrickWin is called.
     */
    private static final long        TRICK_WIN_ANIMATION_DURATION = 500;
    private static final long        BID_ANIMATION_DURATION       = 1000;
    /**
     * Milliseconds for a played card to slide from its start rect into its table slot.
     */
    private static final long        CARD_PLAYED_ANIMATION_DURATION = 500;
    /**
     * Pixel gap between hand cards and between bid buttons; onMeasure subtracts it when dividing
     * the width and onLayout adds it when stepping left to right, so both must agree.
     */
    private int                      cardGap                      = 3;

    protected ImageView              bottomPlayerPanel;

    protected ImageView              readyBtn;
    protected ImageView              instructionBg;
    protected TextView               instruction;
    protected ImageView              leaveBtn;
    protected ImageView              chatBtn;
    protected ImageView              lastRoundButton;
    /**
     * Thirteen empty slot images for the hand, one per index; index i here, in cardDealt and in
     * cardRects always refers to the same slot.
     */
    protected List<ImageView>        cardHolders                  = new ArrayList<ImageView>( 13 );
    /**
     * Card view shown in each hand slot, or null for an empty slot; initViews fills it with 13
     * nulls so set(index, ...) works from the start.
     */
    protected List<CardView>         cardDealt                    = new ArrayList<CardView>( 13 );
    /**
     * Screen rect of each hand slot, rewritten by onLayout and read by playCard as the start point
     * when South plays a card from the hand.
     */
    private List<Rect>               cardRects                    = initCardRect();
    /**
     * Area between the inner edges of the four player panels; the table card slots are arranged
     * around its centre.
     */
    private Rect                     playAreaRect                 = new Rect();
    /**
     * Small rect at the centre of the play area where bid numbers end up and where counter arrows
     * start their slide.
     */
    private Rect                     bidAnimationEndRect                 = new Rect();
    private Point                    playAreaCenter               = new Point();
    /**
     * Card currently lying on the table for each side; onLayout puts each one at its cardRectMap
     * slot, and a side with no entry is skipped.
     */
    protected Map<Side, CardView>    cardsPlayed                  = new EnumMap<Side, CardView>( Side.class );
    /**
     * Per-side round text, set to "?/?" by reset and to "0/<bid>" by animateBid.
     */
    protected Map<Side, TextView>    scoreMap                     = new EnumMap<Side, TextView>( Side.class );
    protected Map<Side, TextView>    totalScoreMap                = new EnumMap<Side, TextView>( Side.class );
    /**
     * Per-side number that flies from the player's panel to the table centre when a bid is shown.
     */
    protected Map<Side, TextView>     bidAnimationViewMap          = new EnumMap<Side, TextView>( Side.class );
    /**
     * Per-side turn arrows that also carry the countdown text written by showCounter.
     */
    protected Map<Side, TextView>     arrowViewMap          = new EnumMap<Side, TextView>( Side.class );
    protected Map<Side, ImageView>   profileImageMap              = new EnumMap<Side, ImageView>( Side.class );
    /**
     * Holds no South entry, which is why the chat gesture methods ignore South.
     */
    protected Map<Side, ImageView>   chatGestureMap               = new EnumMap<Side, ImageView>( Side.class );
    protected Map<Side, ImageView>   panelMap                     = new EnumMap<Side, ImageView>( Side.class );
    protected Map<Side, ImageView>   readyIconMap                     = new EnumMap<Side, ImageView>( Side.class );
    /**
     * Holds no South entry; showChat ignores South and onLayout skips it when placing bubbles.
     */
    protected Map<Side, SpeechBubble> chatSpeechMap = new EnumMap<Side, SpeechBubble>( Side.class );
    /**
     * Table slot for each side's played card, recomputed by every onLayout; the map returned by
     * getCardRectMap is this live object.
     */
    protected Map<Side, Rect>        cardRectMap                 = initRect();
    /**
     * Rects outside the play area, one per side; playCard uses them as the start point for cards
     * not taken from South's hand, and animateTrickWin as the end point.
     */
    private Map<Side, Rect>        cardWiningToRectMap         = initRect();
    /**
     * Start rect of each side's flying bid number, set in onLayout next to that side's profile
     * image.
     */
    private Map<Side, Rect>          bidAnimationRectMap         = initRect();
    /**
     * Laid-out slot of each turn arrow; showCounter slides the arrow from the table centre into
     * this slot.
     */
    private Map<Side, Rect>          arrowViewRect               = initRect();
    
    /**
     * Speech bubble geometry for North, East and West only: the bubble bounds in this view, the
     * text rect inside the bubble, and a point handed to the bubble with it.
     */
    private Map<Side, RectF> sBRect        = initChatRectF();
    private Map<Side, RectF> sBTextRect        = initChatRectF();
    private Map<Side, PointF> sBPoint        = initChatPoint();
    /**
     * Chooses between two score-box arrangements in onMeasure and layoutTotalScore;
     * setPartnershipType is the only method shown that changes it.
     */
    protected PartnershipType        partnershipType = PartnershipType.Partnership;
    /**
     * Fourteen buttons, one for each bid from 0 to 13, laid out in two rows of seven.
     */
    protected List<BidButton>         bidButtons                  = new ArrayList<BidButton>( 14 );


    /**
     * Card size worked out in onMeasure; onLayout reads the measured size of the first card holder
     * instead of these fields.
     */
    private int                      cardW                        = 0;
    private int                      cardH                        = 0;

    /**
     * The single running countdown; clearCounter cancels it before any new counter, bid or card
     * play starts.
     */
    private CountDownTimer           timer;
    /**
     * Set by showCounter and read by onLayout to move the South arrow above the bid button rows
     * while they are shown.
     */
    private boolean showArrowAboveBid = false;

    /**
     * initViews must run before reset, because reset changes views that initViews creates.
     */
    public GameLayout(
        Context context )
    {
        super( context );
        initViews( context );
        reset();
    }
    
    /**
     * South never gets a gesture view, so South is ignored; any other side starts its drawable
     * only if it is a frame animation, otherwise the still image is just shown.
     */
    public void showChatGesture( Side side )
    {
        if ( Side.South != side )
        {
            ImageView gestureView = chatGestureMap.get( side );
            Drawable drawable = gestureView.getDrawable();
            gestureView.setVisibility( View.VISIBLE );
            if(drawable instanceof AnimationDrawable)
            {
                AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
                animationDrawable.start();
            }
        }
    }
    
    /**
     * Stops the frame animation before hiding so it does not keep running on a GONE view; South is
     * ignored as in showChatGesture.
     */
    public void hideChatGesture( Side side )
    {
        if ( Side.South != side )
        {
            ImageView gestureView = chatGestureMap.get( side );
            Drawable drawable = gestureView.getDrawable();
            if(drawable instanceof AnimationDrawable)
            {
                AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
                animationDrawable.stop();
            }
            gestureView.setVisibility( View.GONE );
        }
    }

    /**
     * Shows the message in the speaker's bubble and fades it from fully opaque to clear over 5000
     * ms; the listener then sets it GONE so it does not reappear once the fade ends. A new chat
     * from the same side restarts the fade on the same bubble.
     */
    public void showChat(SRChat chat)
    {
        if(chat.getSide() != Side.South)
        {
            final SpeechBubble speechBubble = chatSpeechMap.get( chat.getSide() );
            speechBubble.setText( chat.getMessage() );      
            speechBubble.setVisibility( View.VISIBLE );
            AlphaAnimation alphaAnimation = new AlphaAnimation(1,0);
            alphaAnimation.setDuration( 5000);
            alphaAnimation.setAnimationListener( new Animation.AnimationListener()
            {
                
                @Override
                public void onAnimationStart(
                    Animation animation )
                {
                    
                }
                
                @Override
                public void onAnimationRepeat(
                    Animation animation )
                {
                    
                }
                
                @Override
                public void onAnimationEnd(
                    Animation animation )
                {
                    speechBubble.setVisibility( View.GONE);
                }
            } );
            speechBubble.startAnimation( alphaAnimation );
        }
    }

    /**
     * Shows a side's bid: cancels any counter, writes the bid into the round text (bid 4 gives
     * "0/4"), and flies the bid number from that side's start rect to bidAnimationEndRect over
     * 1000 ms. Both rects come from the last onLayout.
     */
    public void animateBid(
        Side side,
        int bid,
        Animation.AnimationListener animationListener )
    {
        clearCounter();
        TextView bidAnimationView = bidAnimationViewMap.get( side );
        TextView scoreTxt = scoreMap.get( side );
        bidAnimationView.setText( String.valueOf( bid ) );
        bidAnimationView.setVisibility( View.VISIBLE );
        scoreTxt.setText( "0" + "/" + bid );
        Rect toRect = bidAnimationEndRect;
        Rect fromRect = bidAnimationRectMap.get( side );
        // Offsets are between the two rects' top-left corners; a start rect at left 100 and an end
        // rect at left 300 give x = 200.
        int x = toRect.left - fromRect.left;
        int y = toRect.top - fromRect.top;
        AnimationSet set = new AnimationSet( true );
        // This translates from 0 to (x, y). The bid number starts
        // at its spot beside the profile and ends over bidAnimationEndRect, fading in on the way.
        TranslateAnimation translateAnimation = new TranslateAnimation( Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
            x, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, y );
        // Runs alongside the slide so the number fades in from clear while it moves.
        AlphaAnimation alphaAnimation = new AlphaAnimation( 0, 1 );
        set.addAnimation( translateAnimation );
        set.addAnimation( alphaAnimation );
        // Duration set on the set applies to both the slide and the fade.
        set.setDuration( BID_ANIMATION_DURATION );
        if ( animationListener != null )
        {
            // The caller's listener is the only hook for the end of the bid animation.
            set.setAnimationListener( animationListener );
        }
        bidAnimationView.startAnimation( set );
    }

    /**
     * Cancels the countdown if one was started and hides the turn arrow of every Side value, so
     * only one arrow shows at a time.
     */
    public void clearCounter()
    {
        if ( timer != null )
        {
            timer.cancel();
        }
        for ( Side each : Side.values() )
        {
            arrowViewMap.get( each ).setVisibility( View.GONE);
        }
    }

    /**
     * Same as the four-argument form with the South arrow kept in its normal place above the South
     * panel.
     */
    public void showCounter(
        final Side side,
        final int seconds,
        Animation.AnimationListener animationListener )
    {
        showCounter( side, seconds, animationListener, false );
    }

    /**
     * Starts a turn indicator for one side: hides the others, shows this side's arrow sliding in
     * from the table centre over 200 ms, and, unless seconds is -1, counts down in whole seconds
     * on the arrow.
     */
    public void showCounter(
        final Side side,
        final int seconds,
        Animation.AnimationListener animationListener,
        boolean showArrowAboveBid )
    {
        Log.d( TAG, " show counter Side " + side + " count: " + seconds );
        clearCounter();
        this.showArrowAboveBid = showArrowAboveBid;
        final TextView arrow = arrowViewMap.get( side );
        arrow.setVisibility( View.VISIBLE );
        // Needed so onLayout re-places the South arrow when showArrowAboveBid changes; the rects
        // read just below still hold the previous pass's values because this only schedules a new
        // pass.
        requestLayout();
        Rect toRect = bidAnimationEndRect;
        Rect fromRect = arrowViewRect.get( side );
        int x = toRect.left - fromRect.left;
        int y = toRect.top - fromRect.top;

        // Runs from the offset back to zero, so the arrow starts drawn over bidAnimationEndRect
        // and ends in its own slot.
        TranslateAnimation translateAnimation =  new TranslateAnimation(Animation.ABSOLUTE, x, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, y, Animation.ABSOLUTE, 0f);
        AlphaAnimation alphaAnimation = new AlphaAnimation( 0, 1 );
        // false lets each child keep its own interpolator; the 200 ms duration still applies to
        // both.
        AnimationSet set =new AnimationSet(false);
        set.addAnimation(alphaAnimation);
        set.addAnimation(translateAnimation);
        set.setDuration( 200 );
        if ( animationListener != null )
        {
            set.setAnimationListener( animationListener );
        }
     
        arrow.startAnimation( set );

        // -1 means show the arrow with no number and start no timer.
        if ( seconds == -1 )
        {
            arrow.setText( "" );
            return;
        }
        // Total time is seconds * 1000 ms with a tick each second; for 20 seconds the first tick
        // sees about 19 950 ms left and shows 19.
        timer = new CountDownTimer( seconds * 1000, 1000 )
        {

            @Override
            public void onTick(
                long pending )
            {
                // Integer division drops the fraction, so 19 950 ms becomes 19.
                pending = pending / 1000;
                int secondPending = (int) ( pending );
                arrow.setText( String.valueOf( secondPending ) );
            }

            @Override
            public void onFinish()
            {
                // Clears the number when time runs out; the arrow itself stays visible until
                // clearCounter.
                arrow.setText( "" );
            }
        }.start();
    }

    /**
     * Replaces hand slot index (0 to 12, as cardDealt holds 13 entries) with a new card view and
     * returns it. A null, empty or literal "null" card clears the slot and returns null. addView
     * schedules a layout pass that places the new view in its slot.
     */
    public CardView setCardDealt(
        int index,
        String card )
    {
        CardView cardView = null;
        CardView oldCardView = cardDealt.get( index );
        if ( oldCardView != null )
        {
            removeView( oldCardView );
        }
        // The text "null" is treated like a missing card, so a serialized null never becomes a
        // card view.
        if ( card != null && !card.isEmpty() && !"null".equals( card ))
        {
            cardView = new CardView( getContext(), card );
            cardDealt.set( index, cardView );
            addView( cardView );
        }
        else
        {
            cardDealt.set( index, null );
        }
        return cardView;
    }

    /**
     * Puts a given card on the table for a side without animation. If that side already shows the
     * same card nothing changes; otherwise the old view is removed first so only one view per side
     * stays attached.
     */
    public void setCardsPlayed(
        Side side,
        String card )
    {
        CardView cardView = cardsPlayed.get( side );
        if ( cardView != null )
        {
            if ( card.equals( cardView.getCard() ) )
            {
                return;
            }
            removeView( cardView );
            cardsPlayed.remove( side );
        }
        CardView newCardView = new CardView( getContext(), card );
        addView( newCardView );
        cardsPlayed.put( side, newCardView );
        Log.i( TAG, "Clearing Card:" + newCardView.getCard() );
    }

    /**
     * Detaches and forgets the table card of each Side value, so tableHasCards returns false
     * afterwards.
     */
    public void clearCardsPlayed()
    {
        for ( Side each : Side.values() )
        {
            CardView cardView = cardsPlayed.remove( each );
            if ( cardView != null )
            {
                Log.i( TAG, "Clearing Card:" + cardView.getCard() );
                removeView( cardView );
            }
        }
    }

    /**
     * Sends the table cards toward the trick winner: every card's slide ends at the winner's rect
     * in cardWiningToRectMap, while each card's offset is measured from its own table slot.
     */
    public void animateTrickWin(
        Side side,
        Animation.AnimationListener animationListener )
    {
        Rect toRect = cardWiningToRectMap.get( side );
        for ( Side eachSide : Side.values() )
        {
            Rect fromRect = cardRectMap.get( eachSide );
            CardView cardView = cardsPlayed.get( eachSide );
            // For an East winner, whose rect starts one card width right of the play area, the
            // West card gets the largest positive x.
            int x = toRect.left - fromRect.left;
            int y = toRect.top - fromRect.top;
            // Each played card waits 1000 ms, then slides for 500
            // ms from its table slot toward the winner's rect. Every side must have a card in
            // cardsPlayed, because each cardView is used without a null check. The listener goes
            // on all four animations, so it fires once per card.
            TranslateAnimation animation = new TranslateAnimation( Animation.ABSOLUTE, 0, Animation.ABSOLUTE, x,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, y );
            animation.setStartOffset( TRICK_WIN_WAIT_DURATION );
            animation.setDuration( TRICK_WIN_ANIMATION_DURATION );
            if ( animationListener != null )
            {
                animation.setAnimationListener( animationListener );
            }
            Log.d( TAG, "Starting TrickWin Animation for " + side + " card:"
                + cardView.getCard() );
            cardView.startAnimation( animation );
        }
    }

    /**
     * True while any side still has an entry in cardsPlayed.
     */
    public boolean tableHasCards()
    {
        return !cardsPlayed.isEmpty();
    }

    /**
     * Moves a card onto the table for a side and returns its view. For South the matching hand
     * view is reused and slides from its hand slot; otherwise a new view slides in from that
     * side's off-table rect. The view is laid out in its cardRectMap slot and animated from the
     * start offset back to zero.
     */
    public CardView playCard(
        Side side,
        final String card,
        Animation.AnimationListener animationListener )
    {
        clearCounter();
        CardView cardView = null;
        Rect toRect = cardRectMap.get( side );
        Rect fromRect = cardWiningToRectMap.get( side );
        if ( side == Side.South )
        {
            // Clears the instruction text once South plays.
            setInstructionTxt( "", false );
            // The loop does not stop at the first match: with duplicate card strings in the hand
            // every matching slot is cleared and the last match supplies the view and start rect.
            for ( int i = 0; i < cardDealt.size(); i++ )
            {
                CardView cv = cardDealt.get( i );
                if ( cv == null )
                {
                    continue;
                }
                if ( card.equals( cv.getCard() ) )
                {
                    cardDealt.set( i, null );
                    cardView = cv;
                    fromRect = cardRects.get( i );
                }
            }
        }
        // A South card not found in the hand is created here and starts from South's off-table
        // rect below the bottom edge.
        if ( cardView == null )
        {
            cardView = new CardView( getContext(), card );
            addView( cardView );
        }
        cardsPlayed.put( side, cardView );
        // The new table entry only gets its bounds in the next onLayout, which places it at
        // cardRectMap.
        requestLayout();
        // Start offset is from the table slot to the start rect; a start left of 40 and a slot
        // left of 200 give x = -160, so the card begins 160 px to the left.
        int x = fromRect.left - toRect.left;
        int y = fromRect.top - toRect.top;
        TranslateAnimation animation = new TranslateAnimation( Animation.ABSOLUTE, x, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, y,
            Animation.ABSOLUTE, 0 );
        animation.setDuration( CARD_PLAYED_ANIMATION_DURATION );
        if ( animationListener != null )
        {
            animation.setAnimationListener( animationListener );
        }
        cardView.startAnimation( animation );
        return cardView;
    }

    /**
     * Score-box text views start blank, centred and styled with GameScore over the given
     * background.
     */
    private TextView createTextView(
        Context context,
        int resource )
    {
        TextView textView = new TextView( context );
        textView.setText( "" );
        textView.setBackgroundResource( resource );
        textView.setTextAppearance( context, R.style.GameScore );
        textView.setGravity( Gravity.CENTER );
        return textView;
    }

    /**
     * FIT_XY stretches the image to whatever bounds layout gives it, which is why onMeasure
     * derives heights from drawable aspect ratios.
     */
    private ImageView createImageView(
        Context context,
        int resource )
    {
        ImageView imageView = new ImageView( context );
        imageView.setImageResource( resource );
        imageView.setScaleType( ScaleType.FIT_XY );
        return imageView;
    }

    /**
     * Bubbles start hidden and appear only through showChat.
     */
    private void createAndAddChatTextView(
        Context context,
        Side side )
    {
        SpeechBubble view = new SpeechBubble( context );
        view.setVisibility( View.GONE );
        addView( view );
        chatSpeechMap.put( side, view );
    }

    /**
     * Returns the table to its idle look: partnership profile icons (red for North and South,
     * green for East and West), "?/?" round text, no ready icons, hidden card holders and bid
     * buttons, and no last-round button. Cards on the table and in the hand are left as they are.
     */
    public void reset()
    {
        for(Side side : Side.values()) 
        {
            ImageView profileImage = getProfileImageView( side );
            if(side==Side.South || side ==Side.North)
            {
                profileImage.setImageResource( R.drawable.red_profile_icon );
            }
            else 
            {
                profileImage.setImageResource( R.drawable.green_profile_icon );
            }
            getScoreView( side ).setText( "?/?" );
            ImageView readyIcon = getReadyIcon(side); 
            readyIcon.setVisibility( View.GONE);
        }
        hideCardHolders();
        // hideBidButtons also restores the South panel, score and profile and clears the
        // instruction text.
        hideBidButtons();
        lastRoundButton.setVisibility( View.GONE );
    }

    /**
     * Creates and attaches the fixed views; children draw in the order they are added, so the
     * bottom panel sits behind the instruction and buttons, and cards added later draw above all
     * of these.
     */
    private void initViews(
        Context context )
    {
        bottomPlayerPanel = createImageView( context, R.drawable.bottom_panel );
        addView( bottomPlayerPanel );
        instructionBg = createImageView( context, R.drawable.instruction_box );
        addView( instructionBg );
        instruction = new TextView( context );
        // Placeholder text; setInstructionTxt replaces it.
        instruction.setText( "Spades cannot be led unless its broken." );
        instruction.setGravity( Gravity.CENTER );
        instruction.setTextAppearance( context, R.style.Instruction );
        addView( instruction );
        leaveBtn = createImageView( context, R.drawable.leave_table_btn );
        ViewHelper.attach(leaveBtn);
        addView( leaveBtn );
        chatBtn = createImageView( context, R.drawable.chat_btn );
        chatBtn.setVisibility( View.GONE );
        ViewHelper.attach( chatBtn );
        addView( chatBtn );
        readyBtn = createImageView( context, R.drawable.ready_btn );
        readyBtn.setVisibility( View.GONE);
        ViewHelper.attach( readyBtn );
        addView( readyBtn );
        lastRoundButton = createImageView( context, R.drawable.last_round_btn );
        ViewHelper.attach(lastRoundButton);
        addView( lastRoundButton);
        createProfiles( context );
        // Adds 13 holders and 13 null hand entries together so their indexes stay aligned.
        for ( int i = 0; i < 13; i++ )
        {
            ImageView cc = createImageView( context, R.drawable.card_container );
            cardHolders.add( cc );
            addView( cc );
            cardDealt.add( null );
        }
        // The bound is inclusive, giving 14 buttons numbered 0 to 13.
        for ( int i = 0; i <= 13; i++ ) {
            BidButton bidButton = new BidButton( context, i );
            bidButtons.add(bidButton);
            addView(bidButton);
        }
    }

 

    /**
     * Builds each side's panel, profile, gesture, score boxes, ready icon, bid number and arrow.
     * Within a side, later views draw over earlier ones, so the profile and round text sit on top
     * of the panel.
     */
    private void createProfiles(
        Context context )
    {
        panelMap.put( West, createImageView( context, R.drawable.green_panel_left ) );
        panelMap.put( East, createImageView( context, R.drawable.green_panel_right ) );
        panelMap.put( North, createImageView( context, R.drawable.red_panel_top ) );
        panelMap.put( South, createImageView( context, R.drawable.red_panel_bottom ) );
        
        profileImageMap.put( West, createImageView( context, R.drawable.green_profile_icon ) );
        profileImageMap.put( East, createImageView( context, R.drawable.green_profile_icon ) );
        profileImageMap.put( North, createImageView( context, R.drawable.red_profile_icon ) );
        profileImageMap.put( South, createImageView( context, R.drawable.red_profile_icon ) );
        
        chatGestureMap.put( West, createImageView( context, R.drawable.chat_gesture ) );
        chatGestureMap.put( East, createImageView( context, R.drawable.chat_gesture ) );
        chatGestureMap.put( North, createImageView( context, R.drawable.chat_gesture ) );
        
        totalScoreMap.put(West,createTextView( context, R.drawable.green_score_bg ));
        totalScoreMap.put(East,createTextView( context, R.drawable.green_score_bg ));
        totalScoreMap.put(North,createTextView( context, R.drawable.red_score_bg ));
        totalScoreMap.put(South,createTextView( context, R.drawable.red_score_bg ));
        
        // Per-side views are added one side at a time in Side order, so a later side's views draw
        // over an earlier side's where they overlap.
        for( Side each : Side.values() )
        {
            ImageView readyIcon = createImageView( context, R.drawable.selected_icon );
            readyIconMap.put(each, readyIcon);
            addView(readyIcon);
            
            addView(totalScoreMap.get( each ));
            addView( panelMap.get( each ) );
            addView( profileImageMap.get( each ) );
            // South has no chat gesture, matching the guards in showChatGesture and
            // hideChatGesture.
            if(each != South) 
            {
                chatGestureMap.get( each ).setVisibility( View.GONE );
                addView( chatGestureMap.get( each ) );
            }
            TextView scoreTxt = new TextView( context );
            // Placeholder; reset overwrites it with "?/?" during construction.
            scoreTxt.setText( "13/13" );
            scoreTxt.setGravity( Gravity.CENTER );
            scoreTxt.setTextAppearance( context, R.style.GameScore );
            scoreMap.put( each, scoreTxt );
            addView( scoreTxt );
            TextView bidAnimationView = new TextView( context );
            bidAnimationView.setText( "0" );
            bidAnimationView.setGravity( Gravity.CENTER );
            bidAnimationView.setVisibility( View.GONE );
            this.bidAnimationViewMap.put( each, bidAnimationView );
            addView( bidAnimationView );
            
        }
        // createArrow attaches the arrow itself, so the arrows draw over the per-side views added
        // above.
        arrowViewMap.put( West, createArrow( context, R.drawable.west_arrow ) );
        arrowViewMap.put( East, createArrow( context, R.drawable.east_arrow ) );
        arrowViewMap.put( North, createArrow( context, R.drawable.north_arrow ) );
        arrowViewMap.put( South, createArrow( context, R.drawable.south_arrow ) );
        
        createAndAddChatTextView( context, West );
        createAndAddChatTextView( context, East );
        createAndAddChatTextView( context, North );
    }

    /**
     * Builds a hidden arrow with a text placeholder that showCounter overwrites, styled like the
     * bid buttons; unlike the other factories it also calls addView.
     */
    private TextView createArrow(
        Context context,
        int resource )
    {
        TextView textView = new TextView( context );
        textView.setText( "20" );
        textView.setGravity( Gravity.CENTER );
        textView.setTextAppearance( context, R.style.BidButton );
        textView.setBackgroundResource( resource );
        textView.setVisibility( View.GONE);
        addView( textView );
        return textView;
    }

    /**
     * Starts South's counter with the arrow lifted above the button rows, resets and shows all 14
     * bid buttons, and hides South's panel, round text, profile and the last-round button.
     */
    public void showBidButtons(
        int seconds )
    {
        showCounter( South, seconds, null, true );
        for ( BidButton button : bidButtons )
        {
            button.unSelectBid();
            button.setVisibility( View.VISIBLE );
        }
        panelMap.get( South ).setVisibility( View.GONE );
        scoreMap.get( South ).setVisibility( View.GONE );
        profileImageMap.get( South ).setVisibility( View.GONE);
        lastRoundButton.setVisibility( View.GONE );
    }

    public void hideReadyIcons()
    {
        for ( Side each : Side.values() )
        {
            readyIconMap.get( each ).setVisibility(View.GONE);
        }
    }

    /**
     * Undoes showBidButtons for the buttons and the South panel, score and profile, and clears the
     * instruction text; the counter is left running.
     */
    public void hideBidButtons()
    {
        for ( BidButton button : bidButtons )
        {
            button.setVisibility( View.GONE);
        }
        panelMap.get( South ).setVisibility( View.VISIBLE );
        scoreMap.get( South ).setVisibility( View.VISIBLE );
        profileImageMap.get( South ).setVisibility( View.VISIBLE);
        setInstructionTxt( "", false);
    }

    public void showCardHolders()
    {
        for ( View view : cardHolders )
        {
            view.setVisibility( View.VISIBLE );
        }
    }

    public void hideCardHolders()
    {
        for ( View view : cardHolders )
        {
            view.setVisibility(View.GONE );
        }
    }

    /**
     * These getters return the live child views, so callers change what is shown directly.
     */
    public TextView getScoreView(
        Side side )
    {
        return scoreMap.get( side );
    }

    public ImageView getProfileImageView(
        Side side )
    {
        return profileImageMap.get( side );
    }

    public ImageView getReadyIcon(
        Side side )
    {
        return readyIconMap.get( side );
    }

    public CardView getCardPlayed(
        Side side )
    {
        return cardsPlayed.get( side );
    }

    /**
     * addView without parameters uses these; onLayout ignores them because it sets every child's
     * bounds itself.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        return new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT );
    }

    /**
     * Sizes every child from the requested width and height, ignoring the spec modes. Most sizes
     * scale with sw, the shorter side, so proportions hold in both orientations. Hand cards and
     * bid buttons depend on the space left under and beside the panels, so the order of steps
     * matters: panel and instruction heights are computed before the card and bid sizes that use
     * them.
     */
    @Override
    protected void onMeasure(
        int widthMeasureSpec,
        int heightMeasureSpec )
    {
        int ow = MeasureSpec.getSize( widthMeasureSpec );
        int oh = MeasureSpec.getSize( heightMeasureSpec );
        boolean isLandscape = ow > oh;
        int sw = Math.min( ow, oh );
        int sh = Math.max( ow, oh );
        // Measure view for the common panel
        int bottomPlayerPanelW = ow;
        // On a 720 x 1280 portrait screen this gives 448 px; on 1280 x 720 landscape it gives 216
        // px.
        int bottomPlayerPanelH = (int) ( isLandscape ? oh * 0.3 : oh * 0.35);
        bottomPlayerPanel.measure(
            MeasureSpec.makeMeasureSpec( bottomPlayerPanelW, MeasureSpec.AT_MOST ),
            MeasureSpec.makeMeasureSpec( bottomPlayerPanelH, MeasureSpec.EXACTLY ) );
        //Measure view for the ready button
        Drawable readBtnDrawable = readyBtn.getDrawable();
        // Width over height of the button image; the height follows from 35% of sw so the image
        // keeps its shape, 252 x 126 for a 2:1 image on a 720 px short side.
        float readyBtnRatio = (float)readBtnDrawable.getIntrinsicWidth()/(float)readBtnDrawable.getIntrinsicHeight();
        int readyBtnW = (int) (sw*.35);
        int readyBtnH =(int) (readyBtnW/readyBtnRatio);
        readyBtn.measure( MeasureSpec.makeMeasureSpec( readyBtnW, MeasureSpec.AT_MOST ), 
            MeasureSpec.makeMeasureSpec( readyBtnH, MeasureSpec.AT_MOST)); 

        //MeasureSpec functions for Instruction Background
        Drawable instructionD = instructionBg.getDrawable();
        int instructionW = (int) ( sw * 0.95 );
        // Height follows the image's aspect at 95% of sw but is capped at the image's own height
        // so the box does not grow taller on wide screens.
        int instructionH = (int) ( instructionW * ( (float) instructionD.getIntrinsicHeight() ) / (float) instructionD
            .getIntrinsicWidth() );
        instructionH = Math.min( instructionH, instructionD.getIntrinsicHeight() );
        instructionBg.measure( MeasureSpec.makeMeasureSpec( instructionW, MeasureSpec.EXACTLY ),
            MeasureSpec.makeMeasureSpec( instructionH, MeasureSpec.EXACTLY ) );
        // Text is 20 px narrower than its background; onLayout centres both, leaving 10 px on each
        // side.
        instructionW -= 20;
        instruction.measure( MeasureSpec.makeMeasureSpec( instructionW, MeasureSpec.EXACTLY ),
            MeasureSpec.makeMeasureSpec( instructionH, MeasureSpec.EXACTLY ) );
        //MeasureSpec functions for Leave Button
        int buttonW = (int) ( sw * 0.15 );
        int buttonMS = MeasureSpec.makeMeasureSpec( buttonW, MeasureSpec.AT_MOST );
        leaveBtn.measure( buttonMS, buttonMS );
        //MeasureSpec functions for Chat Button
        int chatBtnMH = MeasureSpec.makeMeasureSpec( ( int ) ( buttonW * .8f ), MeasureSpec.AT_MOST );
        chatBtn.measure( buttonMS, chatBtnMH );
        
        //MeasureSpec functions for Last Round Button
        lastRoundButton.measure( buttonMS, buttonMS );

        // MeasureSpec functions for Player Panel
        Drawable topPanelD = panelMap.get( North ).getDrawable();
        // Height over width of the North panel image; the West and East panels take the top
        // panel's height as their width and its width as their height.
        float topPanelR = (float)topPanelD.getIntrinsicHeight()/topPanelD.getIntrinsicWidth();
        // On a 720 px short side in portrait this is 288 px; with a 0.5 ratio the side panels
        // become 144 wide and 288 tall.
        int topPanelW = (int) ( isLandscape ? ( sw * 0.38 ) : ( sw * 0.40 ) );
        int topPanelH = (int) ( topPanelW * topPanelR );
        int leftPanelW = topPanelH;
        int leftPanelH = topPanelW;
       
        panelMap.get( West ).measure( MeasureSpec.makeMeasureSpec( leftPanelW, MeasureSpec.AT_MOST ),
                                      MeasureSpec.makeMeasureSpec( leftPanelH, MeasureSpec.AT_MOST ) );
        panelMap.get( East ).measure( MeasureSpec.makeMeasureSpec( leftPanelW, MeasureSpec.AT_MOST ),
                                      MeasureSpec.makeMeasureSpec( leftPanelH, MeasureSpec.AT_MOST) );
        panelMap.get( North ).measure( MeasureSpec.makeMeasureSpec( topPanelW, MeasureSpec.AT_MOST),
                                       MeasureSpec.makeMeasureSpec( topPanelH, MeasureSpec.AT_MOST) );
        panelMap.get( South ).measure( MeasureSpec.makeMeasureSpec( topPanelW, MeasureSpec.AT_MOST ),
                                       MeasureSpec.makeMeasureSpec( topPanelH, MeasureSpec.AT_MOST ) );
        
        // Ready icons are squares of 20% and arrows squares of 40% of the top panel width;
        // onLayout uses the same fractions.
        int readyIconMS = MeasureSpec.makeMeasureSpec( ( int ) ( Math.min( topPanelW, sw ) * .2 ), MeasureSpec.AT_MOST );
        int arrowMS = MeasureSpec.makeMeasureSpec( ( int ) ( topPanelW * .4 ), MeasureSpec.AT_MOST );

        // MeasureSpec function for Score Box
        int scoreMW = MeasureSpec.makeMeasureSpec( ( int ) ( leftPanelW * .7 ), MeasureSpec.EXACTLY );

        // MeasureSpec functions for profile image
        int profileImageW = (int)(leftPanelW*.7); 
        int profileImageMS = MeasureSpec.makeMeasureSpec( profileImageW, MeasureSpec.EXACTLY );
        
        // MeasureSpec functions for bid animation
        int bidAnimationViewMS = MeasureSpec.makeMeasureSpec( leftPanelW * 2, MeasureSpec.AT_MOST );

        // Total score box width is the smaller of the room beside the top panel less 5 and 22% of
        // sw: 720 and 288 give min(211, 158) = 158. In Solo the room is halved again, giving
        // min(108, 158) = 108.
        int scoreW = Math.min( ( ( sw - topPanelW ) / 2 ) - 5, ( int ) ( sw * 0.22 ) );
        if(partnershipType == PartnershipType.Solo)
        {
            scoreW = Math.min( ( ( sw - topPanelW ) / 2 )/2, ( int ) ( sw * 0.22 ) );
        }
        // The box height is 42% of its width in landscape and 52% in portrait.
        int scoreH = (int) ( isLandscape ? scoreW * 0.42 : scoreW * 0.52 );

        int scoreWMS = MeasureSpec.makeMeasureSpec( scoreW, MeasureSpec.AT_MOST );
        int scoreHMS = MeasureSpec.makeMeasureSpec( scoreH, MeasureSpec.AT_MOST );
        for ( Side every : Side.values() )
        {
            scoreMap.get( every ).measure( scoreMW, scoreMW );
            totalScoreMap.get( every ).measure( scoreWMS, scoreHMS );
            readyIconMap.get( every ).measure( readyIconMS, readyIconMS );
            // A failure here is logged so the rest of the children still get measured.
            try 
            {
            profileImageMap.get( every ).measure( profileImageMS, profileImageMS );
            }
            catch ( Exception e )
            {
                Log.e(TAG, "Unable to measure Profile Image",e);
            }
            bidAnimationViewMap.get( every ).measure( bidAnimationViewMS, bidAnimationViewMS );
            arrowViewMap.get( every ).measure( arrowMS, arrowMS );
        }
        // Gestures get the profile size because onLayout places each one exactly over its profile
        // image.
        chatGestureMap.get( North ).measure( profileImageMS, profileImageMS );
        chatGestureMap.get( East ).measure( profileImageMS, profileImageMS );
        chatGestureMap.get( West ).measure( profileImageMS, profileImageMS );
        //MeasureSpec functions for Card
        ImageView firstCard = cardHolders.get( 0 );
        Drawable firstCardDrawable = firstCard.getDrawable();
        cardW = firstCardDrawable.getIntrinsicWidth();
        cardH = firstCardDrawable.getIntrinsicHeight();
        float cardRatio = (float) cardH / (float) cardW;
        // Portrait holds two rows with up to seven cards: (720 - 8 * 3) / 7 = 99 px wide.
        if ( oh >= ow )
        {
            int totalCardHGap = cardGap * 8;
            cardW = ( ow - totalCardHGap ) / 7;
            cardH = (int) ( cardW * cardRatio );
        }
        else
        {
            // Landscape holds one row of 13, then shrinks the card to fit first the bottom panel
            // below the instruction overlap and then half the height left between the panels. On
            // 1280 x 720 with ratio 1.4: width (1280 - 39) / 13 = 95, height 133; with top panels
            // 136 high, maxCardH = (720 - 216 - 272) / 2 = 116, so the card becomes 82 x 116.
            int totalCardHGap = cardGap * 13;
            int enclosingW = ow - totalCardHGap;
            int enclosingH = bottomPlayerPanelH - (int)(0.7*instructionH)-2;
             
            cardW = enclosingW / 13;
            cardH = (int) ( cardW * cardRatio );
            if( enclosingH < cardH)
            {
                cardH = enclosingH;
                cardW = (int) ( cardH/ cardRatio);
            }
            int maxCardH = ( oh - bottomPlayerPanelH - ( topPanelH * 2 ) ) / 2;
            if ( maxCardH < cardH )
            {
                cardH = maxCardH;
                cardW = (int) ( cardH/ cardRatio);
            }
          
        }
        int cardWMS = MeasureSpec.makeMeasureSpec( cardW, MeasureSpec.AT_MOST );
        int cardHMS = MeasureSpec.makeMeasureSpec( cardH, MeasureSpec.AT_MOST );
        for ( ImageView cc : cardHolders )
        {
            cc.measure( cardWMS, cardHMS );
        }
        for ( ImageView card : cardDealt )
        {
            if ( card != null )
            {
                card.measure( cardWMS, cardHMS );
            }
        }
        //MeasureSpec functions for Bid Button

        int bidBtnW = ( sw  - ( cardGap * 7 )) / 7;
        int bidBtnH = (int) ( (float)(oh -bottomPlayerPanelH)/2.0f-(float)leftPanelH/2f-instructionH*0.3 - (float) cardGap * 2 ) / 2;
        bidBtnW = Math.min( bidBtnH, bidBtnW );
        int bidBtnWM = MeasureSpec.makeMeasureSpec( bidBtnW, MeasureSpec.AT_MOST );
        for ( TextView bidBtn : bidButtons )
        {
            bidBtn.measure( bidBtnWM, bidBtnWM );
        }
       
        //MeasureSpec function for Chat BG
        int northChatLblW = MeasureSpec.makeMeasureSpec(sw/2-profileImageW-10,MeasureSpec.AT_MOST); 
        int chatSpeechH = MeasureSpec.makeMeasureSpec((int)(topPanelH*1.1),MeasureSpec.AT_MOST); 
        chatSpeechMap.get( North ).measure( northChatLblW, chatSpeechH );
        
        int eastChatSpeechH = MeasureSpec.makeMeasureSpec((int)(topPanelH*0.85),MeasureSpec.AT_MOST); 
        int eastChatLblW = MeasureSpec.makeMeasureSpec((sw-cardW)/2-10,MeasureSpec.AT_MOST); 
        chatSpeechMap.get( East ).measure( eastChatLblW, eastChatSpeechH );
        
        int westChatLblW = eastChatLblW ;
        chatSpeechMap.get( West ).measure( westChatLblW, chatSpeechH );
        
        // The view takes exactly the sizes it was given, whatever the spec modes.
        setMeasuredDimension( ow, oh );
    }

    /**
     * Places every child and records the rects that animations and later passes read. The steps
     * run top-down through dependencies: bottom panel, instruction, buttons, side, top and bottom
     * panels, ready icons and score boxes, hand cards, play area and table slots, bid buttons,
     * arrows, bubbles, and last the run-time children through the rect maps, which must be filled
     * first.
     */
    @Override
    protected void onLayout(
        boolean changed,
        int l, int t, int r, int b )
    {
        int h = b - t;
        int w = r - l;
        boolean isLandscape = w > h;
        int bottomPlayerPanelT = b - bottomPlayerPanel.getMeasuredHeight();
        int bottomPlayerPanelB = b;
        // The bottom panel runs the full width and sits at the bottom edge.
        bottomPlayerPanel.layout( l, bottomPlayerPanelT, r, bottomPlayerPanelB );
        // Layout function for Ready Button
        int readyBtnH = readyBtn.getMeasuredHeight(); 
        int readyBtnW = readyBtn.getMeasuredWidth(); 
        
        // The ready button is centred horizontally and on the bottom panel's vertical middle.
        readyBtn.layout( w/2+l-readyBtnW/2 , ((bottomPlayerPanelB-bottomPlayerPanelT)/2+bottomPlayerPanelT)-readyBtnH/2,
           w/2+l+readyBtnW/2 ,  ((bottomPlayerPanelB-bottomPlayerPanelT)/2+bottomPlayerPanelT)+readyBtnH/2);
        
        //Layout Functions for Instruction
        int instructionL = ( l + ( ( r - instructionBg.getMeasuredWidth() ) / 2 ) );
        // The instruction box straddles the bottom panel's top edge, 70% of its height below and
        // 30% above: with height 60 it runs from 18 px above that edge to 42 px below.
        int instructionB = ( bottomPlayerPanelT + (int)(instruction.getMeasuredHeight()*0.7) );
        int instructionT = instructionB - instruction.getMeasuredHeight();
        int instructionR = instructionL + instructionBg.getMeasuredWidth();
        instructionBg.layout( instructionL, instructionT, instructionR, instructionB );
        instructionL = ( l + ( ( r - instruction.getMeasuredWidth() ) / 2 ) );
        instructionR = instructionL + instruction.getMeasuredWidth();
        instruction.layout( instructionL, instructionT, instructionR, instructionB );
        //Layout Function for Leave Button
        int leaveButtonL = r - leaveBtn.getMeasuredWidth();
        int leaveButtonB = t + leaveBtn.getMeasuredHeight();
        int leaveButtonT = t;
        int leaveButtonR = r;
        leaveBtn.layout( leaveButtonL, leaveButtonT, leaveButtonR, leaveButtonB );
        // Layout function for Last Round Button
        int lastRoundButtonL = r - leaveBtn.getMeasuredWidth()-4;
        int lastRoundButtonB = instructionT-2;
        int lastRoundButtonT = lastRoundButtonB-leaveBtn.getMeasuredHeight()-2;
        int lastRoundButtonR = r-4;
        lastRoundButton.layout(lastRoundButtonL, lastRoundButtonT, lastRoundButtonR, lastRoundButtonB);
        //Layout function or Chat Button
        int chatButtonL = l+4;
        int chatButtonB = instructionT-2;
        int chatButtonT = chatButtonB-chatBtn.getMeasuredHeight();
        int chatButtonR = chatButtonL + chatBtn.getMeasuredWidth(); 
        chatBtn.layout( chatButtonL, chatButtonT, chatButtonR, chatButtonB );

        // Layout function for the Player Panel
        // West Panel
        ImageView leftPanel = panelMap.get( West );
        TextView leftScore = scoreMap.get( West );
        int scoreH = leftScore.getMeasuredHeight();
        int leftPanelH = leftPanel.getMeasuredHeight();
        int leftPanelW = leftPanel.getMeasuredWidth();
        int leftPanelL = l;
        // Side panels are centred in the height above the bottom panel: a panel top at 832 and
        // panel height 288 give a top of 416 - 144 = 272.
        int leftPanelT = bottomPlayerPanelT/2 - leftPanelH/2;
        int leftPanelR = leftPanelW;
        int leftPanelB = leftPanelT + leftPanelH;

        leftPanel.layout( leftPanelL, leftPanelT, leftPanelR, leftPanelB );
        
        //Profile Image View Layout for West
        int profileImgW = profileImageMap.get( East ).getMeasuredHeight();
        // West places its profile 24% of the panel width in from the right edge and 18% of the
        // height up from the bottom, and its round text over the same horizontal span near the
        // top, centred in a profile-sized band.
        int westProfileImgL = (leftPanelR - (int)(leftPanelW*0.24f) - ( profileImgW ));
        int westProfileImgT = ( leftPanelB - (int)(leftPanelH*0.18f) - ( profileImgW ));
        int westProfileImgR = (leftPanelR  -(int)(leftPanelW*0.24f));
        int westProfileImgB = ( leftPanelB - (int)(leftPanelH*0.18f) );
        profileImageMap.get( West ).layout( westProfileImgL, westProfileImgT, westProfileImgR,
            westProfileImgB );
        chatGestureMap.get( West ).layout( westProfileImgL, westProfileImgT, westProfileImgR,
            westProfileImgB );
        //Set Text Box Layout for West
        int westScoreL = (leftPanelR - (int)(leftPanelW*0.24f) - ( profileImgW ));
        int westScoreT = (int)(leftPanelH*0.18f) + leftPanelT + (( profileImgW - scoreH )/2);
        int westScoreR = (leftPanelR  -(int)(leftPanelW*0.24f));
        int westScoreB = (int)(leftPanelH*0.18f) + leftPanelT + (( profileImgW - scoreH  )/2) + scoreH;
        scoreMap.get( West ).layout( westScoreL, westScoreT, westScoreR, westScoreB );
        // Layout function for bid animation
        TextView bidView = this.bidAnimationViewMap.get( West );
        int bidH = bidView.getMeasuredHeight();
        int bidW = bidView.getMeasuredWidth();
        
        // West's bid number starts flush right at the same inset and centred on the panel's
        // height.
        bidAnimationRectMap.get( West ).set( (leftPanelR - (int)(leftPanelW*0.24f) - bidW), ( leftPanelH / 2 + leftPanelT - bidH / 2), (leftPanelR - (int)(leftPanelW*0.24f)),  ( leftPanelH
            / 2 + leftPanelT + bidH / 2 ) );

        // East Panel
        int rightPanelW = leftPanelW;
        int rightPanelL = r - rightPanelW;
        int rightPanelT = leftPanelT;
        int rightPanelR = r;
        int rightPanelB = leftPanelB;

        panelMap.get( East ).layout( rightPanelL, rightPanelT, rightPanelR, rightPanelB );
        //Profile Image View Layout for East
        int eastProfileImgL = rightPanelL + (int)(rightPanelW*0.24f) ;
        int eastProfileImgT = rightPanelT + (int)(leftPanelH*0.18f) ;
        int eastProfileImgR = (int)(rightPanelW*0.24f) + rightPanelL + ( profileImgW );
        int eastProfileImgB = (int)(leftPanelH*0.18f) + rightPanelT + ( profileImgW );
        profileImageMap.get( East ).layout( eastProfileImgL, eastProfileImgT, eastProfileImgR,
            eastProfileImgB );
        chatGestureMap.get( East ).layout( eastProfileImgL, eastProfileImgT, eastProfileImgR,
            eastProfileImgB );
        //Set Text Box Layout for East
        int eastScoreL = rightPanelL + (int)(rightPanelW*0.24f);
        int eastScoreT = rightPanelB - (int)(leftPanelH*0.18f) - ( profileImgW ) + (( profileImgW - scoreH ) / 2);
        int eastScoreR = (int)(rightPanelW*0.24f) + rightPanelL + ( profileImgW );
        int eastScoreB = rightPanelB - (int)(leftPanelH*0.18f) - (( profileImgW - scoreH ) / 2);
        scoreMap.get( East ).layout( eastScoreL, eastScoreT, eastScoreR, eastScoreB );
        TextView bidViewEast = this.bidAnimationViewMap.get( East );
        bidH = bidViewEast.getMeasuredHeight();
        bidW = bidViewEast.getMeasuredWidth();
        bidAnimationRectMap.get( East ).set( (int)(rightPanelW*0.24f) + rightPanelL,
            ( leftPanelH / 2 + rightPanelT - bidH / 2 ), (int)(rightPanelW*0.24f) + rightPanelL + bidW,
            ( leftPanelH / 2 + rightPanelT + bidH / 2 ) );

        // North Panel
        int topPanelW = leftPanelH;
        int topPanelH = leftPanelW;
        int topPanelL = l + ( ( w / 2 ) - ( topPanelW / 2 ) );
        int topPanelT = t;
        int topPanelR = topPanelL + topPanelW;
        int topPanelB = t + topPanelH;

        panelMap.get( North ).layout( topPanelL, topPanelT, topPanelR, topPanelB );
        //Profile Image View Layout for North
        int northProfileL = topPanelL + (int)(topPanelW*0.18f);
        int northProfileT = topPanelB - (int)(rightPanelW*0.24f) - ( profileImgW );
        int northProfileR =  (int)(topPanelW*0.18f) + topPanelL  +( profileImgW );
        int northProfileB = topPanelB - (int)(rightPanelW*0.24f);
        profileImageMap.get( North ).layout( northProfileL, northProfileT, northProfileR,
            northProfileB );
        chatGestureMap.get( North ).layout( northProfileL, northProfileT, northProfileR,
            northProfileB );
        //Set Text Box Layout for North
        int topScoreL = topPanelR  -  (int)(topPanelW*0.18f) - ( profileImgW );
        int topScoreT = topPanelB - (int)(rightPanelW*0.24f) - ( profileImgW ) + (( profileImgW - scoreH ) / 2);
        int topScoreR = topPanelR  - (int)(topPanelW*0.18f);
        int topScoreB = topPanelB - (int)(rightPanelW*0.24f) -( ( profileImgW - scoreH ) / 2);
        scoreMap.get( North ).layout( topScoreL, topScoreT, topScoreR, topScoreB );
        TextView bidViewNorth = this.bidAnimationViewMap.get( North );
        bidH = bidViewNorth.getMeasuredHeight();
        bidW = bidViewNorth.getMeasuredWidth();
        bidAnimationRectMap.get( North ).set( topPanelW / 2 + topPanelL - bidW / 2, (topPanelB -  (int)(rightPanelW*0.24f) - bidH),
            topPanelW / 2 + topPanelL + bidW / 2, ( topPanelB - (int)(rightPanelW*0.24f)));

        // South Panel
        int bottomPanelH = leftPanelW;
        int bottomPanelL = topPanelL;
        // The South panel sits directly on top of the instruction box.
        int bottomPanelT = instructionT - bottomPanelH;
        int bottomPanelR = topPanelR;
        int bottomPanelB = instructionT;

        panelMap.get( South ).layout( bottomPanelL, bottomPanelT, bottomPanelR, bottomPanelB );
        //Profile Image View Layout for South
        int southProfileL = bottomPanelR - (int)(topPanelW*0.18f) - ( profileImgW );
        int southProfileT = bottomPanelT + (int)(rightPanelW*0.24f);
        int southProfileR = bottomPanelR - (int)(topPanelW*0.18f);
        int southProfileB = bottomPanelT + (int)(rightPanelW*0.24f) + ( profileImgW );
        profileImageMap.get( South ).layout( southProfileL, southProfileT, southProfileR,
            southProfileB );
        scoreMap.get( South ).layout( (int)(topPanelW*0.18f) + bottomPanelL, (int)(rightPanelW*0.24f) + bottomPanelT + ((
            profileImgW - scoreH ) / 2), (int)(topPanelW*0.18f) + bottomPanelL + ( profileImgW ), (int)(rightPanelW*0.24f) + ( profileImgW )
            + bottomPanelT - ( ( profileImgW - scoreH  )/ 2) ) ;
        TextView bidViewSouth = this.bidAnimationViewMap.get( South );
        bidH = bidViewSouth.getMeasuredHeight();
        bidW = bidViewSouth.getMeasuredWidth();
        bidAnimationRectMap.get( South ).set( topPanelW / 2 + bottomPanelL - bidW / 2, (int)(rightPanelW*0.24f) + bottomPanelT,
            topPanelW / 2 + bottomPanelL + bidW / 2, (int)(rightPanelW*0.24f) + bidH + bottomPanelT);

        // Ready icons sit just outside each panel's inner edge: below North, above South, left of
        // East and right of West, centred on the panel.
        int readyIconW = (int)(topPanelW*0.2);
        int readyIconH = readyIconW;
        int northReadyIconL = topPanelW/2 + topPanelL - (readyIconW/2);
        int northReadyIconT = topPanelB;
        int northReadyIconR = northReadyIconL + readyIconW;
        int northReadyIconB = northReadyIconT + readyIconH;
        readyIconMap.get( North ).layout( northReadyIconL, northReadyIconT, northReadyIconR, northReadyIconB);
        int southReadyIconL = northReadyIconL;
        int southReadyIconT = bottomPanelT-readyIconH;
        int southReadyIconR = northReadyIconR;
        int southReadyIconB = bottomPanelT;
        readyIconMap.get( South ).layout( southReadyIconL, southReadyIconT, southReadyIconR, southReadyIconB);
        int eastReadyIconL = rightPanelL-readyIconW;
        int eastReadyIconT = (leftPanelH/2 + rightPanelT) - (readyIconW/2);
        int eastReadyIconR = rightPanelL;
        int eastReadyIconB = eastReadyIconT+readyIconH;
        readyIconMap.get( East ).layout( eastReadyIconL, eastReadyIconT, eastReadyIconR, eastReadyIconB);
        int westReadyIconL = leftPanelR;
        int westReadyIconT = eastReadyIconT;
        int westReadyIconR = leftPanelR+readyIconW;
        int westReadyIconB = eastReadyIconB;
        readyIconMap.get( West ).layout( westReadyIconL, westReadyIconT, westReadyIconR, westReadyIconB);
        // The West total score box's bottom is kept to stop the West bubble from rising over the
        // score boxes.
        int westTotalScoreB = layoutTotalScore( l, t );
        //Layout functions for Cards 
        ImageView firstCard = cardHolders.get( 0 );
        int cardW = firstCard.getMeasuredWidth();
        int cardH = firstCard.getMeasuredHeight();
        if ( isLandscape )
        {
            // Landscape lays one centred row of 13 in the space below the instruction box: w 1280
            // and width 82 give a first left of (1280 - 1066 - 36) / 2 + 2 = 91.
            int cardT = instructionB + ( (h - instructionB) - cardH - 2)/2;
            int cardL = ( ( w - ( cardW * 13 ) - ( (cardGap*12) ) ) / 2 ) + 2;
            int cardB = cardT + cardH;
            for ( int i = 0; i < 13; i++ )
            {
                Rect cardRect = cardRects.get( i );
                ImageView cc = cardHolders.get( i );
                int cardR = cardL + cardW;
                cardRect.set( cardL, cardT, cardR, cardB );
                layout( cc, cardRect );
                ImageView card = cardDealt.get( i );
                // The helper skips null entries, so empty slots show only their holder.
                layout( card, cardRect );
                cardL += cardGap + cardW;
            }
        }
        else
        {
            // Portrait lays seven cards then six in two centred rows 2 px apart: w 720 and width
            // 99 give a first left of 6 for the top row and 57 for the bottom row.
            int cardT = instructionB + ( (h - instructionB) - ( cardH * 2 ) - 4)/2;
            int cardL = ( ( w - ( cardW * 7 ) - ( cardGap * 6 ) ) / 2 ) + 2;
            int cardB = cardT + cardH;
            for ( int i = 0; i < 13; i++ )
            {
                Rect cardRect = cardRects.get( i );
                if ( i == 7 )
                {
                    cardT = cardT + cardH + 2;
                    cardB = cardT + cardH;
                    cardL = ( ( w - ( cardW * 6 ) - ( cardGap * 5 ) ) / 2 ) + 2;
                }
                ImageView cc = cardHolders.get( i );
                int cardR = cardL + cardW;
                cardRect.set( cardL, cardT, cardR, cardB );
                layout( cc, cardRect );
                ImageView card = cardDealt.get( i );
                layout( card, cardRect );
                cardL += cardGap + cardW;
            }
        }
        // The play area's sides are the inner edges of the four player panels.
        playAreaRect.set( leftPanelR, topPanelB, rightPanelL, bottomPanelT );
        playAreaCenter.set( playAreaRect.centerX(), playAreaRect.centerY() );
        // bidH still holds the South bid number's height from above, so the end rect is one
        // profile width wide and one bid height tall.
        bidAnimationEndRect.set( playAreaCenter.x-(profileImgW/2), playAreaCenter.y-(bidH/2), playAreaCenter.x+(profileImgW/2), playAreaCenter.y+(bidH/2) );
        // Table cards form a cross around the centre. North and South may overlap their panels by
        // 20% of a card height, 26 px for 133, and a slot that would reach further is moved back
        // toward the centre to that limit.
        int overLapH = (int) ( cardH * 0.2 );
        cardRectMap.get( North ).set( playAreaCenter.x - (int) ( cardW * 0.5 ),
            playAreaCenter.y - (int) ( cardH * 1.5 ),
            playAreaCenter.x + (int) ( cardW * 0.5 ),
            playAreaCenter.y - (int) ( cardH * 0.5 ) );
        if ( cardRectMap.get( North ).top < playAreaRect.top - overLapH )
        {
            cardRectMap.get( North ).set( playAreaCenter.x - (int) ( cardW * 0.5 ),
                playAreaRect.top - overLapH,
                playAreaCenter.x + (int) ( cardW * 0.5 ), playAreaRect.top
                    - overLapH + cardH );
        }
        cardRectMap.get( South ).set( playAreaCenter.x - (int) ( cardW * 0.5 ),
            playAreaCenter.y + (int) ( cardH * 0.5 ),
            playAreaCenter.x + (int) ( cardW * 0.5 ),
            playAreaCenter.y + (int) ( cardH * 1.5 ) );
        if ( cardRectMap.get( South ).bottom > playAreaRect.bottom + overLapH )
        {
            cardRectMap.get( South ).set( playAreaCenter.x - (int) ( cardW * 0.5 ),
                playAreaRect.bottom + overLapH - cardH,
                playAreaCenter.x + (int) ( cardW * 0.5 ), playAreaRect.bottom
                    + overLapH );
        }
        cardRectMap.get( West ).set( playAreaCenter.x - (int) ( cardW * 1.5 ),
            playAreaCenter.y - (int) ( cardH * 0.5 ),
            playAreaCenter.x - (int) ( cardW * 0.5 ),
            playAreaCenter.y + (int) ( cardH * 0.5 ) );
        cardRectMap.get( East ).set( playAreaCenter.x + (int) ( cardW * 0.5 ),
            playAreaCenter.y - (int) ( cardH * 0.5 ),
            playAreaCenter.x + (int) ( cardW * 1.5 ),
            playAreaCenter.y + (int) ( cardH * 0.5 ) );
        
        // Off-table rects lie beyond the play area: North above it, South starting at the bottom
        // edge b, West and East one card width past the sides. Only their left and top feed the
        // animation offsets.
        cardWiningToRectMap.get( North )
            .set( playAreaCenter.x - (int) ( cardW * 0.5 ),
                playAreaRect.top - ( cardH * 2 ),
                playAreaCenter.x + (int) ( cardW * 0.5 ),
                playAreaRect.top - ( cardH * 3 ) );
        cardWiningToRectMap.get( South ).set( playAreaCenter.x - (int) ( cardW * 0.5 ),
            b, playAreaCenter.x + (int) ( cardW * 0.5 ), b + cardH );
        cardWiningToRectMap.get( West ).set( playAreaRect.left - (cardW * 2),
            playAreaCenter.y - (int) ( cardH * 0.5 ),
            playAreaRect.left - (cardW * 1),
            playAreaCenter.y + (int) ( cardH * 0.5 ) );
        cardWiningToRectMap.get( East ).set( playAreaRect.right  + (cardW * 1),
            playAreaCenter.y - (int) ( cardH * 0.5 ),
            playAreaRect.right + (cardW * 2),
            playAreaCenter.y + (int) ( cardH * 0.5 ) );


        //Layout functions for Bid Button
        TextView firstBidBtn = bidButtons.get(0);
        int bidBtnW = firstBidBtn.getMeasuredWidth();
        // Seven buttons share the width with eight equal gaps, margins included; the leftover
        // vertical room is split into three gaps around the two rows. For w 720 and button 99 the
        // gap is 3 and the first left is 4.
        int bidHGap = (w - (bidBtnW * 7))/8;
        int bidVGap = ((instructionT-leftPanelB) - (bidBtnW*2))/3;
        int bidT = leftPanelB + bidVGap;
        int bidB = bidT + bidBtnW;
        int bidL = ((w - ((bidBtnW * 7) + (bidHGap*8)))/2) + bidHGap;
        for(int index=0; index <=13; index++)
        {
            // Buttons 0 to 6 fill the first row and 7 to 13 the second, which restarts from the
            // same left.
            if(index == 7)
            {
                bidT = bidB + bidVGap;
                bidB = bidT + bidBtnW;
                bidL = ((w - ((bidBtnW * 7) + (bidHGap*8)))/2) + bidHGap;
            }
            int bidR = bidL+bidBtnW;
            BidButton bidButton = bidButtons.get(index);
            bidButton.layout( bidL, bidT, bidR, bidB );
            bidL+=(bidBtnW+bidHGap);
        }
        // Layout Arrow Views
        int arrowW = (int)(topPanelW*.4);
        int northArrowL = topPanelW/2+topPanelL-arrowW/2;
        int northArrowT= topPanelB+2;
        int northArrowR = northArrowL+arrowW;
        int northArrowB = northArrowT+arrowW+2;
        arrowViewRect.get( North ).set( northArrowL, northArrowT, northArrowR, northArrowB );
        
        int southArrowL = northArrowL;
        int southArrowT= bottomPanelT-arrowW;
        int southArrowR = northArrowR;
        // While the bid buttons are up, the South arrow moves up to just above the side panels'
        // bottom edge, which is above the first button row.
        if(showArrowAboveBid)
        {
            southArrowT= leftPanelB-arrowW-2;
        }
        int southArrowB = southArrowT+arrowW;
        arrowViewRect.get( South ).set( southArrowL, southArrowT, southArrowR, southArrowB );
  
        int eastArrowL = rightPanelL-arrowW;
        int eastArrowT= leftPanelH/2+rightPanelT-arrowW/2;
        int eastArrowR = rightPanelL;
        int eastArrowB = eastArrowT+arrowW;
        arrowViewRect.get( East ).set( eastArrowL, eastArrowT, eastArrowR, eastArrowB );
        
        int westArrowL = leftPanelR;
        int westArrowT= eastArrowT;
        int westArrowR = leftPanelR+arrowW;
        int westArrowB = eastArrowB;
        arrowViewRect.get( West ).set( westArrowL, westArrowT, westArrowR, westArrowB );
    
        //Speech Bubble Layout
        TextView northChatTextView =  chatSpeechMap.get( North ).getTextView();
        float northSbL = northProfileR;
        float northSbR = Math.min(leaveButtonR, northChatTextView.getMeasuredWidth()+topScoreR+10);
        float northSbT = topPanelT;
        float northSbB = Math.min(cardRectMap.get( North ).top, northChatTextView.getMeasuredHeight()+northSbT+10);
        float northSbPx = 0;
        float northSbPy = northProfileT+10;
        // The text rect is relative to the bubble's own top-left corner, starting at the span
        // between the profile and the round text.
        float northSbRL = topScoreR-northProfileR;
        float northSbRR = northSbR-northSbL;
        float northSbRT = 0;
        float northSbRB = northSbB-northSbT;
        sBPoint.get( North ).set( northSbPx, northSbPy );
        sBRect.get( North ).set( northSbL,  northSbT, northSbR, northSbB );
        sBTextRect.get( North ).set( northSbRL,  northSbRT,  northSbRR, northSbRB);
        
        TextView eastChatTextView = chatSpeechMap.get( East ).getTextView();
        // East's bubble ends at the profile's top and at the panel's right edge, but reaches no
        // further left than North's card slot and no higher than 10 px below that slot's top.
        int eastMaxSbL = cardRectMap.get( North ).right;
        int eastSbL = rightPanelR - (eastChatTextView.getMeasuredWidth()+10);
        eastSbL = Math.max(eastSbL, eastMaxSbL);
        int eastSbR = rightPanelR;
        int eastMaxSbT = cardRectMap.get( North ).top+10;
        int eastSbT = eastProfileImgT- (eastChatTextView.getMeasuredHeight()+30);
        eastSbT = Math.max(eastSbT, eastMaxSbT);
        int eastSbB = eastProfileImgT;
        int eastSbPx = eastSbR-eastSbL-30;
        int eastSbPy = eastSbB-eastSbT;
        int eastSbRL = 0; 
        int eastSbRR = eastSbR-eastSbL;
        int eastSbRT = 0;
        int eastSbRB = eastSbB-eastSbT-20;
        sBRect.get( East ).set( eastSbL,  eastSbT, eastSbR, eastSbB );
        sBPoint.get( East ).set( eastSbPx, eastSbPy );
        sBTextRect.get( East ).set( eastSbRL,  eastSbRT,  eastSbRR, eastSbRB);
        
        TextView westChatTextView = chatSpeechMap.get( West ).getTextView();
        // West's bubble starts at x 0, stops 5 px short of North's card slot, and rises no higher
        // than the bottom of the West total score box.
        int westSbL = 0;
        int westSbR = westChatTextView.getMeasuredWidth()+10;
        int westMaxSbR = cardRectMap.get( North ).left-5;
        westSbR = Math.min(westSbR, westMaxSbR);
        int westSbT = (westScoreT-20)-westChatTextView.getMeasuredHeight();
        int westMaxSbT = westTotalScoreB;
        westSbT = Math.max(westSbT, westMaxSbT);
        int westSbB = westProfileImgT;
        int westSbPx = 20;
        int westSbPy = westSbB-westSbT;
        int westSbRL = 0; 
        int westSbRR = westSbR-westSbL;
        int westSbRT = 0;
        int westSbRB = westChatTextView.getMeasuredHeight()+10;
        sBRect.get( West ).set( westSbL,  westSbT, westSbR, westSbB );
        sBPoint.get( West ).set( westSbPx, westSbPy );
        sBTextRect.get( West ).set( westSbRL,  westSbRT,  westSbRR, westSbRB);
        
        // Sides without a table card are skipped by the helper's null check; South has no bubble,
        // so only the other sides get one.
        for ( Side each : Side.values() )
        {
            layout( cardsPlayed.get( each ), cardRectMap.get( each ) );
            layout( bidAnimationViewMap.get( each ), bidAnimationRectMap.get( each ) );
            layout(arrowViewMap.get( each ), arrowViewRect.get( each ));
            if(each != South)
            {
                chatSpeechMap.get( each ).setTextBound(sBTextRect.get( each ), sBPoint.get( each ), 10);
                SpeechBubble chatBox =  chatSpeechMap.get( each );
                layout(chatBox, sBRect.get( each ));
            }
        }
    }

    /**
     * Stacks the total score boxes at the top-left corner and returns the bottom of the West box.
     * In Partnership, East goes under North, South 2 px lower than that and West beside South;
     * setPartnershipType hides West and South in this mode. In Solo, North and East share the
     * first row, and South and West share a second row 2 px below.
     */
    private int layoutTotalScore(
        int l, int t )
    {
        int westTotalScoreB;
        if(partnershipType==PartnershipType.Partnership)
        {
        TextView northTotalScore = totalScoreMap.get( North );
        int northTotalScoreL = l ;
        int northTotalScoreT = t ;
        int northTotalScoreR =  northTotalScoreL + northTotalScore.getMeasuredWidth();
        int northTotalScoreB = northTotalScoreT + northTotalScore.getMeasuredHeight();
        northTotalScore.layout( northTotalScoreL, northTotalScoreT, northTotalScoreR, northTotalScoreB );
        TextView eastTotalScore = totalScoreMap.get( East );
        int eastTotalScoreL = northTotalScoreL;
        int eastTotalScoreT = northTotalScoreB;
        int eastTotalScoreR =  eastTotalScoreL + eastTotalScore.getMeasuredWidth();
        int eastTotalScoreB = eastTotalScoreT + eastTotalScore.getMeasuredHeight();
        eastTotalScore.layout( eastTotalScoreL, eastTotalScoreT, eastTotalScoreR, eastTotalScoreB );
        TextView southTotalScore = totalScoreMap.get( South );
        int southTotalScoreL = northTotalScoreL;
        int southTotalScoreT = northTotalScoreB + 2;
        int southTotalScoreR =  southTotalScoreL + southTotalScore.getMeasuredWidth();
        int southTotalScoreB = southTotalScoreT + southTotalScore.getMeasuredHeight();
        southTotalScore.layout( southTotalScoreL, southTotalScoreT, southTotalScoreR, southTotalScoreB );
        TextView westTotalScore = totalScoreMap.get( West );
        int westTotalScoreL = southTotalScoreR;
        int westTotalScoreT = southTotalScoreT;
        int westTotalScoreR =  westTotalScoreL + westTotalScore.getMeasuredWidth();
        westTotalScoreB = westTotalScoreT + westTotalScore.getMeasuredHeight();
        westTotalScore.layout( westTotalScoreL, westTotalScoreT, westTotalScoreR, westTotalScoreB );
        }
        else
        {
            TextView northTotalScore =totalScoreMap.get( North );
            int northTotalScoreL = l ;
            int northTotalScoreT = t;
            int northTotalScoreR =  northTotalScoreL + northTotalScore.getMeasuredWidth();
            int northTotalScoreB = northTotalScoreT + northTotalScore.getMeasuredHeight();
            northTotalScore.layout( northTotalScoreL, northTotalScoreT, northTotalScoreR, northTotalScoreB );
            TextView eastTotalScore = totalScoreMap.get( East );
            int eastTotalScoreL = northTotalScoreR;
            int eastTotalScoreT = northTotalScoreT;
            int eastTotalScoreR =  eastTotalScoreL + eastTotalScore.getMeasuredWidth();
            int eastTotalScoreB = eastTotalScoreT + eastTotalScore.getMeasuredHeight();
            eastTotalScore.layout( eastTotalScoreL, eastTotalScoreT, eastTotalScoreR, eastTotalScoreB );
            TextView southTotalScore = totalScoreMap.get( South );
            int southTotalScoreL = northTotalScoreL;
            int southTotalScoreT = northTotalScoreB + 2;
            int southTotalScoreR =  southTotalScoreL + southTotalScore.getMeasuredWidth();
            int southTotalScoreB = southTotalScoreT + southTotalScore.getMeasuredHeight();
            southTotalScore.layout( southTotalScoreL, southTotalScoreT, southTotalScoreR, southTotalScoreB );
            TextView westTotalScore = totalScoreMap.get( West );
            int westTotalScoreL = southTotalScoreR;
            int westTotalScoreT = southTotalScoreT;
            int westTotalScoreR =  westTotalScoreL + westTotalScore.getMeasuredWidth();
            westTotalScoreB = westTotalScoreT + westTotalScore.getMeasuredHeight();
            westTotalScore.layout( westTotalScoreL, westTotalScoreT, westTotalScoreR, westTotalScoreB );
        }
        return westTotalScoreB;
    }

    /**
     * Float bounds are cut to whole pixels; a null view is ignored.
     */
    private void layout(
        View view,
        RectF rect )
    {
        if ( view != null )
        {
            view.layout( (int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom );
        }
    }
    private void layout(
        View view,
        Rect rect )
    {
        // A null view is ignored, which is what lets onLayout pass empty hand slots and missing
        // table cards.
        if ( view != null )
            view.layout( rect.left, rect.top, rect.right, rect.bottom );
    }

    /**
     * Leaves South out, so get(South) on these maps returns null.
     */
    private static Map<Side, RectF> initChatRectF()
    {
        Map<Side, RectF> map = new EnumMap<Side, RectF>( Side.class );
        for ( Side each : Side.values() )
        {
            if(each != South)
            {
                map.put( each, new RectF() );
            }
        }
        return map;
    }
    private static Map<Side, Rect> initChatRect()
    {
        Map<Side, Rect> map = new EnumMap<Side, Rect>( Side.class );
        for ( Side each : Side.values() )
        {
            if(each != South)
            {
                map.put( each, new Rect() );
            }
        }
        return map;
    }
    private static Map<Side, PointF> initChatPoint()
    {
        Map<Side, PointF> map = new EnumMap<Side, PointF>( Side.class );
        for ( Side each : Side.values() )
        {
            if(each != South)
            {
                map.put( each, new PointF() );
            }
        }
        return map;
    }

    /**
     * Every Side value gets its own mutable Rect, which onLayout rewrites in place.
     */
    private static Map<Side, Rect> initRect()
    {
        Map<Side, Rect> map = new EnumMap<Side, Rect>( Side.class );
        for ( Side each : Side.values() )
        {
            map.put( each, new Rect() );
        }
        return map;
    }

    private static Map<Side, Point> initPoints()
    {
        Map<Side, Point> map = new EnumMap<Side, Point>( Side.class );
        for ( Side each : Side.values() )
        {
            map.put( each, new Point() );
        }
        return map;
    }

    private static List<Point> initCardPoints()
    {
        List<Point> list = new ArrayList<Point>( 13 );
        for ( int i = 0; i < 13; i++ )
            list.add( new Point() );
        return list;
    }

    /**
     * One reusable Rect per hand slot, rewritten in place by onLayout.
     */
    private static List<Rect> initCardRect()
    {
        List<Rect> list = new ArrayList<Rect>( 13 );
        for ( int i = 0; i < 13; i++ )
            list.add( new Rect() );
        return list;
    }

    /**
     * Replaces the instruction text; when the flag is true the text also pulses, growing to 120%
     * in 100 ms and shrinking back in another 100 ms, scaled about its horizontal centre and
     * bottom edge so it stays on its baseline.
     */
    public void setInstructionTxt(
        String msg,
        boolean red )
    {
        instruction.setText( msg );
        if ( red )
        {
            ScaleAnimation scaleAnimation = new ScaleAnimation( 1, 1.2f, 1, 1.2f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF,
                1.0f );
            scaleAnimation.setDuration( 100 );
            scaleAnimation.setAnimationListener( new Animation.AnimationListener()
            {

                @Override
                public void onAnimationStart(
                    Animation animation )
                {

                }

                @Override
                public void onAnimationRepeat(
                    Animation animation )
                {

                }

                @Override
                public void onAnimationEnd(
                    Animation animation )
                {
                    // The return scale starts from 1.2 so it picks up where the first one ended.
                    ScaleAnimation scaleAnimation = new ScaleAnimation( 1.2f, 1,
                        1.2f, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                        ScaleAnimation.RELATIVE_TO_SELF, 1.0f );
                    scaleAnimation.setDuration( 100 );
                    instruction.startAnimation( scaleAnimation );
                }
            } );
            instruction.startAnimation( scaleAnimation );
        }
    }

    /**
     * The live map is returned, and its rects change on each layout pass.
     */
    public Map<Side, Rect> getCardRectMap()
    {
        return cardRectMap;
    }

    /**
     * Any non-null, non-empty name other than exactly "Partnership" selects Solo, so "Solo" and
     * "partnership" both do; null or empty selects Partnership. Each branch swaps the profile,
     * score box and panel images, sets which total scores show and restyles the bid numbers; the
     * new mode changes sizes only on the next measure and layout pass.
     */
    public void setPartnershipType(
        String partnershipType )
    {
        Context context = getContext();
        if(partnershipType != null && !partnershipType.isEmpty() &&
          ! PartnershipType.Partnership.name().equals(partnershipType)) 
        {
            this.partnershipType = PartnershipType.Solo;
            profileImageMap.get( West ).setImageResource( R.drawable.solo_smiley_west );
            profileImageMap.get( East ).setImageResource( R.drawable.solo_smiley_east );
            profileImageMap.get( North ).setImageResource( R.drawable.solo_smiley_north );
            profileImageMap.get( South ).setImageResource( R.drawable.solo_smiley_south );

            totalScoreMap.get( West ).setBackgroundResource( R.drawable.west_solo_score_bg  );
            totalScoreMap.get( East ).setBackgroundResource( R.drawable.east_solo_score_bg );
            totalScoreMap.get( North ).setBackgroundResource( R.drawable.north_solo_score_bg );
            totalScoreMap.get( South ).setBackgroundResource( R.drawable.south_solo_score_bg );

            panelMap.get( West ).setImageResource( R.drawable.solo_west_player_panel );
            panelMap.get( East ).setImageResource( R.drawable.solo_east_player_panel );
            panelMap.get( North ).setImageResource( R.drawable.solo_north_player_panel );
            panelMap.get( South ).setImageResource( R.drawable.solo_south_player_panel );
            
            // Solo shows all four total score boxes, one per player.
            totalScoreMap.get( West ).setVisibility( View.VISIBLE);
            totalScoreMap.get( East ).setVisibility( View.VISIBLE);
            totalScoreMap.get( North ).setVisibility( View.VISIBLE);
            totalScoreMap.get( South ).setVisibility( View.VISIBLE);  
            
         
            bidAnimationViewMap.get( West ).setTextAppearance( context, R.style.WestBidAnimation );
            bidAnimationViewMap.get( East ).setTextAppearance( context, R.style.EastBidAnimation );
            bidAnimationViewMap.get( North ).setTextAppearance( context, R.style.NorthBidAnimation);
            bidAnimationViewMap.get( South ).setTextAppearance( context, R.style.SouthBidAnimation);
            
            
        }
        else 
        {
            this.partnershipType = PartnershipType.Partnership;
            profileImageMap.get( West ).setImageResource( R.drawable.green_profile_icon );
            profileImageMap.get( East ).setImageResource( R.drawable.green_profile_icon );
            profileImageMap.get( North ).setImageResource( R.drawable.red_profile_icon );
            profileImageMap.get( South ).setImageResource( R.drawable.red_profile_icon );
            
            totalScoreMap.get( West ).setBackgroundResource( R.drawable.green_score_bg );
            totalScoreMap.get( East ).setBackgroundResource( R.drawable.green_score_bg );
            totalScoreMap.get( North ).setBackgroundResource( R.drawable.red_score_bg  );
            totalScoreMap.get( South ).setBackgroundResource( R.drawable.red_score_bg );
            
            panelMap.get( West ).setImageResource( R.drawable.green_panel_left );
            panelMap.get( East ).setImageResource( R.drawable.green_panel_right );
            panelMap.get( North ).setImageResource( R.drawable.red_panel_top  );
            panelMap.get( South ).setImageResource( R.drawable.red_panel_bottom );
            
            // Partnership shows only the North and East boxes, one per team in the stacked layout.
            totalScoreMap.get( West ).setVisibility( View.GONE );
            totalScoreMap.get( East ).setVisibility( View.VISIBLE);
            totalScoreMap.get( North ).setVisibility( View.VISIBLE);
            totalScoreMap.get( South ).setVisibility( View.GONE);
            
            bidAnimationViewMap.get( West ).setTextAppearance( context, R.style.GreenBidAnimation );
            bidAnimationViewMap.get( East ).setTextAppearance( context, R.style.GreenBidAnimation );
            bidAnimationViewMap.get( North ).setTextAppearance( context, R.style.RedBidAnimation);
            bidAnimationViewMap.get( South ).setTextAppearance( context, R.style.RedBidAnimation);
            
        }
    }
    
   
}
