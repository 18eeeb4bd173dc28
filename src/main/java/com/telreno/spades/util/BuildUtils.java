/*
 * Supplies build-dependent objects: a social login system chosen by enum value, and the in-app
 * purchase product ids.
 */
package com.telreno.spades.util;

import com.telreno.spades.FacebookLoginSystem;
import com.telreno.spades.GooglePlusLoginSystem;
import com.telreno.spades.SRActivity;
import com.telreno.spades.SocialLoginSystem;
import com.telreno.spades.service.Interaction;
import com.telreno.spades.twitter.Twitter2LoginSystem;

public class BuildUtils {

	/**
	 * Maps each enum value to its login system bound to the given activity; any other value throws
	 * IllegalArgumentException, and a null value fails in the switch with NullPointerException.
	 */
	public static SocialLoginSystem createSocialLoginSystem(SRActivity currentActivity, Interaction.LoginSystem loginSystem) {

		SocialLoginSystem socialLoginSystem = null;

		switch (loginSystem) {
			case Facebook:
				socialLoginSystem = new FacebookLoginSystem(currentActivity);
				break;
			case Google:
				socialLoginSystem = new GooglePlusLoginSystem(currentActivity);
				break;
			case Twitter:
				socialLoginSystem = new Twitter2LoginSystem(currentActivity);
				break;
			default:
				throw new IllegalArgumentException("Login System can not be " + loginSystem);
		}
		return socialLoginSystem;
	}

	public static String getOfflinePremiumSku() {
		String buildType = "release";
		// With buildType set to "release" the store product id is returned; any other value would
		// return the test purchase id.
		if ("release".equals(buildType)) {
			return "com.telreno.spades.offline.premium";
		} else {
			return "android.test.purchased";
		}
	}
	
	public static String getSku() {
		String buildType = "release";
		if ("release".equals(buildType)) {
			return "com.telreno.spades.subscription.one.year";
		} else {
			return "android.test.purchased";
		}
	}

}
