// Stand-in for Google Play services' Scope: an OAuth scope for GoogleApiClient.Builder.addScope.
package com.google.android.gms.common.api;

public final class Scope {

    public Scope(String scopeUri) {
    }
}
