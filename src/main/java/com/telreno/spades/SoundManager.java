/*
 * Plays short sound effects for card play and errors, using one SoundPool that loads every clip
 * when the object is built. Each seat (Side) has two clips, one for a spade and one for any other
 * suit, and playCardPlayed picks between them by parsing the card string. Playback only happens
 * while soundOn is true. soundOn starts false and is changed by processEvent or setSoundOn. After
 * release the pool must not be used again.
 */
package com.telreno.spades;

import android.media.AudioManager;
import android.media.SoundPool;

import com.telreno.spades.service.offline.Card;

import java.util.EnumMap;

import org.json.JSONObject;

public class SoundManager {

	private final SRActivity activity;
	private SoundPool soundPool;
	/**
	 * Sound IDs returned by SoundPool.load, keyed by seat; spadesSound holds the spade variants.
	 */
	private EnumMap<Side, Integer> cardSound = new EnumMap<Side, Integer>(Side.class);
	private EnumMap<Side, Integer> spadesSound = new EnumMap<Side, Integer>(Side.class);
	private boolean soundOn;
	private int error;
	

	public SoundManager(SRActivity activity) {
		this.activity = activity;
		// At most 20 clips can play at once, on the music stream.
		soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
		error = soundPool.load(this.activity, R.raw.error, 1);
		cardSound.put(Side.East, soundPool.load(this.activity, R.raw.east_card, 1));
		spadesSound.put(Side.East,soundPool.load(this.activity, R.raw.east_spades, 1));
		cardSound.put(Side.West, soundPool.load(this.activity, R.raw.west_card, 1));
		spadesSound.put(Side.West,soundPool.load(this.activity, R.raw.west_spades, 1));
		cardSound.put(Side.North, soundPool.load(this.activity, R.raw.north_card, 1));
		spadesSound.put(Side.North,soundPool.load(this.activity, R.raw.north_spades, 1));
		cardSound.put(Side.South, soundPool.load(this.activity, R.raw.south_card, 1));
		spadesSound.put(Side.South,soundPool.load(this.activity, R.raw.south_spades, 1));

	}

	public void playCardPlayed(Side side, String card) {
		if (soundOn) {
			// The card text is parsed on every call, so a string Card.fromString cannot read fails
			// here before any sound plays.
			if (Card.fromString(card).getSuit() == Card.Suit.Spade) {
				// Full volume on both channels, priority 1, loop 0 (plays once), normal rate 1f.
				soundPool.play(spadesSound.get(side), 1, 1, 1, 0, 1f);
			} else {
				soundPool.play(cardSound.get(side), 1, 1, 1, 0, 1f);
			}
		}
	}
	
	public void playError() {
		if (soundOn) {
			soundPool.play(this.error, 1, 1, 1, 0, 1f);
		}
	}

	/**
	 * Only an event that carries a soundOn key changes the flag; any other event leaves the
	 * setting as it was.
	 */
	public void processEvent(JSONObject e) {
		if (e.has("soundOn")) {
			soundOn = e.optBoolean("soundOn");
		}
	}

	public boolean isSoundOn() {
		return soundOn;
	}

	public void setSoundOn(boolean soundOn) {
		this.soundOn = soundOn;
	}

	public void release() {
		soundPool.release();
	}

}
