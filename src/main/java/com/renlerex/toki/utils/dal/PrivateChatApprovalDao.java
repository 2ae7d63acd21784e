/*
 * Keeps one row per user and chat in the private_chat_approval table of the SQLite database
 * toki.db, with a state of requested or authorized; no row means neither. The mark methods write
 * through setState, where INSERT OR REPLACE lets the last mark win, and the is-methods compare the
 * state that getState returns. One shared instance is kept per application context.
 */
package com.renlerex.toki.utils.dal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Remembers on the device, per user and private chat, whether the user asked to join it
 * (requested) or was let in (authorized).
 */
public class PrivateChatApprovalDao {

    /**
     * These strings are what the state column stores, so rows written with any other value match
     * neither check.
     */
    private static final String STATE_REQUESTED = "requested";
    private static final String STATE_AUTHORIZED = "authorized";

    private static PrivateChatApprovalDao _instance;

    private final Context _context;
    private final SQLiteOpenHelper _helper;

    private PrivateChatApprovalDao(Context context) {
        _context = context;
        _helper = new SQLiteOpenHelper(context, "toki.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The primary key allows at most one row per user and chat, and the INSERT OR
                // REPLACE in setState relies on it to overwrite the old state.
                db.execSQL("CREATE TABLE private_chat_approval (user_id TEXT NOT NULL, chat_id TEXT NOT NULL, "
                        + "state TEXT NOT NULL, PRIMARY KEY (user_id, chat_id))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * One instance per application context.
     */
    public static synchronized PrivateChatApprovalDao getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The check is by identity, so a different application context gets a new helper on the
        // same database name.
        if (_instance == null || _instance._context != applicationContext) {
            _instance = new PrivateChatApprovalDao(applicationContext);
        }
        return _instance;
    }

    public boolean isPrivateChatAuthorized(String userId, String chatId) {
        return STATE_AUTHORIZED.equals(getState(userId, chatId));
    }

    /**
     * True only while the request is pending: an authorized chat is no longer requested.
     */
    public boolean isPrivateChatAlreadyRequestedAuthorization(String userId, String chatId) {
        return STATE_REQUESTED.equals(getState(userId, chatId));
    }

    public void markChatAsAuthorized(String userId, String chatId) {
        setState(userId, chatId, STATE_AUTHORIZED);
    }

    public void markChatAsRequested(String userId, String chatId) {
        setState(userId, chatId, STATE_REQUESTED);
    }

    /**
     * Forgets a request that did not reach the service, so that it can be made again.
     */
    public void unmarkChatAsRequested(String userId, String chatId) {
        // The state condition keeps an authorized row: if the chat was marked authorized in the
        // meantime, nothing is deleted.
        _helper.getWritableDatabase().execSQL(
                "DELETE FROM private_chat_approval WHERE user_id = ? AND chat_id = ? AND state = ?",
                new Object[] { userId, chatId, STATE_REQUESTED });
    }

    private String getState(String userId, String chatId) {
        Cursor cursor = _helper.getReadableDatabase().rawQuery(
                "SELECT state FROM private_chat_approval WHERE user_id = ? AND chat_id = ?",
                new String[] { userId, chatId });
        try {
            // Returns null when no row exists, so both checks then answer false.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private void setState(String userId, String chatId, String state) {
        _helper.getWritableDatabase().execSQL(
                "INSERT OR REPLACE INTO private_chat_approval (user_id, chat_id, state) VALUES (?, ?, ?)",
                new Object[] { userId, chatId, state });
    }
}
