/*
 * Two team identities, Red and Green.
 */
package com.telreno.spades;

public enum Team {

	Red, Green;

}
