// Stand-in for Google Play services' Plus: the Google+ profile and account of the one stand-in device account,
// read from stub-accounts.properties (keys google.*). clearDefaultAccount and revokeAccessAndDisconnect sign
// the account out.
package com.google.android.gms.plus;

import com.google.android.gms.common.AccountPickerActivity;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Plus {

    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class People {

        // The signed-in account's profile; null while the client is not connected
        public Person getCurrentPerson(GoogleApiClient client) {
            return client.isConnected() ? new Person(account()) : null;
        }
    }

    public static final class Account {

        public String getAccountName(GoogleApiClient client) {
            return account().getProperty("google.email");
        }

        public void clearDefaultAccount(GoogleApiClient client) {
            AccountPickerActivity.setSignedIn(client.getContext(), false);
        }

        /**
         * Unlike Play services, nothing is revoked on a server: this only clears the stored
         * sign-in flag, disconnects and reports success at once.
         */
        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            AccountPickerActivity.setSignedIn(client.getContext(), false);
            client.disconnect();
            return new PendingResult<Status>(new Status(0));
        }
    }

    private static Properties _account;

    private static synchronized Properties account() {
        if (_account == null) {
            Properties account = new Properties();
            try (InputStream in = Plus.class.getResourceAsStream("/stub-accounts.properties")) {
                account.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("stub-accounts.properties not readable", e);
            }
            _account = account;
        }
        return _account;
    }
}
