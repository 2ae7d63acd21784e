/*
 * Tests helpers directly, and drives MainActivity only in the last test. Covered are JSON checking
 * in RequestManager and date text in DateUtil, and the request and approval states in
 * PrivateChatApprovalDao. Also covered are TokiNotificationManager's observer list used from two
 * threads at once, Parcel round trips of ChatMessage and Person, and the fifteen-minute refresh
 * gap held in MetricsUtil's start times.
 */
package com.renlerex.toki.utils;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.renlerex.toki.TokiTestCase;
import com.renlerex.toki.communication.TokiNotificationManager;
import com.renlerex.toki.datamodel.ChatMessage;
import com.renlerex.toki.datamodel.Person;
import com.renlerex.toki.utils.dal.PrivateChatApprovalDao;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on, as the app's own helpers hold them. */
public class UtilsRulesTest extends TokiTestCase {

    @Test
    public void jsonDateAndApprovalRules() {
        // NewUserFragment: a bare new id is not JSON, an existing user's record is
        assertFalse(RequestManager.isValidJSON("42"));
        // A JSON object is valid; a bare number string is not.
        assertTrue(RequestManager.isValidJSON("{\"UserID\":\"7\",\"Name\":\"Emma\"}"));

        // the service's time text and back, with and without a zone offset
        String now = DateUtil.Now();
        // Now() is expected as "/Date(" plus millis plus ")/"; dropping the prefix and the last
        // two characters leaves the millis, so "/Date(1400000000000)/" yields 1400000000000, and
        // any zone offset would make this parse throw.
        long ms = Long.parseLong(now.substring("/Date(".length(), now.length() - 2));
        assertTrue(Math.abs(System.currentTimeMillis() - ms) < 5000);
        // Formatting the millis and formatting the text must agree, and for the current time the
        // result is two digits, a colon and two digits.
        assertEquals(DateUtil.getFormattedDate(ms), DateUtil.getFormattedDate(now));
        assertTrue(DateUtil.getFormattedDate(now).matches("\\d\\d:\\d\\d"));
        // The +0100 offset must not change the result: the text with an offset formats the same as
        // the bare millis.
        assertEquals(DateUtil.getFormattedDate(1400000000000L), DateUtil.getFormattedDate("/Date(1400000000000+0100)/"));
        // For this older time the result is a day number, a space and a word rather than a clock
        // time.
        assertTrue(DateUtil.getFormattedDate(1400000000000L).matches("\\d{1,2} \\S+"));

        // a private chat: nothing, then requested, then authorized (no longer pending); per user
        PrivateChatApprovalDao dao = PrivateChatApprovalDao.getInstance(RuntimeEnvironment.getApplication());
        // The pair ("5","3") starts neither requested nor authorized.
        assertFalse(dao.isPrivateChatAlreadyRequestedAuthorization("5", "3") || dao.isPrivateChatAuthorized("5", "3"));
        dao.markChatAsRequested("5", "3");
        assertTrue(dao.isPrivateChatAlreadyRequestedAuthorization("5", "3"));
        assertFalse(dao.isPrivateChatAuthorized("5", "3"));
        // Authorizing ends the requested state, and ("6","3") stays unauthorized, so state is kept
        // per pair.
        dao.markChatAsAuthorized("5", "3");
        assertTrue(dao.isPrivateChatAuthorized("5", "3"));
        assertFalse(dao.isPrivateChatAlreadyRequestedAuthorization("5", "3"));
        assertFalse(dao.isPrivateChatAuthorized("6", "3"));
    }

    @Test
    public void aPushedMessageMeetsARegisteringScreenAndMessagesAndPeopleTravelInParcels() throws Exception {
        // the stream's thread asks the observers while a screen registers on the main thread
        CountDownLatch asked = new CountDownLatch(1), registered = new CountDownLatch(1);
        // This observer signals asked and then waits up to 300 ms on registered, so the second
        // registration below happens while the push thread is inside the observer list; returning
        // false leaves the message untaken.
        TokiNotificationManager.registerAsMessageObserver(m -> {
            asked.countDown();
            try {
                registered.await(300, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return false;
        });
        ChatMessage message = new ChatMessage();
        message.ChatID = "1";
        message.ChatMessage = "Coffee at 3?";
        // The push runs on its own thread; asked.await() holds this thread until the push is
        // inside the first observer.
        FutureTask<Void> push = new FutureTask<>(() -> TokiNotificationManager.handlePushedMessage(message), null);
        new Thread(push).start();
        asked.await();
        TokiNotificationManager.registerAsMessageObserver(m -> false);
        registered.countDown();
        // get() rethrows, wrapped, any exception the push thread hit while the list changed under
        // it, failing the test here.
        push.get();
        assertTrue(TokiNotificationManager.getUnhandledMessages().contains(message)); // no observer took it

        // Writes the message and reads it back from position 0; only ChatID and the text are
        // compared.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(message, 0);
        parcel.setDataPosition(0);
        ChatMessage back = parcel.readParcelable(ChatMessage.class.getClassLoader());
        assertEquals(Arrays.asList("1", "Coffee at 3?"), Arrays.asList(back.ChatID, back.ChatMessage));

        Person person = new Person();
        person.Name = "Emma de Boer";
        parcel = Parcel.obtain();
        parcel.writeParcelable(person, 0);
        parcel.setDataPosition(0);
        assertEquals("Emma de Boer", parcel.<Person>readParcelable(Person.class.getClassLoader()).Name);
    }

    @Test
    public void nearbyRefreshesOnFirstResumeThenNotWithinFifteenMinutes() {
        startMain();
        // The first start stored a time for CHATS_REFRESHED, which measureMilliseconds returns
        // here.
        long firstRefresh = MetricsUtil.measureMilliseconds("CHATS_REFRESHED");
        assertTrue(firstRefresh > 0);
        // 14 minutes later: no refresh on resume
        MetricsUtil._startTimes.put("CHATS_REFRESHED", firstRefresh - 14 * 60 * 1000);
        controller.pause().resume();
        assertEquals(firstRefresh - 14 * 60 * 1000, MetricsUtil.measureMilliseconds("CHATS_REFRESHED"));
        // 16 minutes later: refreshed
        MetricsUtil._startTimes.put("CHATS_REFRESHED", firstRefresh - 16 * 60 * 1000);
        controller.pause().resume();
        assertTrue(MetricsUtil.measureMilliseconds("CHATS_REFRESHED") >= firstRefresh);
    }
}
