/*
 * Holds the game activity for each social login system; by default, a token retry only reports
 * that no login server is up.
 */
package com.telreno.spades;

public abstract class AbstractSocialLoginSystem implements SocialLoginSystem {

    protected final SRActivity activity;

    public AbstractSocialLoginSystem(SRActivity activity) {
        this.activity = activity;
    }

    @Override
    public void invalidateAndTry(String token) {
        activity.noLoginServerUp();
    }
}
