/*
 * Receives the result of an asynchronous social query, such as a friend list.
 */
package com.telreno.spades;

public interface SocialQueryCallback<R> {
    void onResult(R result);
}
