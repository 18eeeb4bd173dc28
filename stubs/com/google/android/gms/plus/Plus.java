// Stand-in for Google Play services' Plus: the account and profile of a made-up user.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");
    public static final Account AccountApi = new Account();
    public static final People PeopleApi = new People();

    public static final class Account {
        /**
         * A fixed name here; the real API returns the signed-in account's name.
         */
        public String getAccountName(GoogleApiClient googleApiClient) {
            return "sam.player@example.com";
        }
    }

    public static final class People {
        public Person getCurrentPerson(GoogleApiClient googleApiClient) {
            return new Person("Sam Player");
        }
    }
}
