/*
 * Holds a person's profile fields and a nested location. tidyUp turns null strings into empty ones
 * so callers can use them without null checks.
 */
package com.renlerex.toki.datamodel;

public class FacebookPerson {
    public static class Location {
        public String id;
        public String name;
    }

    public String id;
    public String name;
    public String gender;
    public String locale;
    public String email;
    public String birthday;
    public String first_name, last_name;
    public Location location;

    /**
     * location is left unchanged. getLocation returns "" only when the whole location is null, so
     * a location whose name is null still yields null.
     */
    public void tidyUp() {
        id = replaceNull(id);
        name = replaceNull(name);
        gender = replaceNull(gender);
        locale = replaceNull(locale);
        email = replaceNull(email);
        birthday = replaceNull(birthday);
        first_name = replaceNull(first_name);
        last_name = replaceNull(last_name);
    }

    protected static String replaceNull(String input) { return input == null ? "" : input; }

    public String getLocation() { return location == null ? "" : location.name; }

}
