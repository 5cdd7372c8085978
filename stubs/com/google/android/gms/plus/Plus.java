// Stand-in for Google Play services' Google+ API: the signed-in person is the device's Google account, or a test account when it has none.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final People PeopleApi = new People();
    public static final Accounts AccountApi = new Accounts();

    private static final String TEST_ACCOUNT = "reader@example.com";

    public static final class PlusOptions {
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public Builder addActivityTypes(String... activityTypes) {
                return this;
            }

            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }

    public static final class People {
        /**
         * Built from the account name here rather than fetched: the id is "1" plus the name's
         * hash, the family name is fixed and the given name is the part before @.
         */
        public Person getCurrentPerson(GoogleApiClient client) {
            final String account = AccountApi.getAccountName(client);
            return new Person() {
                @Override
                public String getId() {
                    return "1" + Math.abs((long) account.hashCode());
                }

                @Override
                public Name getName() {
                    return new Name() {
                        @Override
                        public String getFamilyName() {
                            return "Test";
                        }

                        @Override
                        public String getGivenName() {
                            return account.split("@")[0];
                        }
                    };
                }
            };
        }
    }

    public static final class Accounts {
        public String getAccountName(GoogleApiClient client) {
            Account[] accounts = AccountManager.get(client.getContext()).getAccountsByType("com.google");
            return (accounts.length > 0) ? accounts[0].name : TEST_ACCOUNT;
        }

        /**
         * Does nothing here, while the real call clears the signed-in account.
         */
        public void clearDefaultAccount(GoogleApiClient client) {
        }
    }
}
