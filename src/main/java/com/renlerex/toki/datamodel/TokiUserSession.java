/*
 * Keeps the active user's id, name and email both in memory and in TokiPreferences. The
 * constructor loads the stored values, and each setter updates its field and saves it under the
 * same key, so a new session sees the last saved values.
 */
package com.renlerex.toki.datamodel;

import android.text.TextUtils;

import com.renlerex.toki.utils.TokiPreferences;

public class TokiUserSession {

    String activeUserId;
    String activeUserName;
    String activeUserEmail;

    public TokiUserSession() {
        activeUserId = TokiPreferences.get("ActiveUserId");
        activeUserName = TokiPreferences.get("ActiveUserName");
        activeUserEmail = TokiPreferences.get("ActiveUserEmail");
    }

    public boolean hasUser() {
        return !TextUtils.isEmpty(activeUserId);
    }


    public void setActiveUserId(String userId) {
        activeUserId = userId;
        TokiPreferences.save("ActiveUserId", activeUserId);
    }


    /**
     * Returns "" rather than null when no id is stored, so callers can compare it with equals
     * without a null check.
     */
    public String getActiveUserId() {
        return TextUtils.isEmpty(activeUserId)?"":activeUserId;
    }

    public void setActiveUserName(String userName) {
        activeUserName= userName;
        TokiPreferences.save("ActiveUserName", activeUserName);
    }

    public String getActiveUserName() {
        return TextUtils.isEmpty(activeUserName)?"":activeUserName;
    }

    public void setActiveUserEmail(String userEmail) {
        activeUserEmail = userEmail;
        TokiPreferences.save("ActiveUserEmail", activeUserEmail);
    }

    public String getActiveUserEmail() {
        return TextUtils.isEmpty(activeUserEmail)?"":activeUserEmail;
    }
}
