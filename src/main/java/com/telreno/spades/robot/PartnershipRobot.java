/*
 * Picks bids and card plays for a computer-controlled seat in a four-seat partnership Spades game,
 * reading everything from a RobotData snapshot. bid dispatches on deck type. Standard, DeucesHigh
 * and Classic decks estimate tricks from assured spades, spade rank and short-suit aces and kings,
 * then adjust that estimate against bids already made; Suicide rescales that estimate or forces
 * nil depending on the partner; Mirror bids the spade count. play derives the playable cards and
 * the cards held by the other three seats, then doPlay runs a long priority chain: ducking for
 * nil, bag-em, helping a nil partner, ducking or setting by score, breaking opponent nils, then
 * lead, follow and void tactics. Each stage either returns a card or falls through to the next;
 * the partner is the seat two nextPosition steps away, and team trick totals leave out a nil
 * bidder's tricks.
 */
package com.telreno.spades.robot;

import com.telreno.spades.service.offline.Card;
import com.telreno.spades.service.offline.Card.Rank;
import com.telreno.spades.service.offline.Card.Suit;
import com.telreno.spades.service.offline.DifficultyLevel;
import com.telreno.spades.service.offline.Position;
import com.telreno.spades.service.offline.RobotData;
import com.telreno.spades.service.offline.RobotData.DeckType;
import com.telreno.spades.service.offline.RobotData.PartnershipType;
import com.telreno.spades.service.offline.SpadesCardHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state: every method is static and works only on its arguments, so concurrent robots
 * need no coordination here; bid, play and doPlay are the public entry points.
 */
public final class PartnershipRobot {

	private static final Logger LOGGER = LoggerFactory.getLogger(PartnershipRobot.class);

	/**
	 * Bids for the state's current player. The hand comes from the state's per-seat card map, and
	 * the other seats' cards are gathered once and passed to whichever deck-specific routine
	 * handles the deck type.
	 */
	public static int bid(RobotData state) {

		final Position currentPosition = state.getCurrentPlayer();
		final List<Card> cards = state.getCards().get(currentPosition);
		// The cards in the other three seats serve throughout as the "outstanding" cards that the
		// robot measures its own holdings against.
		final List<Card> remainingCards = remainingCards(state);
		int aiBid;

		// These three deck types share one estimator; the deck type is still passed through
		// because nil limits and spade thresholds differ per deck.
		if (state.getDeckType() == DeckType.Standard || state.getDeckType() == DeckType.DeucesHigh
				|| state.getDeckType() == DeckType.Classic) {
			aiBid = doStandardBid(cards, remainingCards, currentPosition, state.getBids(), state.getDeckType(),
					state.isNilBidsEnabled(), state.getPartnershipType(), state.isTenTrickBonus());
		} else if (state.getDeckType() == DeckType.Mirror) {
			aiBid = doMirrorBid(cards);
		} else if (state.getDeckType() == DeckType.Suicide) {
			aiBid = doSuicideBid(cards, remainingCards, currentPosition, state.getBids(), state.getDeckType(),
					state.isNilBidsEnabled(), state.getPartnershipType(), state.isTenTrickBonus());
		} else if (state.getDeckType() == DeckType.BagEm) {
			// Bag-em bids a fixed 1 whatever the hand holds.
			aiBid = 1;
		} else {
			// An unhandled deck type fails loudly rather than falling back to a default bid.
			throw new RuntimeException("Bid cannot handle deck type [" + state.getDeckType() + "]");
		}

		PartnershipRobot.LOGGER
				.debug("With cards [" + SpadesCardHelper.orderByRankAndSuit(cards) + "] robot bid was [" + aiBid + "]");

		return aiBid;
	}

	/**
	 * In Suicide one partner of each team must bid nil, so the partner's bid decides the branch: a
	 * positive partner bid forces nil, a nil partner bid lets this seat bid a rescaled real
	 * estimate, and with no partner bid yet the seat bids the rescaled estimate unless its hand is
	 * fit for nil.
	 */
	private static int doSuicideBid(final List<Card> hand, final List<Card> remainingCards,
			final Position currentPlayer, final Map<Position, Integer> bids, final DeckType deckType,
			final boolean nilBidsEnabled, PartnershipType partnershipType, boolean tenTrickBonus) {

		final Position partner = currentPlayer.nextPosition().nextPosition();
		final Integer partnerBid = bids.get(partner);
		int suicideBid;

		// A null partner bid means the partner has not bid yet in this round.
		if (partnerBid != null) {
			if (partnerBid > 0) {
				PartnershipRobot.LOGGER.debug("Suicide game and partner has not bid nil, so I must bid nil.");
				suicideBid = 0;
			} else {
				// Partner already took the nil, so this seat carries the team's tricks with a
				// rescaled standard estimate.
				final int standardBid = PartnershipRobot.doStandardBid(hand, remainingCards, currentPlayer, bids,
						deckType, nilBidsEnabled, partnershipType, tenTrickBonus);
				suicideBid = PartnershipRobot.scaleToSuicide(standardBid);
			}
		} else {
			// Speaking first for the team: nil is considered only when the helper reports no
			// special assured spades and suicideNilPossible accepts the hand; otherwise the
			// rescaled estimate stands.
			final int assuredSpadesCount = SpadesCardHelper.specialAssuredSpades(hand, remainingCards).size();
			final int standardBid = PartnershipRobot.doStandardBid(hand, remainingCards, currentPlayer, bids, deckType,
					nilBidsEnabled, partnershipType, tenTrickBonus);
			suicideBid = PartnershipRobot.scaleToSuicide(standardBid);
			if (assuredSpadesCount <= 0) {
				if (PartnershipRobot.suicideNilPossible(hand)) {
					suicideBid = 0;
				}
			}
		}

		return suicideBid;
	}

	/**
	 * Accepts a Suicide nil only if the hand has no spade ranked above the Queen and every suit
	 * passes the per-suit Suicide nil test.
	 */
	private static boolean suicideNilPossible(final List<Card> hand) {

		boolean result = false;
		final Rank highestAllowedSpadesRank = Rank.Queen;
		final Card highestAllowedSpades = Card.getCard(highestAllowedSpadesRank, Suit.Spade);

		if (SpadesCardHelper.cardsHigherThan(hand, highestAllowedSpades).size() > 0) {
			PartnershipRobot.LOGGER.debug("Suicide not possible as I have too many high spades.");
		} else if (!PartnershipRobot.verifySuicideNilBid(hand)) {
			PartnershipRobot.LOGGER.debug("Suicide nil bid not possible with this hand");
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Stops at the first suit that fails; suits the hand does not hold pass, because an empty list
	 * is accepted by isSuicideNilBiddable.
	 */
	private static boolean verifySuicideNilBid(final List<Card> hand) {

		boolean result = false;

		for (final Suit suit : Suit.values()) {

			final List<Card> cardsOfASuit = SpadesCardHelper.filterBySuit(hand, suit);

			if (!PartnershipRobot.isSuicideNilBiddable(cardsOfASuit)) {
				PartnershipRobot.LOGGER.debug("Suicide Nil bid not possible because of suit [" + suit + "]");
				return result;
			}
		}

		PartnershipRobot.LOGGER.debug("Nil bid is possible.");
		result = true;

		return result;
	}

	/**
	 * Per-suit Suicide nil test: empty suits pass, more than three spades fail, and otherwise the
	 * count of cards below the Eight decides. None fails, at least two pass, a singleton below the
	 * Eight passes, and exactly one low card among several needs some card below the Queen.
	 * Example: hearts 9 and J have nothing below the Eight, so the suit fails.
	 */
	private static boolean isSuicideNilBiddable(final List<Card> cardsOfASuit) {

		boolean result = true;

		if (cardsOfASuit.size() == 0) {
			result = true;
		} else {

			final Card.Suit suit = cardsOfASuit.get(0).getSuit();

			// Holding four or more spades makes Suicide nil too risky regardless of their ranks.
			if (suit == Suit.Spade && cardsOfASuit.size() > 3) {
				result = false;
			} else {

				final Rank firstLevel = Rank.Eight;
				final Rank secondLevel = Rank.Queen;

				final Card firstLevelCard = Card.getCard(firstLevel, suit);
				final int lessThanFirstLevel = SpadesCardHelper.cardsLowerThan(cardsOfASuit, firstLevelCard).size();

				// Every card of the suit is an Eight or higher, so there is no low card to play
				// under other players.
				if (lessThanFirstLevel == 0) {
					result = false;
				} else if (lessThanFirstLevel == 1 && cardsOfASuit.size() == 1) {
					result = true;
				} else if (lessThanFirstLevel > 1) {
					result = true;
				} else if (lessThanFirstLevel == 1) {
					final Card card = Card.getCard(secondLevel, suit);
					result = SpadesCardHelper.cardsLowerThan(cardsOfASuit, card).size() > 0;
				} else {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Maps a standard bid onto the Suicide scale with a linear formula, rounded to the nearest
	 * int. Examples: 0 gives 3, 4 gives 3 + 3.077 = 6.077 and rounds to 6, and 13 gives 3 + 10.0 =
	 * 13.
	 */
	private static int scaleToSuicide(final int standardBid) {

		final float scaledBid = 3 + 0.7692308f * standardBid;
		return Math.round(scaledBid);
	}

	/**
	 * When no trick leader is recorded, the current player is treated as the leader; doPlay and
	 * its helpers treat a null leading card as meaning this seat is leading.
	 */
	private static Position getTrickLeader(final RobotData state) {

		Position trickLeader = state.getCurrentPlayer();

		if (state.getTrickLeader() != null) {
			trickLeader = state.getTrickLeader();
		}

		return trickLeader;
	}

	/**
	 * Computes the playable cards from the hand, whether spades are broken and the card led, then
	 * delegates to doPlay with every piece of score, bag, lead-count and confidence data the state
	 * holds.
	 */
	public static Card play(final RobotData state) {

		final Position currentPlayer = state.getCurrentPlayer();
		final List<Card> hand = state.getCards().get(currentPlayer);
		final boolean spadesBroken = state.hasSpadesBroken();

		final Position trickLeader = PartnershipRobot.getTrickLeader(state);

		final Card leadingCard = state.getCurrentRoundCards().get(trickLeader);
		// The legal subset, not the whole hand, is what doPlay chooses from; most branches assume
		// that when the leading suit can be followed, every playable card is of that suit.
		final List<Card> playableCards = SpadesCardHelper.playableCards(hand, spadesBroken, leadingCard);

		final List<Card> remainingCards = PartnershipRobot.remainingCards(state);

		final DeckType deckType = state.getDeckType();

		final Card myPlayedCard = PartnershipRobot.doPlay(playableCards, state.getCurrentRoundCards(), trickLeader,
				currentPlayer, spadesBroken, remainingCards, state.getMissingSuits(), state.getBids(), state.getTricks(),
				deckType, hand, state.getTotalBags(), state.getLeadCounts(), state.isSandbagsEnabled(),
				state.getDifficultyLevel(), state.getDoesSteal(), state.getExpectedWins(), state.getConfidence());

		// Guard so that a strategy error surfaces as an exception instead of an illegal move
		// reaching the game.
		if (!playableCards.contains(myPlayedCard)) {
			throw new RuntimeException("Robot is playing an invalid card [" + myPlayedCard + "]. Playable cards ["
					+ playableCards + "]");
		}

		return myPlayedCard;
	}

	/**
	 * Standard bid: starts from estimateBid, may switch to nil, and otherwise nudges the number
	 * against the bids already on the table, the partner's bid and the assured-spade count,
	 * finally capping the team total at 13.
	 */
	private static int doStandardBid(final List<Card> hand, final List<Card> remainingCards,
			final Position currentPlayer, final Map<Position, Integer> bids, final DeckType deckType,
			final boolean nilBidsEnabled, PartnershipType partnershipType, boolean tenTrickBonus) {

		PartnershipRobot.LOGGER.debug("Bid parameters [" + hand + "], remainingCards [" + remainingCards
				+ "], currentPlayer [" + currentPlayer + "], bids [" + bids + "]");

		int myBidInt = PartnershipRobot.estimateBid(currentPlayer, hand, remainingCards, deckType, partnershipType);

		boolean partnerIsNil = false;
		// The partner is two seats away; a null bid means the partner has not bid yet.
		final Integer partnersBid = bids.get(currentPlayer.nextPosition().nextPosition());
		if (partnersBid != null && partnersBid == 0) {
			partnerIsNil = true;
		}

		// Nil is chosen only when nil bids are enabled, the partner is not already nil (two nils
		// in one team are avoided), the estimate is under 6 and nilPossible accepts the hand.
		if (nilBidsEnabled && !partnerIsNil && myBidInt < 6 && PartnershipRobot.nilPossible(hand, deckType)) {
			myBidInt = 0;
		} else if (myBidInt == 0) {
			myBidInt = 1;
		} else {

			// Sums this estimate with every bid already made; both adjustments below read this
			// same pre-adjustment total.
			int totalBids = myBidInt;

			for (Integer bid : bids.values()) {
				totalBids += bid;
			}

			// A crowded table (12 or more tricks bid) trims one trick, never below 1.
			if (totalBids >= 12 && myBidInt > 1) {
				myBidInt--;
			}

			// Bidding last on a thin table raises the bid. Example: others bid 2, 3 and 3 and the
			// estimate is 1, giving a total of 9, which is under 10 with three bids present, so
			// the bid becomes 2.
			if (totalBids < 10 && bids.size() == 3) {
				myBidInt++;
			}

			// Shaves one trick when the team would exceed 10, never going below 1.
			if (partnersBid != null) {
				if (partnersBid + myBidInt > 10) {
					if (myBidInt > 1) {
						myBidInt--;
					}
				}
			}

			// With a ten-trick bonus, the team total is clamped to exactly 10 when above it.
			// Example: partner 8 and estimate 4 become 3 after the previous step, the total is
			// still 11, so the bid becomes 2.
			if (tenTrickBonus) {
				if (partnersBid != null && partnersBid + myBidInt > 10) {
					myBidInt = 10 - partnersBid;
					if (myBidInt <= 0) {
						myBidInt = 1;
					}
				}
			}

			// Floors the bid at the number of spades in hand that beat every outstanding spade,
			// since those tricks are counted as certain; the missing-suit map is empty because
			// bidding ignores voids.
			Map<Position, Set<Suit>> noMissingSuits = Collections.emptyMap();
			final int assuredSpades = PartnershipRobot
					.suitAssureds(hand, remainingCards, Card.Suit.Spade, false, currentPlayer, currentPlayer,
							noMissingSuits)
					.size();
			if (myBidInt < assuredSpades) {
				myBidInt = assuredSpades;
			}
		}
		// Applies on every path, nil included: the two partners together never bid more than the
		// 13 tricks available.
		if (partnersBid != null) {
			if (partnersBid + myBidInt > 13) {

				myBidInt = 13 - partnersBid;

				// Partner's bid already uses all 13 tricks, so this seat bids nil when allowed,
				// else the minimum of 1.
				if (myBidInt <= 0) {
					PartnershipRobot.LOGGER.debug("Partner has gone mad, so going for whatever is remaining.");
					if (nilBidsEnabled) {
						myBidInt = 0;
					} else {
						myBidInt = 1;
					}
				}
			}
		}

		return myBidInt;
	}

	/**
	 * Mirror bid equals the number of spades held.
	 */
	private static int doMirrorBid(final List<Card> hand) {

		final int mirrorBid = SpadesCardHelper.filterBySuit(hand, Card.Suit.Spade).size();
		PartnershipRobot.LOGGER.debug("Mirror hand [" + hand + "] bid [" + mirrorBid + "]");

		return mirrorBid;
	}

	/**
	 * Nil check for standard-like decks: no spade above a deck-dependent ceiling (Ten by default,
	 * Queen for Classic, King for DeucesHigh), then the per-suit and ace checks in verifyNilBid.
	 */
	private static boolean nilPossible(final List<Card> hand, final DeckType deckType) {

		boolean result;
		Card highestAllowedSpades = Card.getCard(Rank.Ten, Card.Suit.Spade);
		if (deckType == DeckType.Classic) {
			highestAllowedSpades = Card.getCard(Rank.Queen, Card.Suit.Spade);
		} else if (deckType == DeckType.DeucesHigh) {
			highestAllowedSpades = Card.getCard(Rank.King, Card.Suit.Spade);
		}

		if (SpadesCardHelper.cardsHigherThan(hand, highestAllowedSpades).size() > 0) {
			PartnershipRobot.LOGGER.debug("Nil not possible, high spades");
			result = false;
		} else {
			result = PartnershipRobot.verifyNilBid(hand, deckType);
		}

		return result;
	}

	/**
	 * Every suit must pass isNilBiddable; the first failing suit ends the check with false.
	 */
	private static boolean verifyNilBid(final List<Card> hand, final DeckType deckType) {

		boolean result = false;

		for (final Suit suit : Suit.values()) {

			final List<Card> cardsOfASuit = SpadesCardHelper.filterBySuit(hand, suit);

			if (!PartnershipRobot.isNilBiddable(cardsOfASuit, deckType)) {
				PartnershipRobot.LOGGER.debug("Nil not possible because of suit [" + suit + "]");
				return result;
			}
		}

		// Counts aces over the whole hand; three or more veto nil even when every suit passed.
		int numberOfAces = 0;
		for (Card card : hand) {
			if (card.getRank() == Rank.Ace) {
				numberOfAces++;
			}
		}

		if (numberOfAces >= 3) {
			PartnershipRobot.LOGGER.debug("Cannot bid nil as I have too many Aces.");
		} else {
			PartnershipRobot.LOGGER.debug("Nil bid possible.");
			result = true;
		}

		return result;
	}

	/**
	 * Per-suit nil test with deck-dependent limits. Empty suits pass; too many spades fail.
	 * Otherwise the count of cards below a first rank decides: none fails, two or more pass, a
	 * lone low singleton passes, and a single low card among several needs at least two cards
	 * below a second rank. Example (Standard, hearts 4, 9, K): one card below the Six, and two
	 * below the Ten, so the suit passes.
	 */
	private static boolean isNilBiddable(final List<Card> cardsOfASuit, final DeckType deckType) {

		boolean result = true;

		if (cardsOfASuit.size() == 0) {
			result = true;
		} else {

			final Card.Suit suit = cardsOfASuit.get(0).getSuit();
			// Spade length limit: two by default, three for Classic and DeucesHigh.
			int spadesCountAllowed = 2;

			if (deckType == DeckType.Classic || deckType == DeckType.DeucesHigh) {
				spadesCountAllowed = 3;
			}

			if (suit == Suit.Spade && cardsOfASuit.size() > spadesCountAllowed) {
				result = false;
			} else {

				Rank firstLevel = Rank.Six;
				Rank secondLevel = Rank.Ten;

				// Classic raises the ranks for hearts, clubs and spades while diamonds keep the
				// defaults; DeucesHigh uses Eight/Queen for spades and Seven/Jack for the other
				// suits.
				if (deckType == DeckType.Classic && (suit == Suit.Heart || suit == Suit.Club || suit == Suit.Spade)) {

					firstLevel = Rank.Seven;
					secondLevel = Rank.Jack;
				} else if (deckType == DeckType.DeucesHigh) {
					if (suit == Suit.Spade) {
						firstLevel = Rank.Eight;
						secondLevel = Rank.Queen;
					} else {
						firstLevel = Rank.Seven;
						secondLevel = Rank.Jack;
					}
				}

				final Card firstLevelCard = Card.getCard(firstLevel, suit);
				final int lessThanFirstLevel = SpadesCardHelper.cardsLowerThan(cardsOfASuit, firstLevelCard).size();

				if (lessThanFirstLevel == 0) {
					result = false;
				} else if (lessThanFirstLevel == 1 && cardsOfASuit.size() == 1) {
					result = true;
				} else if (lessThanFirstLevel >= 2) {
					result = true;
				} else if (lessThanFirstLevel >= 1) {

					// The single card below the first rank must be joined by a second card below
					// the second rank, so the suit has two low cards to follow with.
					int expectedNumberOfCards = 2;

					final Card secondLevelCard = Card.getCard(secondLevel, suit);
					result = SpadesCardHelper.cardsLowerThan(cardsOfASuit, secondLevelCard).size() >= expectedNumberOfCards;
				} else {
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * Estimates tricks as a float: assured spades count one each, enough further spades count as
	 * certain to cover an outstanding share, the rest score by relative rank times a weight that
	 * grows with short side suits, and side-suit aces and kings add via suitValue. The sum is
	 * floored above 5 and rounded otherwise.
	 */
	private static int estimateBid(final Position currentPlayer, final List<Card> hand, final List<Card> remainingCards,
			DeckType deckType, PartnershipType partnershipType) {

		float bid = 0f;

		final boolean considerMissingSuits = false;
		final Map<Position, Set<Suit>> noMissingSuits = Collections.emptyMap();
		// Assured spades are those beating every outstanding spade; voids are ignored during
		// bidding.
		final List<Card> assuredSpades = PartnershipRobot.suitAssureds(hand, remainingCards, Card.Suit.Spade,
				considerMissingSuits, currentPlayer, currentPlayer, noMissingSuits);
		bid += assuredSpades.size();
		LOGGER.debug("Bid after adding assured spades [" + bid + "]");

		// The assured spades are removed from the spade list, and the rest are sorted low to high
		// so the highest sit at the end.
		List<Card> spadesInHand = SpadesCardHelper.filterBySuit(hand, Card.Suit.Spade);
		spadesInHand.removeAll(assuredSpades);

		spadesInHand = SpadesCardHelper.sortAscendingByRank(spadesInHand);
		final List<Card> remainingSpades = SpadesCardHelper.filterBySuit(remainingCards, Card.Suit.Spade);

		// Fraction of the outstanding spades that the other players are assumed to hold back;
		// extra spades beyond that count are treated as certain. Example: 5 leftover spades and 8
		// outstanding at 0.35 give ceil(2.8) = 3, so 2 are treated as assured.
		float assuredSpadesThreshold = 0.35f;

		if (deckType == DeckType.Classic) {
			assuredSpadesThreshold = 0.4f;
		}
		if (deckType == DeckType.DeucesHigh) {
			assuredSpadesThreshold = 0.45f;
		}

		int spadesToBeConsideredAsAssured = spadesInHand.size()
				- ((int) Math.ceil(remainingSpades.size() * assuredSpadesThreshold));

		if (spadesToBeConsideredAsAssured < 0) {
			spadesToBeConsideredAsAssured = 0;
		}

		bid += spadesToBeConsideredAsAssured;
		LOGGER.debug("Bid after adding spades to be considered assured [" + bid + "]");

		// Drops those counted spades from the high end (the list is ascending) so they are not
		// valued again below.
		for (int removeFromEnd = spadesToBeConsideredAsAssured; removeFromEnd > 0
				&& spadesInHand.size() > 0; removeFromEnd--) {
			spadesInHand.remove(spadesInHand.size() - 1);
		}

		// Each remaining spade contributes its rank position among the outstanding spades, a
		// fraction between 0 and 1.
		float spadesRankTotal = 0.0f;
		for (Card card : spadesInHand) {

			float spadesValue = getSpadesValue(card, remainingSpades);
			spadesRankTotal += spadesValue;
		}

		for (final Suit suit : Suit.values()) {

			if (suit != Suit.Spade) {

				final List<Card> cardsOfASuit = SpadesCardHelper.filterBySuit(hand, suit);
				final List<Card> remainingCardsOfThisSuit = SpadesCardHelper.filterBySuit(remainingCards, suit);
				// Total cards of the suit in play is this hand's count plus the outstanding count,
				// which sets suitValue's length thresholds.
				final int totalCardsOfThisSuit = cardsOfASuit.size() + remainingCardsOfThisSuit.size();

				float suitValue = suitValue(cardsOfASuit, totalCardsOfThisSuit);
				LOGGER.debug("Suit value for suit [" + suit + "] is [" + suitValue + "]");
				bid += suitValue;
			}
		}

		LOGGER.debug("Bid after adding assured suits [" + bid + "]");

		// Weight on the leftover spades: 0.5 plus a bonus per missing card in each side suit
		// shorter than three, since short suits let low spades trump. Example (Standard,
		// Partnership): 0.10 - 0.02 = 0.08 per card, so a club void adds 3 * 0.08 and the weight
		// becomes 0.74.
		float spadesContribution = 0.50f;
		float spadesValueForSuitMiss = 0.10f;
		if (deckType == DeckType.Classic) {
			spadesValueForSuitMiss = 0.09f;
		}
		if (deckType == DeckType.DeucesHigh) {
			spadesValueForSuitMiss = 0.08f;
		}

		if (partnershipType == PartnershipType.Partnership) {
			// Partnership games lower the per-card short-suit bonus; the double literal is
			// narrowed back to float by the compound assignment.
			spadesValueForSuitMiss -= 0.02;
		}

		LOGGER.debug("Spades rank total [" + spadesRankTotal + "] with spades in hand [" + spadesInHand + "]");

		// The short-suit bonus is skipped when no leftover spade has value, since there is nothing
		// to trump with.
		if (spadesRankTotal > 0.0f) {

			final int suitThreshold = 3;

			for (final Suit suit : Suit.values()) {
				if (suit != Suit.Spade) {
					final List<Card> cardsOfASuit = SpadesCardHelper.filterBySuit(hand, suit);

					if (cardsOfASuit.size() < suitThreshold) {
						spadesContribution += ((suitThreshold - cardsOfASuit.size()) * spadesValueForSuitMiss);
					}
				}
			}
		}

		bid += spadesContribution * spadesRankTotal;

		LOGGER.debug("Bid after adding missing suit values [" + bid + "]");

		// Large estimates are floored and small ones rounded. Example: 5.6 becomes 5, while 4.6
		// becomes 5.
		if (bid > 5.0f) {
			bid = (float) Math.floor(bid);
		}

		return Math.round(bid);
	}

	/**
	 * Values aces and kings by how short this hand is in the suit relative to the total cards of
	 * that suit. With 13 in the suit, an ace counts 1 when this hand holds fewer than 7 of it and
	 * 0.8 with 7 or 8, and a king counts 1 with 2 or 3 cards and 0.8 with 4 to 6.
	 */
	private static float suitValue(final List<Card> cardsOfASuit, int totalCardsOfThisSuit) {

		float suitValue = 0;

		if (cardsOfASuit.size() != 0) {

			final int aceThreshold1 = totalCardsOfThisSuit - 6;
			final int aceThreshold2 = totalCardsOfThisSuit - 4;
			final int kingThreshold1 = totalCardsOfThisSuit - 9;
			final int kingThreshold2 = totalCardsOfThisSuit - 6;

			for (int i = 0; i < cardsOfASuit.size(); i++) {

				final Card card = cardsOfASuit.get(i);

				if (card.getRank() == Rank.Ace) {
					if (cardsOfASuit.size() < aceThreshold1) {
						suitValue += 1;
					} else if (cardsOfASuit.size() < aceThreshold2) {
						suitValue += 0.8;
					}
				}
				// A king counts only when it is not a singleton, because a bare king falls under
				// the ace.
				if (card.getRank() == Rank.King && cardsOfASuit.size() > 1) {
					if (cardsOfASuit.size() < kingThreshold1) {
						suitValue += 1;
					} else if (cardsOfASuit.size() < kingThreshold2) {
						suitValue += 0.8;
					}
				}
			}
		}

		return suitValue;
	}

	/**
	 * Returns the card's 1-based position among the outstanding spades plus itself, divided by
	 * that count. Example: with 5 outstanding spades and the card above 3 of them, the sorted list
	 * has 6 cards, the index is 3, and the value is 4/6 = 0.667.
	 */
	private static float getSpadesValue(final Card card, final List<Card> remainingSpades) {

		int indexOfC;
		int total;
		List<Card> cards = new ArrayList<Card>();
		cards.addAll(remainingSpades);
		cards.add(card);
		cards = SpadesCardHelper.sortAscendingByRank(cards);
		total = cards.size();
		indexOfC = cards.indexOf(card);

		return (float) (indexOfC + 1) / total;
	}

	/**
	 * Returns the cards of a suit in the given list that outrank every outstanding card of that
	 * suit, highest first; if nothing is outstanding, every card of the suit counts. For
	 * non-spades with considerMissingSuits set, any non-partner seat known void in the suit but
	 * not in spades empties the result, since the suit could be trumped, and with no outstanding
	 * cards the suit only counts while no spades are outstanding.
	 */
	private static List<Card> suitAssureds(final List<Card> playableCards, final List<Card> remainingCards,
			final Suit suit, final boolean considerMissingSuits, final Position currentPlayer,
			final Position trickLeader, final Map<Position, Set<Suit>> missingSuits) {

		List<Card> cardsRemainingInSuit = SpadesCardHelper.filterBySuit(remainingCards, suit);
		cardsRemainingInSuit = SpadesCardHelper.sortAscendingByRank(cardsRemainingInSuit);

		List<Card> suitAssuredTricks = new ArrayList<Card>();
		final Position partner = currentPlayer.nextPosition().nextPosition();

		if (suit != Suit.Spade && considerMissingSuits) {
			final Set<Position> keys = missingSuits.keySet();
			for (Position position : keys) {

				if (position != partner) {
					final Set<Suit> missingSuitForPlayer = missingSuits.get(position);
					if (missingSuitForPlayer != null) {
						if (missingSuitForPlayer.contains(suit)) {
							// A seat void in both the suit and spades cannot trump it, so that
							// seat is skipped rather than cancelling the result.
							if (missingSuitForPlayer.contains(Suit.Spade)) {
								continue;
							} else {
								return suitAssuredTricks;
							}
						}
					}
				}
			}
		}

		List<Card> cardsInHandForSuit = SpadesCardHelper.filterBySuit(playableCards, suit);
		List<Card> spadesRemaining = SpadesCardHelper.filterBySuit(remainingCards, Suit.Spade);

		// Spades are trumps, so voids do not matter and only the outstanding spades' top rank is
		// compared.
		if (suit == Suit.Spade) {

			if (cardsRemainingInSuit == null || cardsRemainingInSuit.size() == 0) {
				suitAssuredTricks = cardsInHandForSuit;
			} else {
				final Card highestCardRemaining = cardsRemainingInSuit.get(cardsRemainingInSuit.size() - 1);
				if (cardsInHandForSuit != null && cardsInHandForSuit.size() != 0) {
					cardsInHandForSuit = SpadesCardHelper.sortAscendingByRank(cardsInHandForSuit);
					// Walks from the highest card down and keeps those strictly above the top
					// outstanding rank, using Rank enum order. Example: holding the ace and queen
					// against an outstanding king keeps only the ace.
					for (int i = cardsInHandForSuit.size(); i > 0; i--) {
						final int index = i - 1;
						if (highestCardRemaining.getRank().compareTo(cardsInHandForSuit.get(index).getRank()) < 0) {
							suitAssuredTricks.add(cardsInHandForSuit.get(index));
						}
					}
				}
			}

		} else {

			// No outstanding cards of this suit: the own cards all win unless voids are being
			// considered and spades are still out to trump them.
			if (cardsRemainingInSuit.size() == 0) {
				if (considerMissingSuits) {
					if (spadesRemaining == null || spadesRemaining.size() == 0) {
						suitAssuredTricks = cardsInHandForSuit;
					}
				} else {
					suitAssuredTricks = cardsInHandForSuit;
				}
			} else {

				final Card highestCardRemaining = cardsRemainingInSuit.get(cardsRemainingInSuit.size() - 1);
				if (cardsInHandForSuit.size() != 0) {
					cardsInHandForSuit = SpadesCardHelper.sortAscendingByRank(cardsInHandForSuit);
					for (int i = cardsInHandForSuit.size(); i > 0; i--) {
						final int index = i - 1;
						if (highestCardRemaining.getRank().compareTo(cardsInHandForSuit.get(index).getRank()) < 0) {
							suitAssuredTricks.add(cardsInHandForSuit.get(index));
						}
					}
				}
			}
		}

		return suitAssuredTricks;
	}

	/**
	 * Collects every card held by the other three seats from the state's per-seat map; these are
	 * the cards not yet played, other than this hand.
	 */
	private static List<Card> remainingCards(final RobotData state) {

		final Position currentPlayer = state.getCurrentPlayer();

		final List<Card> remainingCards = new ArrayList<Card>();
		for (final Position p : Position.values()) {
			if (p != currentPlayer) {
				remainingCards.addAll(state.getCards().get(p));
			}
		}

		return remainingCards;
	}

	/**
	 * Chooses a card that avoids winning the trick. Candidates are ordered from the highest spade
	 * down, then from the highest non-spade down; with canLeadSpades the whole list is re-sorted
	 * by rank alone, descending. On a lead it plays the highest card whose outstanding suit-mates
	 * all outrank it, else the last card; when following it plays the first card that leaves
	 * another seat winning.
	 */
	private static Card duck(final Position currentPlayer, final List<Card> hand, final List<Card> remainingCards,
			final Card leadingCard, final List<Card> playableCards, final Map<Position, Card> currentRoundCards,
			Position trickLeader, boolean canLeadSpades) {

		Card c;
		// Without canLeadSpades this spade-first order makes the final element the lowest
		// non-spade whenever one exists, so leads and last-resort plays prefer non-spades.
		List<Card> descendingSortedCards = new ArrayList<Card>();
		List<Card> spadesInHand = SpadesCardHelper.filterBySuit(playableCards, Suit.Spade);
		spadesInHand = SpadesCardHelper.sortAscendingByRank(spadesInHand);
		Collections.reverse(spadesInHand);
		descendingSortedCards.addAll(spadesInHand);

		List<Card> nonSpadesInHand = new ArrayList<Card>(playableCards);
		nonSpadesInHand.removeAll(spadesInHand);
		nonSpadesInHand = SpadesCardHelper.sortAscendingByRank(nonSpadesInHand);
		Collections.reverse(nonSpadesInHand);

		descendingSortedCards.addAll(nonSpadesInHand);

		if (canLeadSpades) {
			descendingSortedCards = SpadesCardHelper.sortAscendingByRank(descendingSortedCards);
			Collections.reverse(descendingSortedCards);
		}

		// Leading: a card beaten by every outstanding card of its suit is safe to lead. Example:
		// leading the 5 of clubs when only 7 and higher clubs are outstanding. Suits with no
		// outstanding cards are skipped.
		if (leadingCard == null) {

			final Map<Suit, List<Card>> cardsOfASuitMap = SpadesCardHelper.groupIntoSuits(remainingCards);
			List<Card> l;
			for (final Iterator<Card> iterator = descendingSortedCards.iterator(); iterator.hasNext();) {
				c = iterator.next();
				l = cardsOfASuitMap.get(c.getSuit());
				if (l != null) {
					if (l.size() > 0) {
						if (SpadesCardHelper.allAreHigher(l, c)) {
							PartnershipRobot.LOGGER
									.debug("Playing the highest card [" + c + "] which has only higher cards remaining.");
							return c;
						}
					}
				}
			}

			PartnershipRobot.LOGGER.debug("Playing the lowest card I have.");
			c = descendingSortedCards.get(descendingSortedCards.size() - 1);

			return c;
		}

		// Following: tries each card from the top of the order and keeps the first that does not
		// make this seat the trick winner.
		for (final Iterator<Card> iterator = descendingSortedCards.iterator(); iterator.hasNext();) {
			c = iterator.next();
			final Position trickWinnerWith = PartnershipRobot.trickWinnerWith(currentRoundCards, currentPlayer, c,
					trickLeader);

			if (currentPlayer != trickWinnerWith) {
				PartnershipRobot.LOGGER.debug("Playing the highest card which does not win the trick");
				return c;
			}
		}

		// Every card wins: when last to play the trick is lost anyway, so the highest card is
		// dropped; otherwise the lowest, leaving later players a chance to overtake.
		if (currentRoundCards.size() == 3) {

			PartnershipRobot.LOGGER.debug("I am the last and cannot avoid winning, so playing highest.");
			c = descendingSortedCards.get(0);
		} else {
			PartnershipRobot.LOGGER.debug("Playing the lowest as there are people remaining after me.");
			c = descendingSortedCards.get(descendingSortedCards.size() - 1);
		}

		return c;
	}

	/**
	 * Simulates the trick with this card added, using a copy so the caller's round map is never
	 * modified.
	 */
	private static Position trickWinnerWith(final Map<Position, Card> currentRoundCards,
			final Position currentPlayerPosition, final Card c, final Position trickLeader) {

		final Map<Position, Card> currentRound = new HashMap<Position, Card>();
		currentRound.putAll(currentRoundCards);
		currentRound.put(currentPlayerPosition, c);

		return SpadesCardHelper.trickWinner(currentRound, trickLeader);
	}

	/**
	 * Picks a non-spade to discard so that the suit is emptied, and returns null if none
	 * qualifies. A singleton is tried first, then the first card of a doubleton; each must rank
	 * below the King, more than 5 cards of its suit must be outstanding, and the suit must not be
	 * one the opponents are known to lack.
	 */
	private static Card getRidOfASuit(final List<Card> cardsToDuck, final List<Card> remainingCards,
			List<Suit> opponentsMissingSuit) {
		Card card;
		List<Card> cardsOfASuit;
		final Map<Suit, List<Card>> suitCounts = SpadesCardHelper.groupIntoSuits(remainingCards);

		for (Suit suit : Suit.values()) {

			if (suit != Suit.Spade) {
				cardsOfASuit = SpadesCardHelper.filterBySuit(cardsToDuck, suit);
				if (cardsOfASuit.size() == 1) {
					card = cardsOfASuit.get(0);
					final List<Card> cardsRemainingInSuit = suitCounts.get(suit);
					int suitCount = 0;
					if (cardsRemainingInSuit != null) {
						suitCount = cardsRemainingInSuit.size();
					}

					// Example: a lone 9 of hearts with 7 hearts outstanding qualifies; a lone king
					// never does.
					if (suitCount > 5 && card.getRank().compareTo(Rank.King) < 0) {
						if (!opponentsMissingSuit.contains(suit)) {
							PartnershipRobot.LOGGER.debug("Getting rid of a suit by playing [" + card + "]");
							return card;
						}
					}
				}
			}
		}

		for (Suit suit : Suit.values()) {

			if (suit != Suit.Spade) {
				cardsOfASuit = SpadesCardHelper.filterBySuit(cardsToDuck, suit);
				if (cardsOfASuit.size() == 2) {
					// Takes the first card the suit filter returns; the order comes from the
					// caller's list and is not re-sorted here.
					card = cardsOfASuit.get(0);
					final List<Card> cardsRemainingInSuit = suitCounts.get(suit);
					int suitCount = 0;
					if (cardsRemainingInSuit != null) {
						suitCount = cardsRemainingInSuit.size();
					}

					if (suitCount > 5 && card.getRank().compareTo(Rank.King) < 0) {
						if (!opponentsMissingSuit.contains(suit)) {
							return card;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Tries to make a nil-bidding opponent take a trick, returning null when there is no useful
	 * card. If the nil bidder is still to play, it keeps low so the bidder is not spared; if the
	 * bidder has played and is winning, it plays a card that keeps the bidder winning.
	 */
	private static Card breakNilBid(final List<Card> playableCards, final Map<Position, Card> currentRound,
			final Position trickLeader, Position currentPlayer, Position nilBiddingPlayer,
			List<Card> remainingCards) {

		Card card;
		Card leadingCard = currentRound.get(trickLeader);
		final Card myFirstCard = playableCards.get(0);
		List<Card> spadesInHand = SpadesCardHelper.filterBySuit(playableCards, Suit.Spade);
		spadesInHand = SpadesCardHelper.sortAscendingByRank(spadesInHand);

		List<Card> nonSpades = new ArrayList<Card>(playableCards);
		nonSpades.removeAll(spadesInHand);

		List<Card> list = SpadesCardHelper.sortAscendingByRank(playableCards);

		nonSpades = SpadesCardHelper.sortAscendingByRank(nonSpades);

		// The nil bidder has not played in this trick yet.
		if (!currentRound.keySet().contains(nilBiddingPlayer)) {
			Position winner = SpadesCardHelper.trickWinner(currentRound, trickLeader);
			Card winningCard = currentRound.get(winner);

			if (leadingCard != null) {
				if (myFirstCard.getSuit() == leadingCard.getSuit()) {
					List<Card> cardsOfLeadingSuit = SpadesCardHelper.filterBySuit(remainingCards,
							leadingCard.getSuit());
					// Following suit: while some outstanding card of the led suit is not below the
					// current winner, the nil bidder might still be forced over, so this seat
					// plays low; otherwise there is no point.
					if (cardsOfLeadingSuit.size() != 0 && !SpadesCardHelper.allAreLower(cardsOfLeadingSuit, winningCard)) {
						PartnershipRobot.LOGGER.debug("Playing the lowest card as I might break nil bid.");
						card = SpadesCardHelper.lowestAbove(list, null);
						return card;
					} else {
						PartnershipRobot.LOGGER
								.debug("All the remaining cards are lower, so no point in breaking nil bid.");
						return null;
					}
				}
			}

			// Void or leading: discard the lowest non-spade so this seat does not take over the
			// trick; with only spades there is nothing useful to play.
			if (!nonSpades.isEmpty()) {
				card = nonSpades.get(0);

				return card;
			} else {
				return null;
			}
		}

		// The nil bidder has played; only a trick they currently win is worth keeping for them.
		Position winner = SpadesCardHelper.trickWinner(currentRound, trickLeader);
		if (winner == nilBiddingPlayer) {

			// Following suit: the lowest card is played only if the nil bidder still wins with it.
			if (myFirstCard.getSuit() == leadingCard.getSuit()) {

				Position pvtWinner = PartnershipRobot.trickWinnerWith(currentRound, currentPlayer, list.get(0),
						trickLeader);
				if (pvtWinner == nilBiddingPlayer) {
					PartnershipRobot.LOGGER.debug("Playing the lowest as with that nil bidder wins this round.");
					return list.get(0);
				} else {
					PartnershipRobot.LOGGER.debug("Even the lowest will not break nil bid.");
					return null;
				}
			} else {
				// Void: the first non-spade after the helper's ordering is played only if it
				// leaves the nil bidder winning.
				if (nonSpades.size() > 0) {
					SpadesCardHelper.sortByRankAndHigherRemainingInSuit(nonSpades, remainingCards);
					Position pvtWinner = PartnershipRobot.trickWinnerWith(currentRound, currentPlayer, nonSpades.get(0),
							trickLeader);
					if (pvtWinner == nilBiddingPlayer) {
						PartnershipRobot.LOGGER.debug("Playing the lowest non spades to break nil bid.");
						return nonSpades.get(0);
					} else {
						PartnershipRobot.LOGGER.debug("Playing the lowest non spades.");
						return null;
					}
				} else {
					// Only spades left: the lowest spade is tried, usually overtaking, in which
					// case null is returned.
					SpadesCardHelper.sortAscendingByRank(spadesInHand);
					Position pvtWinner = PartnershipRobot.trickWinnerWith(currentRound, currentPlayer,
							spadesInHand.get(0), trickLeader);
					if (pvtWinner == nilBiddingPlayer) {
						PartnershipRobot.LOGGER.debug("Playing the lowest spades as it breaks nil bid");
						return spadesInHand.get(0);
					} else {
						PartnershipRobot.LOGGER.debug("Even the lowest spades cannot break nil bid.");
						return null;
					}
				}
			}
		}

		// The nil bidder has played but is not winning, so nothing here can make them take the
		// trick.
		return null;
	}

	/**
	 * Leading while holding spades that beat every outstanding spade: if those spades dominate the
	 * outstanding spades and the cards in hand cover the tricks the team still needs, it leads the
	 * first (highest) assured spade to pull trumps; otherwise it returns null.
	 */
	private static Card playEndGameWithAssuredSpades(final List<Card> playableCards, final List<Card> remainingCards,
			final Position currentPlayer, final Position trickLeader, final Map<Position, Set<Suit>> missingSuits,
			final Map<Position, Integer> bids, final Map<Position, Integer> tricks) {

		final boolean considerMissingSuits = false;
		List<Card> spadesAssuredTricks = PartnershipRobot.suitAssureds(playableCards, remainingCards, Card.Suit.Spade,
				considerMissingSuits, currentPlayer, trickLeader, missingSuits);
		if (!spadesAssuredTricks.isEmpty()) {

			// Both bids must be present; a missing entry would fail on unboxing.
			final int myBid = bids.get(currentPlayer);
			final int partnerBid = bids.get(currentPlayer.nextPosition().nextPosition());

			int myTricks = 0;
			if (tricks.get(currentPlayer) != null) {
				if (tricks.get(currentPlayer) != null) {
					myTricks = tricks.get(currentPlayer);
				}
			}

			int partnerTricks = 0;
			if (tricks.get(currentPlayer.nextPosition().nextPosition()) != null) {
				partnerTricks = tricks.get(currentPlayer.nextPosition().nextPosition());
			}

			// Tricks the team still needs. Example: bids 4 and 3 with 2 and 1 taken leave 4, and a
			// nil bidder's tricks are not subtracted.
			final int remainingTricks = myBid + partnerBid
					- PartnershipRobot.getTeamTricks(myBid, myTricks, partnerBid, partnerTricks);

			final List<Card> spadesInHand = SpadesCardHelper.filterBySuit(playableCards, Suit.Spade);

			List<Card> spadesRemaining = SpadesCardHelper.filterBySuit(remainingCards, Card.Suit.Spade);

			// Spade dominance test. Example: 2 assured against 5 outstanding gives 6 > 5 and
			// passes; four or more assured always pass.
			if (spadesAssuredTricks.size() * 3 > spadesRemaining.size() || spadesAssuredTricks.size() >= 4) {
				List<Card> nonSpadesAssuredTricks = new ArrayList<Card>();
				nonSpadesAssuredTricks.addAll(PartnershipRobot.suitAssureds(playableCards, remainingCards,
						Card.Suit.Heart, considerMissingSuits, currentPlayer, trickLeader, missingSuits));
				nonSpadesAssuredTricks.addAll(PartnershipRobot.suitAssureds(playableCards, remainingCards,
						Card.Suit.Club, considerMissingSuits, currentPlayer, trickLeader, missingSuits));
				nonSpadesAssuredTricks.addAll(PartnershipRobot.suitAssureds(playableCards, remainingCards,
						Card.Suit.Diamond, considerMissingSuits, currentPlayer, trickLeader, missingSuits));
				if (remainingTricks <= spadesInHand.size() + nonSpadesAssuredTricks.size()) {
					// We need to dump spades immediately
					PartnershipRobot.LOGGER.debug("Forcing everyone to play spades so that I can win all my spades");
					return spadesAssuredTricks.get(0);
				}
			}
		}

		return null;
	}

	/**
	 * Returns the highest playable spade when the team still needs exactly as many tricks as cards
	 * in hand, or one more. Beginner robots and every other situation get null. Example: team bid
	 * 7, 3 taken, 4 cards left, so 4 are needed and the highest spade is played.
	 */
	private static Card panicEndGame(final int myBid, final int myTricksWon, final int partnersBid,
			final int partnerTricks, final List<Card> hand, final List<Card> playableCards,
			DifficultyLevel difficultyLevel) {
		Card card = null;
		if (difficultyLevel != DifficultyLevel.Beginner) {

			List<Card> spadesInHand = SpadesCardHelper.filterBySuit(playableCards, Suit.Spade);
			spadesInHand = SpadesCardHelper.sortAscendingByRank(spadesInHand);

			int remainingTricks = myBid + partnersBid
					- PartnershipRobot.getTeamTricks(myBid, myTricksWon, partnersBid, partnerTricks);
			if ((remainingTricks == hand.size() + 1 || remainingTricks == hand.size()) && !spadesInHand.isEmpty()) {
				card = spadesInHand.get(spadesInHand.size() - 1);
			} else if (remainingTricks == hand.size() + 1 || remainingTricks == hand.size()) {
				PartnershipRobot.LOGGER.debug("Playing panic end game");
				if (spadesInHand.size() > 0) {
					PartnershipRobot.LOGGER.debug("Playing highest spades");
				}
				card = spadesInHand.get(spadesInHand.size() - 1);
			}
		}
		return card;
	}

	/**
	 * Advanced lead helper: if the partner is known void in some suit but still has spades, it
	 * leads a card of that suit so the partner can trump. Suits the opponents also lack are
	 * avoided unless every partner void is shared; it returns null when no candidate card exists.
	 */
	private static Card playPartnersMissingSuitForSettingOpponents(Map<Position, Set<Suit>> missingSuits,
			Position position, List<Card> cardsToConsider) {
		Card card;
		Position partner = position.nextPosition().nextPosition();
		Set<Suit> partnersMissingSuits = missingSuits.get(partner);

		if (partnersMissingSuits != null) {
			if (!partnersMissingSuits.contains(Suit.Spade)) {
				Position left = position.nextPosition();
				Position right = position.nextPosition().nextPosition().nextPosition();

				Set<Suit> opponentsMissingSuit = new HashSet<Suit>();

				Set<Suit> leftMissingSuits = missingSuits.get(left);
				Set<Suit> rightMissingSuits = missingSuits.get(right);

				if (leftMissingSuits != null) {
					opponentsMissingSuit.addAll(leftMissingSuits);
				}
				if (rightMissingSuits != null) {
					opponentsMissingSuit.addAll(rightMissingSuits);
				}

				Set<Suit> partnersExclusiveMissingSuit = new HashSet<Suit>();
				partnersExclusiveMissingSuit.addAll(partnersMissingSuits);
				partnersExclusiveMissingSuit.removeAll(opponentsMissingSuit);

				if (partnersExclusiveMissingSuit.size() == 0) {
					partnersExclusiveMissingSuit.addAll(partnersMissingSuits);
				}

				for (Iterator<Card> iterator = cardsToConsider.iterator(); iterator.hasNext();) {
					card = iterator.next();
					if (partnersExclusiveMissingSuit.contains(card.getSuit())) {
						return card;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Main play decision. It short-circuits on a single playable card, a nil bid (duck) and
	 * bag-em, then works through partner-nil help, ducking when the contract is decided, breaking
	 * opponent nils, the Advanced confident-duck logic, and finally separate lead, follow-suit and
	 * void tactics. Every branch assumes bids are present for all four seats.
	 */
	public static Card doPlay(final List<Card> playableCards, final Map<Position, Card> currentRoundCards,
			final Position trickLeader, final Position currentPlayer, final boolean spadesBroken,
			final List<Card> remainingCards, final Map<Position, Set<Suit>> missingSuits,
			final Map<Position, Integer> bids, final Map<Position, Integer> tricks, final DeckType deckType,
			final List<Card> hand, final Map<Position, Integer> bags,
			final Map<Position, Map<Suit, Integer>> leadCounts, final boolean sandbagEnabled,
			DifficultyLevel difficultyLevel, boolean robotSteals, Map<Position, List<Card>> expectedWins,
			Map<Position, Boolean> confidence) {

		PartnershipRobot.LOGGER.debug("Input parameters [" + playableCards + "], currentRoundCards [" + currentRoundCards
				+ "], trickLeader [" + trickLeader + "], currentPlayer [" + currentPlayer + "], spadesBroken ["
				+ spadesBroken + "], remainingCards [" + remainingCards + "], missingSuits [" + missingSuits
				+ "], bids [" + bids + "], tricks [" + tricks + "], hand [" + hand + "], bags [" + bags
				+ "], leadCounts [" + leadCounts + "], sandbagEnabled [" + sandbagEnabled + "], difficultyLevel ["
				+ difficultyLevel + "], robotSteals [" + robotSteals + "], expectedWins [" + expectedWins
				+ "], confidece [" + confidence + "]");

		Card card = null;

		// A single legal card is played without consulting any strategy.
		if (playableCards.size() == 1) {
			PartnershipRobot.LOGGER.debug("There is only on playable card, so playing it");
			card = playableCards.get(0);
		} else {
			final Position partner = currentPlayer.nextPosition().nextPosition();
			List<Card> cardsToConsider = playableCards;
			int myTricksWon = 0;
			if (tricks.containsKey(currentPlayer)) {
				myTricksWon = tricks.get(currentPlayer);
			}
			// Requires a bid for the current player; a null entry would fail on unboxing.
			final int myBid = bids.get(currentPlayer);
			final Card leadingCard = currentRoundCards.get(trickLeader);

			// A nil bidder only ducks, and without canLeadSpades it prefers to lead and discard
			// non-spades.
			if (myBid == 0) {
				PartnershipRobot.LOGGER.debug("Ducking for nil bid");
				card = PartnershipRobot.duck(currentPlayer, hand, remainingCards, leadingCard, playableCards,
						currentRoundCards, trickLeader, false);
			} else if (deckType == DeckType.BagEm) {
				PartnershipRobot.LOGGER.debug("Ducking for Bagem");
				card = PartnershipRobot.bagEm(currentPlayer, hand, remainingCards, leadingCard, playableCards,
						currentRoundCards, trickLeader);
			} else {
				// Walks clockwise from this seat: left opponent, then partner, then right
				// opponent; missing tricks count as zero, but all three bids must be present.
				Position nextPlayer = currentPlayer.nextPosition();
				final int leftBid = bids.get(nextPlayer);
				int leftTrick = 0;
				if (tricks.containsKey(nextPlayer)) {
					leftTrick = tricks.get(nextPlayer);
				}
				nextPlayer = nextPlayer.nextPosition();
				final int partnersBid = bids.get(nextPlayer);
				int partnersTrick = 0;
				if (tricks.containsKey(nextPlayer)) {
					partnersTrick = tricks.get(nextPlayer);
				}

				nextPlayer = nextPlayer.nextPosition();
				final int rightBid = bids.get(nextPlayer);
				int rightTrick = 0;
				if (tricks.containsKey(nextPlayer)) {
					rightTrick = tricks.get(nextPlayer);
				}

				// Partner bid nil and has taken no trick yet, so protecting that nil comes first;
				// a null result means no helpful card and normal play continues.
				if (partnersBid == 0 && partnersTrick == 0) {
					// Helping partner for nil.
					PartnershipRobot.LOGGER.debug("Helping partner for nil.");
					card = PartnershipRobot.helpingPartnerForNil(hand, playableCards, currentRoundCards, trickLeader,
							currentPlayer, spadesBroken, remainingCards, missingSuits);
					if (card != null) {
						return card;
					}

					// Could not help partner for nil, so playing the normal
					// game.
					PartnershipRobot.LOGGER.debug("Cannot help partner so playing normal game.");
				}

				if (cardsToConsider.size() == 1) {
					card = cardsToConsider.get(0);
				} else {

					List<Card> spadesInHand = SpadesCardHelper.filterBySuit(playableCards, Suit.Spade);
					spadesInHand = SpadesCardHelper.sortAscendingByRank(spadesInHand);
					// Outstanding cards plus the cards already on the table; the Advanced
					// special-spade count uses this wider set.
					List<Card> remainingToConsider = new ArrayList<Card>(remainingCards);
					remainingToConsider.addAll(currentRoundCards.values());
					// Playable spades that beat every outstanding spade, highest first.
					final List<Card> spadesAssuredTricks = PartnershipRobot.suitAssureds(playableCards, remainingCards,
							Card.Suit.Spade, false, currentPlayer, trickLeader, missingSuits);
					// Cards in hand equal the tricks left to play in this hand.
					final int remainingRounds = hand.size();

					int opponentTeamTricks = PartnershipRobot.getTeamTricks(leftBid, leftTrick, rightBid, rightTrick);
					int tableBid = (myBid + partnersBid + leftBid + rightBid);
					// Opponents have already made their bid and this team cannot reach its own
					// even by taking every remaining trick. With sandbagging on, it ducks (or
					// plays bag-em when robots steal) so the lost contract does not also collect
					// bags. Example: team bid 8, 3 taken, 4 cards left: 3 + 4 < 8.
					if (opponentTeamTricks >= leftBid + rightBid) {
						if (PartnershipRobot.getTeamTricks(myBid, myTricksWon, partnersBid,
								partnersTrick) + remainingRounds < myBid + partnersBid) {
							if (sandbagEnabled) {
								// We cannot possibly win even if we take all the
								// remaining tricks.
								PartnershipRobot.LOGGER.debug("Ducking as we cannot achieve even by winning all remaining.");
								card = robotSteals ? PartnershipRobot.bagEm(currentPlayer, spadesInHand, remainingCards,
										leadingCard, playableCards, currentRoundCards, trickLeader)
										: PartnershipRobot.duck(currentPlayer, spadesInHand, remainingCards, leadingCard,
												playableCards, currentRoundCards, trickLeader, true);
								return card;
							}
						}

					}

					// Spades counted as sure future tricks; Advanced robots use the helper's
					// special count against outstanding plus table cards instead.
					List<Card> specialSpadesAssured = PartnershipRobot.suitAssureds(hand, remainingCards,
							Card.Suit.Spade, false, currentPlayer, trickLeader, missingSuits);

					if (difficultyLevel == DifficultyLevel.Advanced) {
						specialSpadesAssured = SpadesCardHelper.specialAssuredSpades(hand, remainingToConsider);
					}
					// Bag count is looked up by this seat's position and defaults to 0.
					int teamBags = 0;
					if (bags.containsKey(currentPlayer)) {
						teamBags = bags.get(currentPlayer);
					}

					boolean opponentsMustWinAll = false;
					// Only applies when partner is not nil and the team has already reached, or is
					// certain to reach, its combined bid.
					if (partnersBid > 0) {
						if (myTricksWon + partnersTrick + specialSpadesAssured.size() >= myBid + partnersBid) {
							PartnershipRobot.LOGGER.debug("We will or have achieve our tricks.");
							// With fewer than 11 tricks bid on the table many tricks are spare, so
							// with sandbagging on it ducks instead of covering partner.
							if (tableBid < 11) {
								if (sandbagEnabled) {
									// If table bid is too low, then best to duck
									// than to protect partner.
									PartnershipRobot.LOGGER.debug("Ducking as table bid is too low");
									card = robotSteals ? PartnershipRobot.bagEm(currentPlayer, hand, remainingCards,
											leadingCard, playableCards, currentRoundCards, trickLeader)
											: PartnershipRobot.duck(currentPlayer, spadesInHand, remainingCards,
													leadingCard, playableCards, currentRoundCards, trickLeader, true);
									return card;
								}
							}

							// An opponent's nil is still intact, so ducking is chosen even with
							// sandbagging off.
							if ((leftBid == 0 && leftTrick == 0) || (rightBid == 0 && rightTrick == 0)) {
								// If opponent has a nil bid successful, then
								// ducking is good
								PartnershipRobot.LOGGER.debug("Ducking as opponent has successful nil bid.");
								card = robotSteals ? PartnershipRobot.bagEm(currentPlayer, hand, remainingCards,
										leadingCard, playableCards, currentRoundCards, trickLeader)
										: PartnershipRobot.duck(currentPlayer, spadesInHand, remainingCards,
												leadingCard, playableCards, currentRoundCards, trickLeader, true);
								return card;
							}
							if (opponentTeamTricks < leftBid + rightBid) {
								// Opponent team has not yet made their bid and
								// is not
								// going to make their bid through remaining
								// tricks
								// assuming we don't get anything.
								if (remainingRounds + opponentTeamTricks + 1
										- specialSpadesAssured.size() < leftBid + rightBid) {
									PartnershipRobot.LOGGER.debug("Opponents are not going to win even after all hands.");
									if (sandbagEnabled) {
										// If my tricks are also completed then
										// just have fun over with ducking
										card = robotSteals
												? PartnershipRobot.bagEm(currentPlayer, hand, remainingCards,
														leadingCard, playableCards, currentRoundCards, trickLeader)
												: PartnershipRobot.duck(currentPlayer, spadesInHand, remainingCards,
														leadingCard, playableCards, currentRoundCards, trickLeader,
														true);
										return card;
									}
								}

								// Holding spades, and only when leading, it leads spades to strip
								// trumps from the opponents.
								if (spadesInHand.size() > 0) {
									// We can at least hope for someone else to
									// have
									// spades and you give him the spade to win
									// the
									// trick
									if (currentRoundCards.size() == 0) {
										PartnershipRobot.LOGGER.debug("Opponents have not won lets lead Spades first.");
										// An assured spade exists, so the highest spade is led.
										if (spadesAssuredTricks.size() > 0) {
											card = spadesInHand.get(spadesInHand.size() - 1);
											return card;
										}

										if (difficultyLevel == DifficultyLevel.Advanced) {
											Card c = playPartnersMissingSuitForSettingOpponents(missingSuits,
													currentPlayer, cardsToConsider);
											if (c != null) {
												PartnershipRobot.LOGGER.debug("Playing partners missing suit [" + c + "]");
												card = c;
												return card;
											}
										}

										// Otherwise the lowest spade is led.
										card = spadesInHand.get(0);
										return card;
									}
								} else {
									// Opponent bags are negative while they are still short of
									// their bid; a low table, or more than 5 bags on either side,
									// triggers the sandbag check.
									int currentOpponentBags = opponentTeamTricks - (leftBid + rightBid);
									if ((tableBid < 11 || currentOpponentBags > 5 || teamBags > 5) && sandbagEnabled) {
										// If more rounds remain than the opponents still need,
										// they need not win every trick, so it ducks; otherwise
										// they must sweep and the flag below keeps later code
										// trying to set them.
										if (remainingRounds > leftBid + rightBid - opponentTeamTricks) {
											PartnershipRobot.LOGGER
													.debug("Ducking as the table bid is too low to steal tricks.");
											card = robotSteals
													? PartnershipRobot.bagEm(currentPlayer, hand, remainingCards,
															leadingCard, playableCards, currentRoundCards, trickLeader)
													: PartnershipRobot.duck(currentPlayer, spadesInHand,
															remainingCards, leadingCard, playableCards,
															currentRoundCards, trickLeader, true);
											return card;
										}
										PartnershipRobot.LOGGER.debug(
												"Well well.. the opponents have to win all the remaining, so trying to set them.");
										opponentsMustWinAll = true;
									}
								}
							} else if (opponentTeamTricks >= leftBid + rightBid) {
								// Opponents have made their bid and so has this team, so with
								// sandbagging on the remaining tricks are ducked.
								if (sandbagEnabled) {
									// Opponents have met their bids
									PartnershipRobot.LOGGER.debug("Ducking as opponents have achieved their tricks!!!");
									card = robotSteals ? PartnershipRobot.bagEm(currentPlayer, hand, remainingCards,
											leadingCard, playableCards, currentRoundCards, trickLeader)
											: PartnershipRobot.duck(currentPlayer, spadesInHand, remainingCards,
													leadingCard, playableCards, currentRoundCards, trickLeader, true);
									return card;
								}
							}
						}
					}

					// Team tricks still needed after counting sure spades. Example: need 5 more
					// with 1 sure spade and 4 cards, giving 4 >= 4, so the robot ducks and relies
					// on the partner.
					final int remainingTrickToWin = myBid + partnersBid
							- PartnershipRobot.getTeamTricks(myBid, myTricksWon, partnersBid, partnersTrick)
							- specialSpadesAssured.size();
					if (remainingTrickToWin >= hand.size()) {
						// We cannot achieve our tricks without anyones help
						PartnershipRobot.LOGGER.debug("Remaining tricks to win is higher than cards in hand!");
						card = robotSteals ? PartnershipRobot.bagEm(currentPlayer, spadesInHand, remainingCards, leadingCard,
								playableCards, currentRoundCards, trickLeader)
								: PartnershipRobot.duck(currentPlayer, spadesInHand, remainingCards, leadingCard, playableCards,
										currentRoundCards, trickLeader, true);
					} else {

						// Left opponent's nil is intact: try to break it, then the right
						// opponent's.
						if (leftBid == 0 && leftTrick == 0) {

							Card nilBreakingCard = PartnershipRobot.breakNilBid(playableCards, currentRoundCards,
									trickLeader, currentPlayer, currentPlayer.nextPosition(), remainingCards);

							if (nilBreakingCard != null) {
								card = nilBreakingCard;
								return card;
							}
						}

						if (rightBid == 0 && rightTrick == 0) {

							Card nilBreakingCard = PartnershipRobot.breakNilBid(playableCards, currentRoundCards,
									trickLeader, currentPlayer,
									currentPlayer.nextPosition().nextPosition().nextPosition(), remainingCards);

							if (nilBreakingCard != null) {
								card = nilBreakingCard;
								return card;
							}
						}

						// On a low table, and unless the opponents must win all, this seat ducks
						// once its own bid is covered by tricks taken plus sure spades.
						if (tableBid <= 10 && !opponentsMustWinAll) {
							if (sandbagEnabled) {
								if (specialSpadesAssured.size() + myTricksWon >= myBid) {
									// I am safe, so just reduce my bags
									PartnershipRobot.LOGGER.debug("I got my tricks, table bid is so low that there is no need to help partner.");
									// Non-spades are preferred for ducking here, because
									// canLeadSpades is false.
									card = PartnershipRobot.duck(currentPlayer, hand, remainingCards, leadingCard,
											playableCards, currentRoundCards, trickLeader, false);
									return card;
								}
							}
						} else {
							// Either opponents must win all or the table bid is
							// above 10. In this case, all that we need to take
							// care is to do our best to achieve our tricks
							PartnershipRobot.LOGGER.debug("Either opponents must win all or the table bid is more than 10.");
						}

						boolean duckForOpponentsNil = false;
						// A table bid of 11 or less with an opponent nil intact lets the
						// confident-duck logic run even without sandbagging.
						if (tableBid <= 11) {
							// We are safe with our tricks, now lets duck to
							// break a nil by opponent team
							if ((leftBid == 0 && leftTrick == 0) || (rightBid == 0 && rightTrick == 0)) {
								duckForOpponentsNil = true;
							}
						}

						if (sandbagEnabled || duckForOpponentsNil) {
							if (difficultyLevel == DifficultyLevel.Advanced) {
								// Advanced only: requires a confidence entry for this seat, and a
								// missing entry would fail on unboxing.
								boolean confident = confidence.get(currentPlayer);
								if ((tableBid <= 10 || duckForOpponentsNil) && confident) {

									PartnershipRobot.LOGGER.debug(
											"Confident of winning bid so playing high cards to avoid bags.");

									Card partnersCard = currentRoundCards.get(partner);
									// Stealing the partner's trick is allowed only when robots
									// steal, the partner's card is a non-spade below the King and
									// the partner is marked confident, meaning the partner was not
									// relying on that trick.
									boolean canSteal = robotSteals;
									if (canSteal) {
										boolean partnerConfident = confidence
												.get(currentPlayer.nextPosition().nextPosition());
										if (partnersCard != null && partnersCard.getSuit() != Suit.Spade
												&& partnersCard.getRank() != Rank.Ace
												&& partnersCard.getRank() != Rank.King && partnerConfident) {
											canSteal = true;
										} else {
											canSteal = false;
										}
									} else {
										PartnershipRobot.LOGGER.debug("Cannot steal.");
									}

									// Proceeds when leading, when the partner is not winning, or
									// when the partner is winning but may be overtaken.
									if (leadingCard == null
											|| SpadesCardHelper.trickWinner(currentRoundCards, trickLeader) != partner
											|| (SpadesCardHelper.trickWinner(currentRoundCards, trickLeader) == partner
													&& canSteal)) {
										PartnershipRobot.LOGGER
												.debug("Either leading card is null or partner is allowing to steal.");

										// Side-suit cards that beat every outstanding card of
										// their suit, with voids taken into account.
										List<Card> nonSpadesAssuredTricks = new ArrayList<Card>();
										nonSpadesAssuredTricks.addAll(PartnershipRobot.suitAssureds(playableCards,
												remainingCards, Card.Suit.Heart, true, currentPlayer, trickLeader,
												missingSuits));
										nonSpadesAssuredTricks.addAll(PartnershipRobot.suitAssureds(playableCards,
												remainingCards, Card.Suit.Club, true, currentPlayer, trickLeader,
												missingSuits));
										nonSpadesAssuredTricks.addAll(PartnershipRobot.suitAssureds(playableCards,
												remainingCards, Card.Suit.Diamond, true, currentPlayer, trickLeader,
												missingSuits));

										List<Card> playerExpectedWins = expectedWins.get(currentPlayer);

										PartnershipRobot.LOGGER.debug("Expected win [" + playerExpectedWins + "]");

										// Takes the first expected-win card that is playable and
										// wins the trick now, provided it is a sure side-suit
										// winner, this seat plays last, or it is a spade. A spade
										// is never led from here.
										for (Card c : playerExpectedWins) {
											if (nonSpadesAssuredTricks.contains(c)
													|| (currentRoundCards.size() == 3 || c.getSuit() == Suit.Spade)) {
												if (playableCards.contains(c)) {
													Position pvtWinner = PartnershipRobot.trickWinnerWith(
															currentRoundCards, currentPlayer, c, trickLeader);
													if (pvtWinner == currentPlayer) {
														if (leadingCard != null
																|| c.getSuit() != Suit.Spade) {
															PartnershipRobot.LOGGER.debug("Playing expected win " + c);
															card = c;
															return card;
														}
													}
												}
											}

										}

										cardsToConsider = SpadesCardHelper.sortAscendingByRank(cardsToConsider);

										// Last to play with the partner winning and stealing
										// allowed: the highest card overtakes to keep the partner
										// out of bags.
										if (currentRoundCards.size() == 3) {
											Position winner = SpadesCardHelper.trickWinner(currentRoundCards,
													trickLeader);

											if (winner == partner) {
												if (canSteal) {

													Card toPlay = cardsToConsider.get(cardsToConsider.size() - 1);
													PartnershipRobot.LOGGER
															.debug("Stealing partners card as he did not intend to win");
													card = toPlay;
													return card;
												}
											}
										}

										// Sheds the highest non-spade that is not an expected win
										// and still loses the trick.
										for (int i = cardsToConsider.size() - 1; i > -1; i--) {

											Card c = cardsToConsider.get(i);

											if (c.getSuit() != Suit.Spade) {
												if (!playerExpectedWins.contains(c)) {
													Position pvtWinner = PartnershipRobot.trickWinnerWith(
															currentRoundCards, currentPlayer, c, trickLeader);

													if (pvtWinner != currentPlayer) {
														PartnershipRobot.LOGGER
																.debug("Playing highest card which does not win as I am confident about my bid ["
																		+ c + "]");
														card = c;
														return card;
													}
												}
											}
										}

										// Every remaining option wins and nobody plays after this
										// seat, so the highest card is dropped.
										if (currentRoundCards.size() == 3) {
											Card c = cardsToConsider.get(cardsToConsider.size() - 1);

											PartnershipRobot.LOGGER
													.debug("All cards are winning so playing the highest [" + c + "]");
											card = c;
											return card;
										}

										// Leading with only winners: the lowest non-spade is led,
										// so spades are kept.
										if (currentRoundCards.size() == 0) {
											for (int i = 0; i < cardsToConsider.size(); i++) {
												Card c = cardsToConsider.get(i);

												if (c.getSuit() != Suit.Spade) {
													PartnershipRobot.LOGGER
															.debug("Playing lowest non spades as I have to lead [" + c
																	+ "]");
													card = c;
													return card;
												}
											}
										}

										// Players remain after this seat, so the lowest card gives
										// them a chance to overtake.
										Card c = cardsToConsider.get(0);

										PartnershipRobot.LOGGER.debug(
												"All cards are winning but I am not last, so playing lowest [" + c + "]");
										card = c;
										return card;
									}

								} else {
									PartnershipRobot.LOGGER
											.debug("We are not confident enough to duck even with low table bid.");
								}
							}
						}

						// Leading a trick: first the panic and trump-pulling end games, then a
						// mid-rank card on a low table, then a sure side-suit winner, and finally
						// a card chosen to help the partner.
						if (leadingCard == null) {
							PartnershipRobot.LOGGER.debug("Player has to lead suit");

							// The panic end game is tried only when an assured spade exists.
							if (spadesAssuredTricks.size() > 0) {

								Card panicEndGame = PartnershipRobot.panicEndGame(myBid, myTricksWon, partnersBid,
										partnersTrick, hand, playableCards, difficultyLevel);
								if (panicEndGame != null) {
									card = panicEndGame;
									return card;
								}
							}

							final Card endGame = PartnershipRobot.playEndGameWithAssuredSpades(playableCards,
									remainingCards, currentPlayer, trickLeader, missingSuits, bids, tricks);
							if (endGame != null) {
								card = endGame;
							} else {

								// A table bid under 11 leaves spare tricks, so a mid-ranked
								// non-spade below the Queen is led rather than a winner.
								if (tableBid < 11) {
									// Larger table bid means more sandbags. As
									// the
									// table is not too high, we can afford to
									// duck.
									final Card midCard = PartnershipRobot.getMidCard(playableCards, Rank.Queen,
											difficultyLevel);
									if (midCard != null) {
										card = midCard;
										return card;
									}
								}

								// Voids matter for side-suit winners only while spades are
								// outstanding to trump them.
								final boolean considerMissingSuits;
								if (SpadesCardHelper.filterBySuit(remainingCards, Card.Suit.Spade).size() > 0) {
									considerMissingSuits = true;
								} else {
									considerMissingSuits = false;
								}

								List<Card> nonSpadesAssuredTricks = new ArrayList<Card>();
								nonSpadesAssuredTricks
										.addAll(PartnershipRobot.suitAssureds(playableCards, remainingCards,
												Card.Suit.Heart, considerMissingSuits, currentPlayer, trickLeader,
												missingSuits));
								nonSpadesAssuredTricks
										.addAll(PartnershipRobot.suitAssureds(playableCards, remainingCards,
												Card.Suit.Club, considerMissingSuits, currentPlayer, trickLeader,
												missingSuits));
								nonSpadesAssuredTricks
										.addAll(PartnershipRobot.suitAssureds(playableCards, remainingCards,
												Card.Suit.Diamond, considerMissingSuits, currentPlayer, trickLeader,
												missingSuits));

								// Leads the last card after the helper's ordering of the sure
								// side-suit winners.
								if (nonSpadesAssuredTricks.size() > 0) {
									nonSpadesAssuredTricks = SpadesCardHelper.sortByRankAndHigherRemainingInSuit(
											nonSpadesAssuredTricks, remainingCards);
									card = nonSpadesAssuredTricks.get(nonSpadesAssuredTricks.size() - 1);
								} else {
									card = PartnershipRobot.helpingCardForPartner(cardsToConsider, remainingCards,
											currentPlayer, missingSuits, hand, leadCounts, difficultyLevel);
								}
							}
						} else if (cardsToConsider.get(0).getSuit() == leadingCard.getSuit()) {
							PartnershipRobot.LOGGER.debug("Player has the suit");
							cardsToConsider = SpadesCardHelper.sortAscendingByRank(cardsToConsider);

							final Position currentTrickWinner = SpadesCardHelper.trickWinner(currentRoundCards,
									trickLeader);

							// Last to play, so the trick outcome is fully known.
							if (currentRoundCards.size() == 3) {
								// We are the last player.
								if (partnersBid <= 0 || currentTrickWinner != partner) {
									PartnershipRobot.LOGGER
											.debug("Last to play and partner is not winning, will try to win with smallest.");

									for (final Iterator<Card> iterator = cardsToConsider.iterator(); iterator
											.hasNext();) {
										final Card c = iterator.next();
										final Position trickWinnerWith = PartnershipRobot.trickWinnerWith(
												currentRoundCards, currentPlayer, c, trickLeader);
										if (trickWinnerWith == currentPlayer) {
											card = c;
											return card;
										}
									}
									PartnershipRobot.LOGGER.debug("No card will win, so playing the smallest.");
									card = cardsToConsider.get(0);
									return card;
								}
								// Partner already wins the trick, so the lowest card is given.
								PartnershipRobot.LOGGER.debug("Playing smallest as partner is winning.");
								card = cardsToConsider.get(0);
							} else {

								// Third to play with the partner winning: if every outstanding
								// card of the led suit is lower than the partner's card, the
								// lowest card is given.
								if (currentRoundCards.size() == 2 && partnersBid > 0
										&& currentTrickWinner == partner) {
									Card partnerCard = currentRoundCards.get(partner);
									List<Card> cardsOfLeadingSuit = SpadesCardHelper.filterBySuit(remainingCards,
											leadingCard.getSuit());
									if (cardsOfLeadingSuit.size() > 0) {
										// Partner is winning, giving up with the
										// lowest card if all remaining cards are
										// lower
										if (SpadesCardHelper.allAreLower(cardsOfLeadingSuit, partnerCard)) {
											card = cardsToConsider.get(0);
											return card;
										}
									}
								}

								final boolean considerMissingSuits;
								if (SpadesCardHelper.filterBySuit(remainingCards, Card.Suit.Spade).size() > 0) {
									considerMissingSuits = true;
								} else {
									considerMissingSuits = false;
								}

								// Tries the led suit's sure winners from the highest down and
								// plays the first that wins the trick now.
								final List<Card> suitAssuredWins = PartnershipRobot.suitAssureds(cardsToConsider,
										remainingCards, leadingCard.getSuit(), considerMissingSuits, currentPlayer,
										trickLeader, missingSuits);

								if (suitAssuredWins.size() > 0) {
									for (final Iterator<Card> iterator = suitAssuredWins.iterator(); iterator
											.hasNext();) {
										final Card c = iterator.next();
										if (PartnershipRobot.trickWinnerWith(currentRoundCards, currentPlayer, c,
												trickLeader) == currentPlayer) {
											card = c;
											return card;
										}
									}
								}

								// The winning card may be a trump, so outstanding cards are
								// filtered by the winner's suit, not the led suit.
								final Card trickWinningCard = currentRoundCards.get(currentTrickWinner);
								final List<Card> remainingCardInSuit = SpadesCardHelper.filterBySuit(remainingCards,
										trickWinningCard.getSuit());

								// Evaluates as (sandbagging on and table below 11) or (an
								// outstanding card could beat the current winner); either way a
								// mid-rank card below the Queen is tried, and only if it wins now.
								if (sandbagEnabled && tableBid < 11
										|| (remainingCardInSuit.size() > 0
												&& !SpadesCardHelper.allAreLower(remainingCardInSuit,
														trickWinningCard))) {
									Card c = PartnershipRobot.getMidCard(playableCards, Rank.Queen, difficultyLevel);
									if (c != null) {
										if (PartnershipRobot.trickWinnerWith(currentRoundCards, currentPlayer, c,
												trickLeader) == currentPlayer) {
											card = c;
											return card;
										}
									}
								}

								PartnershipRobot.LOGGER.debug("No suit assured wins, playing the lowest.");
								card = cardsToConsider.get(0);
							}
						} else {
							PartnershipRobot.LOGGER.debug("Missing suit.");
							// Spades were led and none are held, so the lowest card is discarded.
							if (leadingCard.getSuit() == Suit.Spade) {
								PartnershipRobot.LOGGER.debug("Playing lowest as i dont have spades");
								card = SpadesCardHelper.sortAscendingByRank(cardsToConsider).get(0);
							} else {

								/*
								 * If the partner is winning and is likely to
								 * keep the trick, then dump a card rather than
								 * trying to win.
								 */
								boolean partnerIntendsWinning = false;
								// Decides whether the partner's winning card should be left alone
								// instead of trumped.
								if (SpadesCardHelper.trickWinner(currentRoundCards, trickLeader) == partner) {
									if (partnersBid > 0) {
										Card partnersCard = currentRoundCards.get(partner);
										nextPlayer = currentPlayer.nextPosition();
										Set<Suit> nextPlayersMissingSuits = missingSuits.get(nextPlayer);
										boolean nextPlayerCanTrump = false;
										if (nextPlayersMissingSuits != null
												&& nextPlayersMissingSuits.contains(leadingCard.getSuit())) {
											nextPlayerCanTrump = true;
										}
										List<Card> remainingInSuit = SpadesCardHelper.filterBySuit(remainingCards,
												partnersCard.getSuit());
										boolean allAreLower = false;
										if (remainingInSuit.size() > 0) {
											allAreLower = SpadesCardHelper.allAreLower(remainingInSuit, partnersCard);
										}
										// Partner is treated as intending to win when this seat is
										// last, or when the partner played an A, K or Q (or a J
										// with more than 2 outstanding) that outranks every
										// outstanding card of its suit and the left opponent is
										// not known void in the led suit.
										if (currentRoundCards.size() == 3
												|| ((partnersCard.getRank() == Rank.Ace
														|| partnersCard.getRank() == Rank.King
														|| partnersCard.getRank() == Rank.Queen
														|| (remainingInSuit.size() > 2
																&& partnersCard.getRank() == Rank.Jack))
														&& allAreLower && !nextPlayerCanTrump)) {
											PartnershipRobot.LOGGER.debug(
													"Partner is playing to win, so will not play spades if possible");
											partnerIntendsWinning = true;
										}
									}
								}

								// Trumping is considered only with spades in hand and the partner
								// not holding the trick securely.
								if (spadesInHand.size() > 0 && !partnerIntendsWinning) {

									// Last to play: the lowest spade that wins is played; if none
									// wins, the method falls through to discarding.
									if (currentRoundCards.size() == 3) {
										for (final Iterator<Card> iterator = spadesInHand.iterator(); iterator
												.hasNext();) {
											final Card c = iterator.next();
											final Position trickWinnerWith = PartnershipRobot.trickWinnerWith(
													currentRoundCards, currentPlayer, c, trickLeader);
											if (trickWinnerWith == currentPlayer) {
												PartnershipRobot.LOGGER.debug("Playing lowest spades which can win");
												card = c;
												return card;
											}
										}
									} else {

										// A panic end-game spade is used only if it actually wins
										// the trick now.
										final Card panicEndGame = PartnershipRobot.panicEndGame(myBid, myTricksWon,
												partnersBid, partnersTrick, hand, playableCards, difficultyLevel);
										if (panicEndGame != null) {
											Position trickWinnerWith = PartnershipRobot.trickWinnerWith(
													currentRoundCards, currentPlayer, panicEndGame, trickLeader);
											if (trickWinnerWith == currentPlayer) {
												PartnershipRobot.LOGGER.debug("Playing panic end");
												card = panicEndGame;
												return card;
											}
										}

										// Counts opponents still to act who are known void in the
										// led suit; the partner is never counted.
										final int remainingPeopleMissingSuit = PartnershipRobot.remainingPeopleMissingSuit(
												currentPlayer, currentRoundCards, missingSuits, leadingCard.getSuit());
										List<Card> remainingCardsOfSuitNotWithMe = SpadesCardHelper
												.filterBySuit(remainingCards, leadingCard.getSuit());
										int remainingCardSuitCount = remainingCardsOfSuitNotWithMe.size();

										// High table, more than 4 outstanding cards of the led
										// suit and no later opponent known void: the lowest
										// winning spade suffices because over-trumping is
										// unlikely.
										if (tableBid > 10 && remainingCardSuitCount > 4
												&& remainingPeopleMissingSuit == 0) {

											for (final Iterator<Card> iterator = spadesInHand.iterator(); iterator
													.hasNext();) {
												final Card c = iterator.next();
												final Position trickWinnerWith = PartnershipRobot.trickWinnerWith(
														currentRoundCards, currentPlayer, c, trickLeader);
												if (trickWinnerWith == currentPlayer) {
													PartnershipRobot.LOGGER.debug(
															"There are a lot of cards remaining in this suit and nobody remaining is missing it. So playing smallest spades to win.");
													card = c;
													return card;
												}
											}
										}

										// Prefers the highest winning spade that is not an assured
										// spade, saving the sure trumps for later.
										for (int i = spadesInHand.size() - 1; i > -1; i--) {

											final Card c = spadesInHand.get(i);

											if (!spadesAssuredTricks.contains(c)) {
												Position pvtWinner = PartnershipRobot.trickWinnerWith(currentRoundCards,
														currentPlayer, c, trickLeader);
												if (pvtWinner == currentPlayer) {
													PartnershipRobot.LOGGER.debug(
															"Playing the highest spades which is not in spades assured.");
													card = c;
													return card;
												}
											}
										}

										// Falls back to the first (highest) assured spade.
										if (spadesAssuredTricks.size() > 0) {
											card = spadesAssuredTricks.get(0);
											return card;
										}

										for (final Iterator<Card> iterator = spadesInHand.iterator(); iterator
												.hasNext();) {
											final Card c = iterator.next();
											if (PartnershipRobot.trickWinnerWith(currentRoundCards, currentPlayer, c,
													trickLeader) == currentPlayer) {
												PartnershipRobot.LOGGER.debug("Playing lowest spades which can win");
												card = c;
												return card;
											}
										}
									}
								}

								// Still holding spades, it discards a short side suit when one
								// qualifies, with no opponent voids excluded.
								if (spadesInHand.size() > 0) {
									List<Suit> emptyList = Collections.emptyList();
									final Card getRidOf = PartnershipRobot.getRidOfASuit(cardsToConsider,
											remainingCards, emptyList);
									if (getRidOf != null) {
										card = getRidOf;
										return card;
									}
								}

								final List<Card> spadesInHandToConsider = SpadesCardHelper
										.filterBySuit(cardsToConsider, Card.Suit.Spade);
								// Spades are discarded only if nothing else is playable.
								final List<Card> cardsToDuck = new ArrayList<Card>(cardsToConsider);

								if (spadesInHandToConsider.size() < cardsToConsider.size()) {
									// Do not duck from spades if you have non
									// spades to dump.
									cardsToDuck.removeAll(spadesInHandToConsider);
								}

								// Takes the first card after the helper's ordering by rank and
								// higher outstanding cards.
								List<Card> sortByRankAndHigherRemainingInSuit = SpadesCardHelper
										.sortByRankAndHigherRemainingInSuit(cardsToDuck, remainingCards);
								final Card cardToPlay = sortByRankAndHigherRemainingInSuit.get(0);
								PartnershipRobot.LOGGER.debug("Playing lowest as I cannot win with anyting I have.");
								card = cardToPlay;
							}
						}
					}
				}
			}
		}
		return card;
	}

	/**
	 * Counts seats other than this one and its partner that have not played in the current trick
	 * and are recorded as void in the leading suit.
	 */
	private static int remainingPeopleMissingSuit(final Position player, final Map<Position, Card> round,
			final Map<Position, Set<Suit>> missingSuits, final Suit leadingSuit) {

		int remainingPeopleMissingSuit = 0;

		for (final Position p : Position.values()) {

			if (p != player) {

				if (!round.containsKey(p)) {
					if (p != player.nextPosition().nextPosition()) {

						final Set<Card.Suit> missingSuitsForAPlayer = missingSuits.get(p);

						if (missingSuitsForAPlayer != null && missingSuitsForAPlayer.contains(leadingSuit)) {
							remainingPeopleMissingSuit++;
						}
					}
				}
			}
		}

		return remainingPeopleMissingSuit;
	}

	/**
	 * Chooses a lead meant to help the partner, preferring non-spades. It tries a suit only the
	 * partner is void in, then the partner's most-led suits using cards below the Queen, then a
	 * short-suit discard when holding spades, then a mid-rank card, and finally the first card in
	 * the helper's ordering.
	 */
	private static Card helpingCardForPartner(final List<Card> cardsToConsider, List<Card> remainingCards,
			final Position currentPlayer, final Map<Position, Set<Suit>> missingSuits, List<Card> hand,
			final Map<Position, Map<Suit, Integer>> leadCounts, final DifficultyLevel difficultyLevel) {

		Card card;
		final List<Card> spadesInCardsToConsider = SpadesCardHelper.filterBySuit(cardsToConsider, Card.Suit.Spade);

		// Spades stay candidates only when every candidate is a spade.
		List<Card> cardsToDuck = new ArrayList<Card>(cardsToConsider);

		if (spadesInCardsToConsider.size() < cardsToConsider.size()) {
			// You have something non spady to duck, so dump it.
			cardsToDuck.removeAll(spadesInCardsToConsider);
		}
		cardsToDuck = SpadesCardHelper.sortByRankAndHigherRemainingInSuit(cardsToDuck, remainingCards);

		final Position partner = currentPlayer.nextPosition().nextPosition();
		Set<Suit> partnersMissingSuit = missingSuits.get(partner);
		if (partnersMissingSuit == null) {
			partnersMissingSuit = new HashSet<Suit>();
		}

		Position left = currentPlayer.nextPosition();
		Position right = partner.nextPosition();

		List<Suit> opponentsMissingSuit = new ArrayList<Suit>();

		Set<Suit> leftMissingSuit = missingSuits.get(left);
		Set<Suit> rightMissingSuit = missingSuits.get(right);

		if (leftMissingSuit != null) {
			opponentsMissingSuit.addAll(leftMissingSuit);
		}

		if (rightMissingSuit != null) {
			opponentsMissingSuit.addAll(rightMissingSuit);
		}

		// Partner voids that neither opponent shares; if all are shared, the full partner void set
		// is used instead.
		Set<Suit> partnersExclusiveMissingSuit = new HashSet<Suit>();
		partnersExclusiveMissingSuit.addAll(partnersMissingSuit);
		partnersExclusiveMissingSuit.removeAll(opponentsMissingSuit);

		if (partnersExclusiveMissingSuit.size() == 0) {
			PartnershipRobot.LOGGER.debug("Partner has no exclusive missing suits.");
			partnersExclusiveMissingSuit.addAll(partnersMissingSuit);
		}

		LOGGER.debug("Partners missing suit [" + partnersExclusiveMissingSuit + "], " + "Opponents missing suit [ "
				+ opponentsMissingSuit + "]");

		if (partnersExclusiveMissingSuit.size() > 0) {
			for (final Iterator<Card> iterator = cardsToDuck.iterator(); iterator.hasNext();) {
				card = iterator.next();

				if (partnersExclusiveMissingSuit.contains(card.getSuit())) {
					PartnershipRobot.LOGGER.debug("Playing the lowest ranked card for which my partner is missing suit");
					return card;
				}
			}
		}

		// Suits the partner has led, tried from the highest lead count down; each is removed after
		// its turn, so each suit is tried once.
		final Map<Suit, Integer> partnersLeadCounts = leadCounts.get(partner);
		if (partnersLeadCounts != null) {
			if (partnersLeadCounts.size() > 0) {
				final List<Suit> suits = new ArrayList<Suit>();
				for (final Suit suit : Suit.values()) {
					if (partnersLeadCounts.containsKey(suit)) {
						suits.add(suit);
					}
				}

				while (suits.size() > 0) {
					final Suit suit = PartnershipRobot.keyWithHighestValue(suits, partnersLeadCounts);
					if (suit == null) {
						break;
					}
					suits.remove(suit);
					final List<Card> myCardsOfThisSuit = SpadesCardHelper.filterBySuit(cardsToDuck, suit);
					for (final Iterator<Card> iterator = myCardsOfThisSuit.iterator(); iterator.hasNext();) {
						final Card c = iterator.next();
						if (c.getRank().compareTo(Rank.Queen) < 0) {
							PartnershipRobot.LOGGER.debug("Playing card [" + c + "] when partners lead counts are ["
									+ leadCounts + "]");
							return c;
						}
					}

				}
			}
		}

		// Counts spades in the whole hand, not just the candidates, to decide whether emptying a
		// side suit is worthwhile.
		int spadesInHand = SpadesCardHelper.filterBySuit(hand, Card.Suit.Spade).size();

		if (spadesInHand > 0) {
			// We have spades, so try to get rid of a short suit if any.
			final Card getRidOf = PartnershipRobot.getRidOfASuit(cardsToDuck, remainingCards, opponentsMissingSuit);
			if (getRidOf != null) {
				return getRidOf;
			}
		}

		final Card midCard = PartnershipRobot.getMidCard(cardsToDuck, Rank.Queen, difficultyLevel);
		if (midCard != null) {
			card = midCard;
		} else {
			card = cardsToDuck.get(0);
			PartnershipRobot.LOGGER.debug("Playing lowest ranked card as I do not have an assured trick now");
		}
		return card;
	}

	/**
	 * Returns the first suit in list order whose lead count equals the maximum, so ties go to the
	 * earlier suit in Suit.values order. Every key must be in the map, and the list must be
	 * non-empty for Collections.max.
	 */
	private static Suit keyWithHighestValue(List<Suit> keys, Map<Suit, Integer> partnersLeadCounts) {
		final Collection<Integer> leadCountValues = new ArrayList<Integer>();
		for (final Suit suit : keys) {
			leadCountValues.add(partnersLeadCounts.get(suit));
		}
		final int max = Collections.max(leadCountValues);

		for (final Iterator<Suit> iterator = keys.iterator(); iterator.hasNext();) {
			final Suit suit = iterator.next();

			if (partnersLeadCounts.get(suit) == max) {
				return suit;
			}
		}

		return null;
	}

	/**
	 * Bag-em play: when last to play and the partner is winning, overtakes with the highest card
	 * of the led suit, or the highest spade when void; in every other case it ducks with spades
	 * allowed.
	 */
	private static Card bagEm(final Position currentPlayer, final List<Card> hand, final List<Card> remainingCards,
			final Card leadingCard, final List<Card> playableCards, final Map<Position, Card> round,
			Position trickLeader) {

		List<Card> spadesInHand = SpadesCardHelper.filterBySuit(playableCards, Suit.Spade);
		spadesInHand = SpadesCardHelper.sortAscendingByRank(spadesInHand);

		Position currentTrickWinner = SpadesCardHelper.trickWinner(round, trickLeader);
		final Position partner = currentPlayer.nextPosition().nextPosition();

		// If partner is winning and I am last player in round,
		// then try to win with highest card possible
		if (round.size() == 3) {

			if (currentTrickWinner == partner) {

				Card firstCard = playableCards.get(0);
				if (firstCard.getSuit() == leadingCard.getSuit()) {

					List<Card> list = SpadesCardHelper.sortAscendingByRank(playableCards);
					PartnershipRobot.LOGGER.debug("Partner is winning so playing the highest card i have");
					return list.get(list.size() - 1);
				} else {
					// Void and without spades, the method falls through to ducking.
					if (!spadesInHand.isEmpty()) {
						PartnershipRobot.LOGGER.debug("Partner is winning so playing the highest spade I have");
						return spadesInHand.get(spadesInHand.size() - 1);
					}
				}
			}
		}

		return PartnershipRobot.duck(currentPlayer, hand, remainingCards, leadingCard, playableCards, round, trickLeader,
				true);
	}

	/**
	 * Sums tricks only for players who did not bid nil. Example: this player bid 0 and took 1
	 * while the partner bid 4 and took 3, giving 3.
	 */
	private static int getTeamTricks(final int playerBid, final int playerTrick, final int partnerBid,
			final int partnerTrick) {
		int teamTricks = 0;
		if (playerBid > 0) {
			teamTricks += playerTrick;
		}
		if (partnerBid > 0) {
			teamTricks += partnerTrick;
		}

		return teamTricks;
	}

	/**
	 * Chooses a card that keeps a nil-bidding partner from taking tricks, returning null only when
	 * the partner is winning and no card overtakes. Candidates are ordered by the helper's
	 * rank-and-outstanding sort, and the chosen card depends on whether this seat leads, whether
	 * the partner has played and whether this seat can follow suit.
	 */
	private static Card helpingPartnerForNil(final List<Card> hand, final List<Card> playableCards,
			final Map<Position, Card> round, final Position trickLeader, final Position player,
			final boolean spadesBroken, final List<Card> remainingCards, final Map<Position, Set<Suit>> missingSuits) {

		Card card;
		if (playableCards.size() == 1) {
			card = playableCards.get(0);
		} else {
			final List<Card> list = SpadesCardHelper.sortByRankAndHigherRemainingInSuit(playableCards, remainingCards);
			final Position partner = player.nextPosition().nextPosition();
			final Set<Suit> partnersMissingSuit = missingSuits.get(partner);
			final Card leadingCard = round.get(trickLeader);
			if (leadingCard == null) {
				PartnershipRobot.LOGGER.debug("Leading card is null, so I have to lead high card");
				// Leading: a suit the partner is void in lets the partner discard safely.
				if (partnersMissingSuit != null) {
					for (final Iterator<Card> iterator = list.iterator(); iterator.hasNext();) {
						card = iterator.next();
						if (partnersMissingSuit.contains(card.getSuit())) {
							PartnershipRobot.LOGGER.debug("Playing a card of suit missed by partner");
							return card;
						}
					}
					PartnershipRobot.LOGGER.debug("No card found with a suit my parter is missing");
				}

				PartnershipRobot.LOGGER.debug("Playing the lowest ranked card which has all lower");
				// Otherwise it leads the first card in the helper's order whose suit has no
				// outstanding higher card, so this seat wins the trick.
				for (final Iterator<Card> iterator = list.iterator(); iterator.hasNext();) {
					card = iterator.next();
					final List<Card> remainingCardsOfSuit = SpadesCardHelper.filterBySuit(remainingCards,
							card.getSuit());
					if (remainingCardsOfSuit.size() == 0
							|| SpadesCardHelper.allAreLower(remainingCardsOfSuit, card)) {
						return card;
					}
				}

				// No certain winner, so the last card in the helper's ordering is led.
				card = list.get(list.size() - 1);
				return card;
			}

			PartnershipRobot.LOGGER.debug("Following suit");

			final Position currentTrickWinner = SpadesCardHelper.trickWinner(round, trickLeader);
			if (round.containsKey(partner)) {
				PartnershipRobot.LOGGER.debug("Partner has played");
				if (currentTrickWinner == partner) {
					PartnershipRobot.LOGGER.debug("Partner is winning");
					// The partner is winning, so the first card that takes the trick away is
					// played; null tells doPlay to fall back to normal play.
					for (final Iterator<Card> iterator = list.iterator(); iterator.hasNext();) {
						card = iterator.next();

						if (PartnershipRobot.trickWinnerWith(round, player, card, trickLeader) == player) {
							PartnershipRobot.LOGGER.debug("Playing a card with which partner does not win");
							return card;
						}
					}
					return null;
				}
				PartnershipRobot.LOGGER.debug("Partner is not winning");
				// The partner already loses this trick, so the lowest non-spade is given, or a
				// spade only if that is all there is.
				final List<Card> spadesInHand = SpadesCardHelper.filterBySuit(list, Card.Suit.Spade);
				if (spadesInHand.size() < list.size()) {
					list.removeAll(spadesInHand);
				}
				card = list.get(0);
			} else {
				PartnershipRobot.LOGGER.debug("Partner has not played");
				// The partner plays after this seat and this seat can follow suit.
				if (leadingCard.getSuit() == list.get(0).getSuit()) {
					final Card myHighestCard = list.get(list.size() - 1);

					// Even the highest card cannot win, so the lowest is played.
					if (PartnershipRobot.trickWinnerWith(round, player, myHighestCard, trickLeader) != player) {
						PartnershipRobot.LOGGER.debug("My highest card does not win, playing lowest.");
						card = list.get(0);
					} else {
						final Card trickWinningCard = round.get(currentTrickWinner);
						final List<Card> remainingInSuit = SpadesCardHelper.filterBySuit(remainingCards,
								leadingCard.getSuit());
						// Nothing outstanding can beat the current winner, so the partner is
						// already covered and the lowest card suffices.
						if (remainingInSuit.size() == 0
								|| SpadesCardHelper.allAreLower(remainingInSuit, trickWinningCard)) {
							PartnershipRobot.LOGGER.debug("All the remaining cards are lower, so playing my lowest");
							card = list.get(0);
						} else {

							PartnershipRobot.LOGGER.debug("Playing highest to help partner");
							// The highest card is played to stay above anything the partner might
							// have to play.
							card = list.get(list.size() - 1);
						}
					}
				} else {
					final List<Card> spadesInHand = SpadesCardHelper.filterBySuit(list, Card.Suit.Spade);
					final List<Card> nonSpadesInHand = new ArrayList<Card>(list);
					nonSpadesInHand.removeAll(spadesInHand);
					// Partner is void in both the led suit and spades and can discard anything, so
					// this seat keeps its spades.
					if (partnersMissingSuit != null && partnersMissingSuit.contains(leadingCard.getSuit())
							&& partnersMissingSuit.contains(Card.Suit.Spade)) {
						PartnershipRobot.LOGGER.debug("Partner is missing the leading card's suit and spades");
						card = nonSpadesInHand.size() > 0 ? nonSpadesInHand.get(0) : list.get(0);
					} else if (spadesInHand.size() > 0) {
						// Partner lacks the led suit but may hold spades, so the highest spade is
						// played to stay above any spade the partner plays; otherwise the lowest
						// spade takes the trick.
						if (partnersMissingSuit != null && partnersMissingSuit.contains(leadingCard.getSuit())) {
							card = spadesInHand.get(spadesInHand.size() - 1);
						} else {
							PartnershipRobot.LOGGER.debug("Playing lowest spades to help partner");
							card = spadesInHand.get(0);
						}
					} else {
						PartnershipRobot.LOGGER.debug("No spades, cannot help partner");
						card = list.get(0);
					}
				}
			}
		}
		return card;
	}

	/**
	 * Returns the highest non-spade ranked below the given rank, scanning down from the top but
	 * never examining the lowest card, so a single-card list yields null. Beginner robots always
	 * get null.
	 */
	private static Card getMidCard(List<Card> playableCards, Rank rank, DifficultyLevel difficultyLevel) {

		if (difficultyLevel == DifficultyLevel.Beginner) {
			return null;
		}

		Card c;
		List<Card> copy = SpadesCardHelper.sortAscendingByRank(playableCards);

		for (int mid = copy.size() - 1; mid > 0; mid--) {
			c = copy.get(mid);

			if (c.getSuit() != Suit.Spade) {
				if (c.getRank().compareTo(rank) < 0) {
					PartnershipRobot.LOGGER.debug("Returning mid card [" + c + "]");
					return c;
				}
			}
		}

		PartnershipRobot.LOGGER.debug("No mid card found");
		return null;
	}
}
