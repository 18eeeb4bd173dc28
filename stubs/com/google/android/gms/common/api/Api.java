// Stand-in for Google Play services' Api: an opaque API key for GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {
}
