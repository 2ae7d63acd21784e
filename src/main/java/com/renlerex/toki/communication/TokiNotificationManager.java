package com.renlerex.toki.communication;

import com.renlerex.toki.datamodel.ChatMessage;

import java.util.ArrayList;

public class TokiNotificationManager {

    /**
     * Created lazily on first registration. Registering the same object twice adds it twice, and
     * unregister removes one copy.
     */
    private static ArrayList<INotificationManagerListener> _messageObservers;
    public static synchronized void registerAsMessageObserver(INotificationManagerListener observingObject){
        if(_messageObservers == null){
            _messageObservers = new ArrayList<INotificationManagerListener>();
        }

        _messageObservers.add(observingObject);
    }
    public static synchronized void unregister(INotificationManagerListener observingObject){
        if(_messageObservers != null){
            _messageObservers.remove(observingObject);
        }
    }

    private static ArrayList<ChatMessage> _unhandledMessages;
    /**
     * Observers are asked in registration order, and the first one returning true consumes the
     * message. If no observer takes it, the message is kept in the unhandled list. Synchronized
     * like registration, which screens do on the main thread while messages come on another.
     */
    public static synchronized void handlePushedMessage(ChatMessage pushedMessage){
        if(_messageObservers != null){
            for(INotificationManagerListener observer : _messageObservers){
                if(observer != null){
                    if(observer.onNewMessageReceived(pushedMessage)){
                        return;
                    }
                }
            }
        }
        getUnhandledMessages().add(pushedMessage);
    }

    /**
     * Never returns null. Callers get the live list, not a copy.
     */
    public static ArrayList<ChatMessage> getUnhandledMessages(){
        if(_unhandledMessages == null){
            _unhandledMessages = new ArrayList<ChatMessage>();
        }
        return _unhandledMessages;
    }
}
