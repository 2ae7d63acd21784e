/*
 * Lets the user type feedback and send it by mail. The send button builds a mailto intent whose
 * subject joins the section 3 title and the app name, and whose body is the typed text, then lets
 * the user pick a mail app. onResume reports section 3 to the hosting MainActivity and restores
 * its action bar.
 */
package com.renlerex.toki.Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renlerex.toki.R;
import com.renlerex.toki.activities.MainActivity;

/**
 * Drawer section 3: the user writes feedback and sends it by e-mail.
 */
public class FeedbackFragment extends Fragment {

    private static final String FEEDBACK_ADDRESS = "feedback@toki.example";

    private EditText _feedbackText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        // Kept in a field so the click handler reads the text as it is at the moment of the tap,
        // not as it was when the view was built.
        _feedbackText = (EditText) rootView.findViewById(R.id.feedback_text);
        rootView.findViewById(R.id.feedback_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI limits the choice to apps that handle mail.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", FEEDBACK_ADDRESS, null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_section3) + " " + getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, _feedbackText.getText().toString());
                startActivity(Intent.createChooser(intent, getString(R.string.feedback_send)));
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).onSectionAttached(3);
        ((MainActivity) getActivity()).restoreActionBar();
    }
}
