// Stand-in for the Facebook SDK 3 LoginButton: pressing it logs the stand-in Facebook account in (a new active
// Session) or, when that session is open, logs it out; it says "Log in with Facebook" or "Log out".
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {

    private Fragment _fragment;
    private List<String> _readPermissions;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        showState();
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = Session.getActiveSession();
                if (session != null && session.isOpened()) {
                    session.closeAndClearTokenInformation();
                } else {
                    Log.i("LoginButton", "Facebook login for " + _fragment + ", permissions " + _readPermissions);
                    Session.openActiveSession();
                }
                showState();
            }
        });
    }

    public void setFragment(Fragment fragment) {
        _fragment = fragment;
    }

    public void setReadPermissions(List<String> permissions) {
        _readPermissions = permissions;
    }

    private void showState() {
        Session session = Session.getActiveSession();
        setText(session != null && session.isOpened() ? "Log out" : "Log in with Facebook");
    }
}
