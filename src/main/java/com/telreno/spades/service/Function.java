/*
 * Single-method callback that maps an input of type T to a result of type R.
 */
package com.telreno.spades.service;

public interface Function<T, R> {
    R apply(T input);
}
