// Stand-in for Google Play services' Google+ Person: the profile of the stand-in device account, from its
// google.* entries in stub-accounts.properties.
package com.google.android.gms.plus.model.people;

import java.util.Properties;

/**
 * Person is an interface in Google Play services; this stub makes it a class built on a Properties
 * object, and getGender returns a String here where the real interface returns an int.
 */
public class Person {

    private final Properties _account;

    public Person(Properties account) {
        _account = account;
    }

    public String getId() {
        return _account.getProperty("google.id");
    }

    public String getDisplayName() {
        return _account.getProperty("google.name");
    }

    public Image getImage() {
        return new Image(_account.getProperty("google.picture"));
    }

    public String getUrl() {
        return "https://plus.google.com/" + getId();
    }

    public String getLanguage() {
        return _account.getProperty("google.language");
    }

    public String getGender() {
        return _account.getProperty("google.gender");
    }

    public String getCurrentLocation() {
        return _account.getProperty("google.location");
    }

    public String getBirthday() {
        return _account.getProperty("google.birthday");
    }

    public static class Image {

        private final String _url;

        Image(String url) {
            _url = url;
        }

        public String getUrl() {
            return _url;
        }
    }
}
