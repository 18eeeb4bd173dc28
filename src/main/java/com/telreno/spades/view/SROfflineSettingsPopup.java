/*
 * Gives the player a full-screen dialog for editing offline game settings, working on the object
 * returned by copy() of the settings held by the offline interaction rather than on that held
 * object itself. Each setter redraws its checkbox image or description text and writes the value
 * into the working copy, so the constructor calls every setter once to show the starting state.
 * The click listeners either flip a boolean or open a pick list, and both routes end in those same
 * setters. The held settings are replaced through saveSettings only when checkAndSave runs with
 * changes and a purchase, or when setPurchaseStatus(true) is called. Sound is the only toggle that
 * also reaches the activity's sound manager at once, which is why the revert path restores it.
 */
package com.telreno.spades.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;
import com.telreno.spades.service.offline.DifficultyLevel;
import com.telreno.spades.service.offline.OfflineInteraction;
import com.telreno.spades.service.offline.OfflineSettings;
import com.telreno.spades.service.offline.RobotData.DeckType;
import com.telreno.spades.service.offline.RobotData.GameOverLimit;
import com.telreno.spades.service.offline.RobotData.PartnershipType;

public class SROfflineSettingsPopup extends Dialog {
	private final SRActivity		activity;
	/**
	 * The working settings that every setter writes into. checkAndSave compares them with those
	 * held by offlineInteraction to decide whether anything changed.
	 */
	private OfflineSettings			offlineSettings;
	/**
	 * Supplies the held settings, both at construction and again in checkAndSave, and receives
	 * them back through saveSettings.
	 */
	private OfflineInteraction		offlineInteraction;
	
	private final ImageButton		menuSoundBtn;
	private final TextView			soundBoxText;
	
	private final ImageButton		nilBidBtn;
	private final TextView			nilBidText;
	
	private final ImageButton		difficultyLevelBtn;
	private final TextView			difficultyLevelText;
	
	private final ImageButton		sandbagsBtn;
	private final TextView			sandbagsText;

	private final ImageButton		gameTypeBoxBtn;
	private final TextView			gameTypeBoxText;
	
	private final ImageButton		gameOverAtBoxBtn;
	private final TextView			gameOverAtBoxText;
	
	private final ImageButton		partnershipTypeBtn;
	private final TextView			partnershipTypeText;
	
	private final ImageButton		spadesWheneverBoxBtn;
	private final TextView			spadesWheneverBoxText;

	private final ImageButton		tenTrickBonusBoxBtn;
	private final TextView			tenTrickBonusBoxText;

	private final ImageButton		robotStealsBoxBtn;
	private final TextView			robotStealsBoxText;

	private final ImageButton		ignoreInvitationsBtn;
	private final TextView			ignoreInvitationsText;
	
	private final ImageButton		singleTapPlayBtn;
	private final TextView			singleTapPlayText;
	
	private final ImageButton		purchaseBtn;
	/**
	 * Shown until setPurchaseStatus(true) hides it. The popup never makes it visible again.
	 */
	private View					purchaseView;
	/**
	 * Starts false, so any change brings up the purchase-or-revert prompt on back until
	 * setPurchaseStatus(true) is called.
	 */
	private boolean					purchased = false;
	
	public SROfflineSettingsPopup(final SRActivity activity, OfflineInteraction offlineInteraction) {
		super(activity, R.style.FullscreenTheme);
		this.activity = activity;
		this.offlineInteraction = offlineInteraction;
		// The popup never edits this object. Until a save it stays the reference point that
		// checkAndSave compares against.
		OfflineSettings originalSettings = offlineInteraction.getOfflineSettings();
		
		offlineSettings = originalSettings.copy();
		// Must run before the findViewById calls below, because they look up views inside this
		// layout.
		setContentView(R.layout.offline_settings);
		
		TextView navigationBarTxt = (TextView) findViewById(R.id.navigationBarTxt);
		navigationBarTxt.setText("Premium Settings");
		ImageButton navigationBackBtn = (ImageButton) findViewById(R.id.navigationBackBtn);
		ViewHelper.attach(navigationBackBtn);
		// Back goes through checkAndSave rather than dismissing directly, so changes are either
		// saved, offered for purchase, or reverted.
		navigationBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAndSave();
			}
		});

		menuSoundBtn = (ImageButton) findViewById(R.id.soundBoxBtn);
		soundBoxText = (TextView) findViewById(R.id.soundBoxText);

		nilBidBtn = (ImageButton) findViewById(R.id.nilBidBtn);
		nilBidText = (TextView) findViewById(R.id.nilBidText);
		
		difficultyLevelBtn = (ImageButton) findViewById(R.id.difficultyLevelBtn);
		difficultyLevelText = (TextView) findViewById(R.id.difficultyLevelText);

		sandbagsBtn = (ImageButton) findViewById(R.id.sandbagsBtn);
		sandbagsText = (TextView) findViewById(R.id.sandbagsText);
		
		gameOverAtBoxBtn = (ImageButton) findViewById(R.id.gameOverAtBoxBtn);
		gameOverAtBoxText = (TextView) findViewById(R.id.gameOverAtText);

		partnershipTypeBtn = (ImageButton) findViewById(R.id.partnershipTypeBtn);
		partnershipTypeText = (TextView) findViewById(R.id.partnershipTypeText);
		
		gameTypeBoxBtn = (ImageButton) findViewById(R.id.gameTypeBoxBtn);
		gameTypeBoxText = (TextView) findViewById(R.id.gameTypeBoxText);
		
		spadesWheneverBoxBtn = (ImageButton) findViewById(R.id.spadesWheneverBoxBtn);
		spadesWheneverBoxText = (TextView) findViewById(R.id.spadesWheneverBoxText);

		tenTrickBonusBoxBtn = (ImageButton) findViewById(R.id.tenTrickBonusBoxBtn);
		tenTrickBonusBoxText = (TextView) findViewById(R.id.tenTrickBonusBoxText);

		robotStealsBoxBtn = (ImageButton) findViewById(R.id.robotStealsBoxBtn);
		robotStealsBoxText = (TextView) findViewById(R.id.robotStealsBoxText);

		ignoreInvitationsBtn = (ImageButton) findViewById(R.id.ignoreInvitationBoxBtn);
		ignoreInvitationsText = (TextView) findViewById(R.id.ignoreInvitationBoxText);
		
		singleTapPlayBtn = (ImageButton) findViewById(R.id.singleTapPlayBoxBtn);
		singleTapPlayText = (TextView) findViewById(R.id.singleTapPlayBoxText);

		purchaseBtn = (ImageButton) findViewById(R.id.purchaseBtn);
		purchaseView = findViewById(R.id.purchasePremiumBox);
		
		ViewHelper.attach(menuSoundBtn);
		ViewHelper.attach(nilBidBtn);
		ViewHelper.attach(difficultyLevelBtn);
		ViewHelper.attach(sandbagsBtn);
		ViewHelper.attach(gameOverAtBoxBtn);
		ViewHelper.attach(partnershipTypeBtn);
		ViewHelper.attach(gameTypeBoxBtn);
		ViewHelper.attach(spadesWheneverBoxBtn);
		ViewHelper.attach(tenTrickBonusBoxBtn);
		ViewHelper.attach(robotStealsBoxBtn);
		ViewHelper.attach(ignoreInvitationsBtn);
		ViewHelper.attach(singleTapPlayBtn);
		ViewHelper.attach(purchaseBtn);

		// The listener fields are instance initializers. Java runs them before this constructor
		// body, after super(), so none of them is null here.
		menuSoundBtn.setOnClickListener(soundOnListener);
		nilBidBtn.setOnClickListener(nilBidListener);
		sandbagsBtn.setOnClickListener(sandbagsListener);
		gameOverAtBoxBtn.setOnClickListener(gameOverAtBoxBtnListener);
		partnershipTypeBtn.setOnClickListener(partnershipTypeBtnListener);
		gameTypeBoxBtn.setOnClickListener(gameTypeBoxBtnListener);
		spadesWheneverBoxBtn.setOnClickListener(spadesWheneverBoxBtnListener);
		tenTrickBonusBoxBtn.setOnClickListener(tenTrickBonusBoxBtnListener);
		robotStealsBoxBtn.setOnClickListener(robotStealsBoxBtnListener);
		ignoreInvitationsBtn.setOnClickListener(ignoreInvitationsBtnListener);
		singleTapPlayBtn.setOnClickListener(singleTapPlayBtnListener);
		purchaseBtn.setOnClickListener(premiumOptionPurchaseListener);
		difficultyLevelBtn.setOnClickListener(difficultyLevelBtnListener);
		// Each call both draws the current value and writes it back into offlineSettings. This
		// leaves the copy unchanged, because every value was read from it. The calls touch
		// separate widgets and fields, so their order does not matter.
		setSoundOn(offlineSettings.isSoundOn());
		setNilBidsOn(offlineSettings.isNilBidOn());
		setDifficultyLevel(offlineSettings.getDifficultyLevel());
		setSandbagsOn(offlineSettings.isSandbagsOn());
		setDeckType(offlineSettings.getDeckType());
		setGameOverLimit(offlineSettings.getGameOverLimit());
		setPartnershipType(offlineSettings.getPartnershipType());
		setSpadesWheneverOn(offlineSettings.isSpadesWheneverOn());
		setTenTrickBonusOn(offlineSettings.isTenTrickBonusOn());
		setRobotStealsOn(offlineSettings.isRobotStealsOn());
		setSingleTapPlayOn(offlineSettings.isSingleTapPlayOn());
		setIgnoreInvitationsOn(offlineSettings.isIgnoreInvitationsOn());
		// Hands the popup to the activity's purchase check. The purchased flag on this popup
		// changes only through setPurchaseStatus, and stays false until then.
		activity.checkPremiumPurchases(this);
	}
	
	/**
	 * Shared pattern for every boolean setting below: set the checkbox image, set the description,
	 * then store the value in the working copy. The same method serves the constructor's initial
	 * draw and the click listeners.
	 */
	public void setSingleTapPlayOn(boolean singleTapPlayOn) {
		if (singleTapPlayOn) {
			singleTapPlayBtn.setImageResource(R.drawable.checkbox_on);
			singleTapPlayText.setText("Single tap play is enabled.");
		} else {
			singleTapPlayBtn.setImageResource(R.drawable.checkbox_off);
			singleTapPlayText.setText("Single tap play is disabled. Tap twice to make your bid or play your card.");
		}	
		offlineSettings.setSingleTapPlayOn(singleTapPlayOn);
	}
	
	public void setIgnoreInvitationsOn(boolean ignoreInvitationsOn) {
		if (ignoreInvitationsOn) {
			ignoreInvitationsBtn.setImageResource(R.drawable.checkbox_on);
			ignoreInvitationsText.setText("Invitations from Online players are ignored.");
		} else {
			ignoreInvitationsBtn.setImageResource(R.drawable.checkbox_off);
			ignoreInvitationsText.setText("Every time someone joins an online table you will be notified. You can skip it until the next game.");
		}	
		offlineSettings.setIgnoreInvitationsOn(ignoreInvitationsOn);
	}
	
	public void setRobotStealsOn(boolean robotStealsOn) {
		if (robotStealsOn) {
			robotStealsBoxBtn.setImageResource(R.drawable.checkbox_on);
			robotStealsBoxText.setText("Robot Partner (North) steals your tricks if it thinks it is better for the team.");
		} else {
			robotStealsBoxBtn.setImageResource(R.drawable.checkbox_off);
			robotStealsBoxText.setText("Robot Partner (North) never steals your tricks even if he thinks its better for the team.");
		}	
		offlineSettings.setRobotStealsOn(robotStealsOn);
	}
	
	public void setSpadesWheneverOn(boolean spadesWheneverOn) {
		if (spadesWheneverOn) {
			spadesWheneverBoxBtn.setImageResource(R.drawable.checkbox_on);
			spadesWheneverBoxText.setText("Spades can be led anytime during the game.");
		} else {
			spadesWheneverBoxBtn.setImageResource(R.drawable.checkbox_off);
			spadesWheneverBoxText.setText("Spades can be led only after they have been broken.");
		}	
		offlineSettings.setSpadesWheneverOn(spadesWheneverOn);
	}
	
	public void setTenTrickBonusOn(boolean tenTrickBonusOn) {
		if (tenTrickBonusOn) {
			tenTrickBonusBoxBtn.setImageResource(R.drawable.checkbox_on);
			tenTrickBonusBoxText.setText("A team bidding and winning 10 or more tricks gets 100 extra points.");
		} else {
			tenTrickBonusBoxBtn.setImageResource(R.drawable.checkbox_off);
			tenTrickBonusBoxText.setText("Ten trick bonus is disabled.");
		}	
		offlineSettings.setTenTrickBonusOn(tenTrickBonusOn);
	}

	public void setSoundOn(boolean soundOn) {
		if (soundOn) {
			menuSoundBtn.setImageResource(R.drawable.checkbox_on);
			soundBoxText.setText("Sound is enabled in offline games.");
		} else {
			menuSoundBtn.setImageResource(R.drawable.checkbox_off);
			soundBoxText.setText("Sound is disabled in offline games.");
		}	
		offlineSettings.setSoundOn(soundOn);
	}
	
	public void setNilBidsOn(boolean nilbidsEnabled) {
		if (nilbidsEnabled) {
			nilBidBtn.setImageResource(R.drawable.checkbox_on);
			nilBidText.setText("Nil bids are enabled. A player bidding zero must not get any tricks.");
		} else {
			nilBidBtn.setImageResource(R.drawable.checkbox_off);
			nilBidText.setText("Nil bids are disabled.");
		}	
		offlineSettings.setNilBidOn(nilbidsEnabled);
	}
	
	public void setSandbagsOn(boolean sandbagsOn) {
		if (sandbagsOn) {
			sandbagsBtn.setImageResource(R.drawable.checkbox_on);
			sandbagsText.setText("Sandbags are enabled. A hundred points are deducted from your score for every ten bags.");
		} else {
			sandbagsBtn.setImageResource(R.drawable.checkbox_off);
			sandbagsText.setText("Sandbags are disabled.");
		}	
		offlineSettings.setSandbagsOn(sandbagsOn);
	}
	
	/**
	 * The enum constant's name() is shown as is, for example a constant named Easy would display
	 * "Easy". A null level would throw here, before offlineSettings is touched.
	 */
	public void setDifficultyLevel(DifficultyLevel difficultyLevel) {
		difficultyLevelText.setText(difficultyLevel.name());
		offlineSettings.setDifficultyLevel(difficultyLevel);
	}
	
	/**
	 * Maps each deck type to the long description shown under the game-type button. The default
	 * branch throws for any constant without a case, so adding a DeckType constant without adding
	 * text here makes setDeckType throw. That includes the constructor, if the held settings
	 * already contain it.
	 */
	public String deckTypeToString(DeckType deckType) {
		String s;
		switch (deckType) {
		case AlwaysAsk:
			s = "Always everytime - You will be prompted to choose the game type everytime you start an offline game.";
			break;
		case Standard:
			s = "Standard - Uses a standard deck of cards without any jokers.";
			break;
		case Classic:
			s = "Classic - Uses a deck with two jokers.";
			break;
		case DeucesHigh:
			s = "Deuces High - All four dueces have been replaced by Jokers. Low, High, Small and Big!";
			break;
		case Suicide:
			s = "Suicide - Uses a standard deck of cards. One player in each team must bid Nil!";
			break;
		case Mirror:
			s = "Mirror - Uses a standard deck of cards. Each player must bid equal to the number of Spades they have in their hand!";
			break;
		case BagEm:
			s = "BagEm - A BagEm game uses a standard deck of cards. All players bid 1 and just bag the opponents.";
			break;
		default:
			throw new RuntimeException("What is this deck type " + deckType);
		}
		return s;
	}
	
	/**
	 * Same scheme for the game-over limit: for example, TwoFifty gives "250 points" and EightDeals
	 * gives "8 Deals". Any constant not listed throws.
	 */
	public String gameOverAtToString(GameOverLimit gameOverLimit) {
		String s;
		switch (gameOverLimit) {
		case FiveHundred:
			s = "500 points";
			break;
		case TwoFifty:
			s = "250 points";
			break;
		case EightDeals:
			s = "8 Deals";
			break;
		case FourDeals:
			s = "4 Deals";
			break;
		default:
			throw new RuntimeException("What is this deck type " + gameOverLimit);
		}
		return s;
	}
	/**
	 * Partnership and Solo are the only handled values. Anything else throws before a description
	 * is produced.
	 */
	public String partnershipTypeToString(PartnershipType partnershipType) {
		String s;
		switch (partnershipType) {
		case Partnership:
			s = "Partnership - You partner with the Robot sitting accross and play against the other two.";
			break;
		case Solo:
			s = "Solo - Each player bids and plays for himself. There is no partnership.";
			break;
		default:
			throw new RuntimeException("What is this Partnership type " + partnershipType);
		}
		return s;
	}
	
	public void setDeckType(DeckType deckType) {
		// The text is built before the setting is stored, so a deck type that deckTypeToString
		// rejects throws with offlineSettings still holding the previous value.
		String deckTypeString = deckTypeToString(deckType);
		gameTypeBoxText.setText(deckTypeString);
		offlineSettings.setDeckType(deckType);
	}

	public void setPartnershipType(PartnershipType partnershipType) {
		// As in setDeckType, an unhandled value throws before the working copy changes.
		String partnershipTypeString = partnershipTypeToString(partnershipType);
		partnershipTypeText.setText(partnershipTypeString);
		offlineSettings.setPartnershipType(partnershipType);
	}
	
	public void setGameOverLimit(GameOverLimit gameOverLimit) {
		// As in setDeckType, an unhandled value throws before the working copy changes.
		String gameOverLimitString = gameOverAtToString(gameOverLimit);
		gameOverAtBoxText.setText(gameOverLimitString);
		offlineSettings.setGameOverLimit(gameOverLimit);
	}
	
	/**
	 * Reads the current value from the working copy and negates it. For example, with sound on, a
	 * tap stores false, shows checkbox_off and mutes the sound manager. Unlike the other toggles,
	 * this one applies the change to the sound manager immediately, before any save.
	 */
	private final android.view.View.OnClickListener soundOnListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			boolean soundOn;
			soundOn = !offlineSettings.isSoundOn();
			setSoundOn(soundOn);
			activity.getSoundManager().setSoundOn(soundOn);
		}
	};
	
	/**
	 * Every boolean listener follows this shape. The working copy is the single source of the
	 * current state, so two taps return both the setting and the checkbox to where they started.
	 */
	private final android.view.View.OnClickListener sandbagsListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean sandbagsOn = !offlineSettings.isSandbagsOn();
			setSandbagsOn(sandbagsOn);
		}
	};
	
	private final android.view.View.OnClickListener nilBidListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean nilBidEnabled = !offlineSettings.isNilBidOn();
			setNilBidsOn(nilBidEnabled);
		}
	};
	
	/**
	 * The enum-valued settings open a pick list instead of toggling, since they have more than two
	 * values.
	 */
	private final android.view.View.OnClickListener difficultyLevelBtnListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showDifficultyLevelDialog();
		}
	};
	
	private final android.view.View.OnClickListener spadesWheneverBoxBtnListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean spadesWheneverOn = !offlineSettings.isSpadesWheneverOn();
			setSpadesWheneverOn(spadesWheneverOn);
		}
	};
	
	private final android.view.View.OnClickListener tenTrickBonusBoxBtnListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean tenTrickBonusOn = !offlineSettings.isTenTrickBonusOn();
			setTenTrickBonusOn(tenTrickBonusOn);
		}
	};
	
	private final android.view.View.OnClickListener robotStealsBoxBtnListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean robotStealsOn = !offlineSettings.isRobotStealsOn();
			setRobotStealsOn(robotStealsOn);
		}
	};
	
	private final android.view.View.OnClickListener ignoreInvitationsBtnListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean ignoreInvitationsOn = !offlineSettings.isIgnoreInvitationsOn();
			setIgnoreInvitationsOn(ignoreInvitationsOn);
		}
	};
	
	private final android.view.View.OnClickListener singleTapPlayBtnListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean singleTapOn = !offlineSettings.isSingleTapPlayOn();
			setSingleTapPlayOn(singleTapOn);
		}
	};
	
	private final android.view.View.OnClickListener gameOverAtBoxBtnListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showGameOverAtDialog();
		}
	};
	
	private final android.view.View.OnClickListener partnershipTypeBtnListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showPartnershipTypeDialog();
		}
	};
	
	private final android.view.View.OnClickListener gameTypeBoxBtnListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showDeckTypeDialog();
		}
	};
	
	/**
	 * Starts the premium purchase, passing this popup so it can be addressed once the purchase
	 * completes.
	 */
	private final android.view.View.OnClickListener premiumOptionPurchaseListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.purchaseOfflinePremiumSku(SROfflineSettingsPopup.this);
		}
	};
	
	/**
	 * Builds a list dialog from every PartnershipType value and also passes the current value to
	 * the adapter. Cancel closes the list without changing anything. Tapping an item closes the
	 * list through AlertDialog's normal item handling and routes the choice through
	 * setPartnershipType, so the text and the working copy update together.
	 */
	private void showPartnershipTypeDialog() {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
		final EnumAdapter<PartnershipType> arrayAdapter = new EnumAdapter<PartnershipType>(activity, PartnershipType.values(), offlineSettings.getPartnershipType());
       
		builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row's position, so the adapter maps it back to the enum
				// constant shown in that row.
				PartnershipType selected = arrayAdapter.getItem(which);
				setPartnershipType(selected);
			}
		});
		builderSingle.show();
	}

	/**
	 * Same list-dialog scheme as showPartnershipTypeDialog, over all DeckType values. A pick ends
	 * in setDeckType, which redraws the game-type description.
	 */
	private void showDeckTypeDialog() {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
		final EnumAdapter<DeckType> arrayAdapter = new EnumAdapter<DeckType>(activity, DeckType.values(), offlineSettings.getDeckType());
       
		builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				DeckType selected = arrayAdapter.getItem(which);
				setDeckType(selected);
			}
		});
		builderSingle.show();
	}

	/**
	 * Same scheme over DifficultyLevel values. A pick ends in setDifficultyLevel, which shows the
	 * constant's name.
	 */
	private void showDifficultyLevelDialog() {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
		final EnumAdapter<DifficultyLevel> arrayAdapter = new EnumAdapter<DifficultyLevel>(activity, DifficultyLevel.values(), offlineSettings.getDifficultyLevel());
       
		builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				DifficultyLevel selected = arrayAdapter.getItem(which);
				setDifficultyLevel(selected);
			}
		});
		builderSingle.show();
	}
	
	/**
	 * Same scheme over GameOverLimit values. A pick ends in setGameOverLimit.
	 */
	private void showGameOverAtDialog() {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
		final EnumAdapter<GameOverLimit> arrayAdapter = new EnumAdapter<GameOverLimit>(activity, GameOverLimit.values(), offlineSettings.getGameOverLimit());
       
		builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GameOverLimit selected = arrayAdapter.getItem(which);
				setGameOverLimit(selected);
			}
		});
		builderSingle.show();
	}
	
	
	/**
	 * Called from the back button. It has three outcomes: nothing changed, so it closes; changed
	 * and purchased, so it saves and closes; changed and not purchased, so it shows a prompt and
	 * leaves the popup open until the player chooses.
	 */
	public void checkAndSave() {
		// Fetched again on each call, so the comparison is always made against whatever settings
		// offlineInteraction holds at that moment.
		OfflineSettings that = offlineInteraction.getOfflineSettings();
		// When nothing differs, the popup closes without saving and without prompting, even if
		// premium was not bought.
		if(offlineSettings.isSame(that)) {
			dismiss();
		    return;
		}
		if(purchased) {
			// The working object itself is passed to saveSettings here, not a copy of it.
			offlineInteraction.saveSettings(offlineSettings);
			dismiss();
		    return;
		} else {
			// Changed settings are only kept when the premium feature is bought
			final GenericDialog dialog = new GenericDialog(activity, "These settings will be reverted to default values unless you purchase premium options feature?");
			dialog.addBtn(R.drawable.purchase_btn, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the prompt is closed, not the popup, so the player stays on the
					// settings screen and can press back again once the purchase state is known.
					activity.purchaseOfflinePremiumSku(SROfflineSettingsPopup.this);
					dialog.dismiss();
				}
			});
			// Reverting closes both the prompt and the popup. The stored settings were never
			// touched, so the edits are lost, and the sound manager gets the stored sound back.
			dialog.addBtn(R.drawable.revert_btn, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Needed because soundOnListener already pushed the edited value to the sound
					// manager. Without this line the sound would stay as edited while the held
					// settings say otherwise.
					activity.getSoundManager().setSoundOn(that.isSoundOn());
					dialog.dismiss();
					dismiss();
				}
			});
			// The method returns right after showing the prompt. The popup stays open until one of
			// the prompt's buttons acts.
			dialog.show();
		    return;
		}
	}

	/**
	 * Records the purchase state. When true, it hides the purchase box and saves a copy of the
	 * current working settings straight away, so edits made before buying are kept without another
	 * back press. When false, it only records the flag and leaves the box as it is. Calling it
	 * with true again saves again.
	 */
	public void setPurchaseStatus(boolean purchased) {
		this.purchased = purchased;
		if(purchased) {
			purchaseView.setVisibility(View.GONE);
			offlineInteraction.saveSettings(offlineSettings.copy());
		}
	}
}
