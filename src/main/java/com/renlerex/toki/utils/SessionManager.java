package com.renlerex.toki.utils;

import com.renlerex.toki.datamodel.TokiUserSession;

import java.util.Collections;
import java.util.HashMap;

/**
 * Holds the signed-in user's session and the chat held with each other user.
 */
public class SessionManager {

    private static SessionManager _instance;

    /**
     * Restored from TokiPreferences when the manager is first asked for, so TokiPreferences.init
     * must have run before.
     */
    public TokiUserSession userSession;

    /**
     * Other user id to the id of the chat held with that user.
     */
    private final HashMap<String, String> _privateChats = new HashMap<String, String>();

    public static synchronized SessionManager getInstance() {
        if (_instance == null) {
            _instance = new SessionManager();
            _instance.userSession = new TokiUserSession();
        }
        return _instance;
    }

    public void putPrivateChat(String otherUserId, String chatId) {
        _privateChats.put(otherUserId, chatId);
    }

    /**
     * Null when no chat with that user is known.
     */
    public String getPrivateChatIdForUser(String userId) {
        return _privateChats.get(userId);
    }

    public void removePrivateChat(String chatId) {
        _privateChats.values().removeAll(Collections.singleton(chatId));
    }
}
