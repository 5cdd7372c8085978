// Stand-in for Google Play services' Google+ Person.
package com.google.android.gms.plus.model.people;

public interface Person {
    String getId();

    Name getName();

    interface Name {
        String getFamilyName();

        String getGivenName();
    }
}
