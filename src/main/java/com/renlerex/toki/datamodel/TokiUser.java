/*
 * Plain holder for a user account's fields: ids from the device and several sign-in services,
 * personal details and account flags. It has no behavior of its own.
 */
package com.renlerex.toki.datamodel;

public class TokiUser
{
    public String DeviceID;
    public String FacebookID;
    public String TwitterID;
    public String GoogleID;
    public String LinkedinID;
    public String UserID;
    public String Name;
    public String Password;
    public String Email;
    public String Phone;
    public String Birthday;
    public String FirstName;
    public String LastName;
    public String Age;
    public String Gender;
    public String Locale;
    public String City;
    public String LastSignIn;
    public boolean IsManager;
    public boolean IsActive;
    public boolean NearbyAllow;
}
