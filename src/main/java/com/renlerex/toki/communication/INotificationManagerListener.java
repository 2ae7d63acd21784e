/*
 * Receives each pushed chat message; the result reports whether it was taken.
 */
package com.renlerex.toki.communication;

import com.renlerex.toki.datamodel.ChatMessage;

public interface INotificationManagerListener {
    boolean onNewMessageReceived(ChatMessage message);
}
