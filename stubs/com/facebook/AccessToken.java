// Stand-in for the Facebook SDK's AccessToken: the token of the made-up user who is logged in,
// or null when nobody is.
package com.facebook;

import java.util.Set;

public class AccessToken {

    private static volatile AccessToken current;

    private final String token;
    private final Set<String> permissions;

    public AccessToken(String token, Set<String> permissions) {
        this.token = token;
        this.permissions = permissions;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
