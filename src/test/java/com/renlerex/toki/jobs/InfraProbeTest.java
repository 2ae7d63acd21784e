package com.renlerex.toki.jobs;

import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.TextView;

import com.renlerex.toki.R;
import com.renlerex.toki.TokiTestCase;
import com.renlerex.toki.Fragments.NearbyFragment;
import com.renlerex.toki.utils.SessionManager;

import org.junit.Test;

public class InfraProbeTest extends TokiTestCase {
    @Test
    public void nearbyListsSeededChats() {
        startMain();
        waitFor("nearby chats", () -> tab(NearbyFragment.class) != null && tab(NearbyFragment.class).getListAdapter().getCount() > 0);
        NearbyFragment nearby = tab(NearbyFragment.class);
        ListView list = nearby.getListView();
        System.out.println("NEARBY count " + list.getAdapter().getCount() + " children " + list.getChildCount());
        TextView t = (TextView) list.getChildAt(0).findViewById(R.id.groupTitleText);
        System.out.println("first title " + t.getText());
    }

    @Test
    public void googleSignIn() {
        startMain();
        signInWithGoogle();
        waitFor("name", () -> ((TextView) activity.findViewById(R.id.nameText)).getText().length() > 0);
        System.out.println("USER " + SessionManager.getInstance().userSession.getActiveUserId() + " " + ((TextView) activity.findViewById(R.id.nameText)).getText());
    }
}
