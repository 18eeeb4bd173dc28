/*
 * Shows a dialog that replays the last trick card by card and then marks who won it. The dialog's
 * only content is a LastRoundPopup built from the round's JSON, and onStart starts its replay.
 * animateTrick fades in one card at a time, starting with the trick leader and moving on with
 * Side.next. Each fade's end listener calls it again until four cards are shown, then calls
 * showWinner. showWinner frames the winning card, dims the other cards and fades in the
 * description. onMeasure sizes the background from its aspect ratio and the stacked children, and
 * onLayout places the cards in a cross with the description and OK button below.
 */
package com.telreno.spades.view;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;
import com.telreno.spades.Side;
import com.telreno.spades.Team;
import com.telreno.spades.service.offline.RobotData;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;

public class LastRoundDialog extends Dialog {

  /**
   * The dialog's whole content view; it is built in the constructor and animated from onStart.
   */
  private final LastRoundPopup popup;

  public LastRoundDialog(SRActivity activity, JSONObject round,
      int cp, Map<Side, Rect> cardRects, RobotData.PartnershipType partnershipType) {
    super(activity, R.style.SpadesDialog);
    popup = new LastRoundPopup(activity, round, cp, cardRects, partnershipType);
    setContentView(popup);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Starts the card-by-card replay when the dialog starts; the cards appear only as this
    // sequence adds them.
    popup.animateTrick();
  }

  class LastRoundPopup extends ViewGroup {

    private final RobotData.PartnershipType partnershipType;

    /**
     * Seat whose card is revealed next. It starts at trickLeader and animateTrick advances it
     * after each card starts fading in.
     */
    private Side currentSide;
    private final Side trickWinner;
    private final Side trickLeader;
    /**
     * EnumMap, so showWinner visits seats in Side's declaration order, not in play order.
     */
    private final Map<Side, CardView> cardViews = new EnumMap<>(Side.class);
    private final TextView description;
    /**
     * Milliseconds used for each card fade-in, the dimming of losing cards and the description
     * fade-in.
     */
    private long duration = 500;
    /**
     * Cards still to reveal. Each fade-in end decrements it, so 4 becomes 3, 2, 1, 0, and the end
     * of the fourth fade calls showWinner.
     */
    private int count = 4;
    private final TextView header;
    private final ImageView okBtn;
    /**
     * Its drawable's intrinsic height/width ratio drives the popup's sizing in onMeasure.
     */
    private ImageView bgImage;
    /**
     * Only the South rectangle's width and height are read; all four cards are measured to that
     * size.
     */
    private Map<Side, Rect> cardRects;

    public LastRoundPopup(SRActivity activity,
        JSONObject round, int cp, Map<Side, Rect> cardRects,
        RobotData.PartnershipType partnershipType) {
      super(activity);
      this.cardRects = cardRects;
      this.partnershipType = partnershipType;

      bgImage = new ImageView(activity);
      bgImage.setScaleType(ImageView.ScaleType.FIT_XY);
      bgImage.setImageResource(R.drawable.last_round_popup_bg);
      addView(bgImage);

      description = new TextView(activity);
      description.setTextAppearance(activity, R.style.LoginInstruction);
      description.setGravity(Gravity.CENTER);
      // Hidden until showWinner's fade ends, but it is still measured and laid out because
      // INVISIBLE keeps its space.
      description.setVisibility(View.INVISIBLE);
      addView(description);

      header = new TextView(activity);
      header.setTextAppearance(activity, R.style.Instruction);
      header.setText("LAST ROUND");
      header.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      addView(header);

      // optInt yields 0 when the key is absent. Side.pivot with cp turns the JSON seat index into
      // the Side that is drawn.
      int iTrickLeader = round.optInt("trickLeader");
      trickLeader = Side.pivot(cp, iTrickLeader);
      currentSide = trickLeader;

      // Cards are keyed "0" to "3" by seat index and go through the same pivot as the leader and
      // winner, so each card lands on the matching Side.
      JSONObject oCards = round.optJSONObject("cards");
      for (int i = 0; i < 4; i++) {
        String card = oCards.optString(String.valueOf(i));
        Side side = Side.pivot(cp, i);
        CardView cardView = new CardView(activity, card);
        cardViews.put(side, cardView);
      }

      int iTrickWinner = round.optInt("trickWinner");
      trickWinner = Side.pivot(cp, iTrickWinner);

      // The initial green is always overwritten. In partnership games the text is red or green by
      // the winner's team; otherwise defaultSoloStyle picks a per-seat style.
      int style = R.style.GreenTextStyle;
      if (partnershipType == RobotData.PartnershipType.Partnership) {
        Team team = trickWinner.getTeam();
        style = (team == Team.Red ? R.style.RedTextStyle : R.style.GreenTextStyle);
      } else {
        style = defaultSoloStyle(trickWinner);
      }
      SpannableStringBuilder sb = new SpannableStringBuilder();
      sb.append(trickWinner.name());
      TextAppearanceSpan teamSpan = new TextAppearanceSpan(getContext(), style);
      // The span end is captured before the suffix is appended, so only the name is styled. For
      // "North", the span covers 0 to 5 and " won this trick." stays plain.
      int teamSpanEnd = sb.length();
      sb.append(" won this trick.");
      sb.setSpan(teamSpan, 0, teamSpanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      description.setText(sb);

      okBtn = new ImageView(getContext());
      okBtn.setImageResource(R.drawable.ok_btn);
      okBtn.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          // This resolves to the outer LastRoundDialog's dismiss, so OK closes the whole dialog.
          dismiss();
        }

      });
      addView(okBtn);

    }

    /**
     * Adds the card view for currentSide only now, so unrevealed cards are not drawn. The end
     * listener either recurses for the next seat or shows the winner, which makes the four reveals
     * strictly sequential.
     */
    public void animateTrick() {
      final CardView cardView = cardViews.get(currentSide);
      addView(cardView);
      AlphaAnimation animation = new AlphaAnimation(0f, 1f);
      animation.setDuration(duration);
      animation.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          count--;
          if (count <= 0) {
            showWinner();
          } else {
            animateTrick();
          }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

      });
      cardView.startAnimation(animation);
      // Advanced right after the fade starts, so the recursive call from onAnimationEnd picks the
      // following seat.
      currentSide = currentSide.next();
    }

    /**
     * Runs once after all four cards are visible. The winner gets the trick_win background, with a
     * 3px padding so the frame shows around the card. The others fade from full to half opacity.
     */
    public void showWinner() {
      for (Map.Entry<Side, CardView> cardViewEntry : cardViews.entrySet()) {
        CardView cardView = cardViewEntry.getValue();
        if (cardViewEntry.getKey() == trickWinner) {
          cardView.setBackgroundResource(R.drawable.trick_win);
          cardView.setPadding(3, 3, 3, 3); // TODO Size is fixed pixel rather than DIP
        } else {
          AlphaAnimation animation = new AlphaAnimation(1.0f, 0.5f);
          animation.setDuration(duration);
          // Fill settings keep the cards at 0.5 alpha after the animation ends; without them they
          // would snap back to opaque.
          animation.setFillEnabled(true);
          animation.setFillAfter(true);
          cardView.startAnimation(animation);
        }
      }

      AlphaAnimation animation = new AlphaAnimation(0f, 1f);
      animation.setDuration(duration);
      animation.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // Visibility is switched on only at the end, so the text stays shown once the fade-in
          // completes.
          description.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

      });
      description.startAnimation(animation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // First pass: assume the background is 75% of the screen width to size the header,
      // description and margin. For sw=1000 that gives bgImageW=750 and margin=75. With a 400x300
      // drawable, ratio=0.75 and bgImageH=562, so the header may be at most 224 high and the
      // description is exactly 600 wide.
      int sw = MeasureSpec.getSize(widthMeasureSpec);
      int sh = MeasureSpec.getSize(heightMeasureSpec);

      Drawable d = bgImage.getDrawable();
      final float ratio = (float) d.getIntrinsicHeight() / (float) d.getIntrinsicWidth();

      int bgImageW = (int) (sw * .75f);
      int bgImageH = (int) (bgImageW * ratio);
      int margin = (int) (bgImageW * .1);
      
      int wMs = MeasureSpec.makeMeasureSpec(bgImageW, MeasureSpec.EXACTLY);
      header.measure(wMs,
          MeasureSpec.makeMeasureSpec((int) (bgImageH * .4), MeasureSpec.AT_MOST));
      description.measure(
          MeasureSpec.makeMeasureSpec(bgImageW - (margin * 2), MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(bgImageH, MeasureSpec.AT_MOST));

      
      // Every card gets the exact size of the South card rectangle.
      int cardWms = MeasureSpec.makeMeasureSpec(cardRects.get(Side.South).width(), MeasureSpec.EXACTLY);
      int cardHms = MeasureSpec.makeMeasureSpec(cardRects.get(Side.South).height(), MeasureSpec.EXACTLY);
      for (Side side : Side.values()) {
        cardViews.get(side).measure(cardWms, cardHms);
      }

      // The button may be up to 30% of the screen wide, and its height is capped by the drawable's
      // aspect. For sw=1000 and a 200x80 drawable, btnW=300, btnRatio=2.5 and btnH=min(sh,120).
      int btnW = (int) (sw * .3);
      int btnH = sh;
      Drawable btnDrawable = okBtn.getDrawable();
      float btnRatio = (float) btnDrawable.getIntrinsicWidth()
          / (float) btnDrawable.getIntrinsicHeight();
      btnH = Math.min(btnH, (int) (btnW / btnRatio));
      int btnWms = MeasureSpec.makeMeasureSpec(btnW, MeasureSpec.AT_MOST);
      int btnHms = MeasureSpec.makeMeasureSpec(btnH, MeasureSpec.AT_MOST);
      okBtn.measure(btnWms, btnHms);

      int measuredHeight = header.getMeasuredHeight();
      // Second pass: the background height becomes the sum of the stacked content. That is the
      // header, three card rows (North, West/East, South), the button, the description and four
      // margins. The width is then derived from the ratio to keep the image's aspect.
      bgImageH = measuredHeight + (cardViews.get(Side.South).getMeasuredHeight() * 3)
          + okBtn.getMeasuredHeight() + description.getMeasuredHeight() + margin * 4;
      bgImageW = (int) (bgImageH / ratio);
      bgImage.measure(MeasureSpec.makeMeasureSpec(bgImageW, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(bgImageH, MeasureSpec.EXACTLY));

      // The popup's own size comes from the incoming specs; all children were measured above.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
      int h = b - t;
      int w = r - l;
      int bgImageW = (int) (w * .75f);
      // Same formula as onMeasure's first pass, applied to the laid-out width.
      int margin = (int) (bgImageW * .1);
      
      int widthAfterMargin = bgImage.getMeasuredWidth() - margin * 2;

      int spacing = (int) (widthAfterMargin * 0.06);
      
      // The background is centred both ways in the popup.
      int bgImageL = (w - bgImage.getMeasuredWidth()) / 2;
      int bgImageR = bgImageL + bgImage.getMeasuredWidth();
      int bgImageT = (h - bgImage.getMeasuredHeight()) / 2;
      int bgImageB = bgImageT + bgImage.getMeasuredHeight();
      bgImage.layout(bgImageL, bgImageT, bgImageR, bgImageB);

      // The header sits one margin in from the background's top-left corner.
      int headerL = bgImageL + margin;
      int headerR = headerL + header.getMeasuredWidth();
      int headerT = bgImageT + margin;
      int headerB = headerT + header.getMeasuredHeight();
      header.layout(headerL, headerT, headerR, headerB);

      // Layout card of South
      CardView sCardView = cardViews.get(Side.South);
      // Three card heights form a block centred vertically, and South takes its bottom row, raised
      // by margin. For h=1000 and a card height of 150: (1000-450)/2 + 300 - margin.
      int sCardViewL = (w - sCardView.getMeasuredWidth()) / 2;
      int sCardViewR = sCardViewL + sCardView.getMeasuredWidth();
      int sCardViewT = (h - (sCardView.getMeasuredHeight() * 3)) / 2
          + (sCardView.getMeasuredHeight() * 2) - margin;
      int sCardViewB = sCardViewT + sCardView.getMeasuredHeight();
      sCardView.layout(sCardViewL, sCardViewT, sCardViewR, sCardViewB);

      // layout card North
      CardView nCardView = cardViews.get(Side.North);
      int nCardViewL = sCardViewL;
      int nCardViewR = sCardViewR;
      // Two card heights above South, leaving one row between them for West and East.
      int nCardViewT = sCardViewT - (nCardView.getMeasuredHeight() * 2);
      int nCardViewB = nCardViewT + nCardView.getMeasuredHeight();
      nCardView.layout(nCardViewL, nCardViewT, nCardViewR, nCardViewB);

      // Layout card of West
      CardView wCardView = cardViews.get(Side.West);
      // Directly left of the South column, one card height up, in the middle row.
      int wCardViewL = sCardViewL - wCardView.getMeasuredWidth();
      int wCardViewR = wCardViewL + wCardView.getMeasuredWidth();
      int wCardViewT = sCardViewT - (wCardView.getMeasuredHeight());
      int wCardViewB = wCardViewT + wCardView.getMeasuredHeight();
      wCardView.layout(wCardViewL, wCardViewT, wCardViewR, wCardViewB);

      // Layout card of East
      CardView eCardView = cardViews.get(Side.East);
      // Mirrors West on the right of the South column, in the same row.
      int eCardViewL = sCardViewR;
      int eCardViewR = eCardViewL + eCardView.getMeasuredWidth();
      int eCardViewT = wCardViewT;
      int eCardViewB = wCardViewB;
      eCardView.layout(eCardViewL, eCardViewT, eCardViewR, eCardViewB);

      // Layout Bottom Label
      int bottomLabelL = bgImageL + (bgImageR - bgImageL - description.getMeasuredWidth()) / 2;
      int bottomLabelR = bottomLabelL + description.getMeasuredWidth();
      int bottomLabelT = sCardViewB + 3;
      int bottomLabelB = bottomLabelT + description.getMeasuredHeight();
      description.layout(bottomLabelL, bottomLabelT, bottomLabelR, bottomLabelB);

      // Layout Button
      int btnT = bottomLabelB + margin;
      int btnB = btnT + okBtn.getMeasuredHeight();
      int btnL = (w - okBtn.getMeasuredWidth()) / 2;
      int btnR = btnL + okBtn.getMeasuredWidth();
      okBtn.layout(btnL, btnT, btnR, btnB);
    }

    /**
     * Maps each seat to its win text style; any other value falls back to green.
     */
    private int defaultSoloStyle(Side side) {
      int style;
      switch (side) {
        case West:
          style = R.style.WestWinTextStyle;
          break;
        case East:
          style = R.style.EastWinTextStyle;
          break;
        case North:
          style = R.style.NorthWinTextStyle;
          break;
        case South:
          style = R.style.SouthWinTextStyle;
          break;
        default:
          style = R.style.GreenTextStyle;
          break;
      }
      return style;
    }
  }
}
