package com.renlerex.toki.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;

import com.renlerex.toki.R;
import com.renlerex.toki.utils.ApiHandler;
import com.renlerex.toki.utils.SessionManager;
import com.renlerex.toki.utils.TokiPreferences;

/**
 * Settings dialog with one switch for appearing to nearby users. Only Save sends the switch state
 * through ApiHandler, and keeps it for the user's next opening.
 */
public class PeopleSettingsDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private boolean _nearbyAllow;
    private SwitchCompat _nearbyAllowSwitch;
    public static final String PEOPLE_SETTINGS_NEARBY_ALLOW = "PEOPLE_SETTINGS_NEARBY_ALLOW";

    public PeopleSettingsDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.fragment_people_settings, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set the layout for the dialog
        builder.setView(rootView);

        _nearbyAllowSwitch = (SwitchCompat) rootView.findViewById(R.id.people_settings_nearby_switch);

        // The switch opens with the choice last saved for this user, checked when there is none.
        _nearbyAllowSwitch.setChecked(!"false".equals(TokiPreferences.get(PEOPLE_SETTINGS_NEARBY_ALLOW + SessionManager.getInstance().userSession.getActiveUserId())));

        builder.setTitle(R.string.people_settings_dialog_title);
        builder.setPositiveButton(R.string.general_settings_save, this);
        builder.setNegativeButton(R.string.general_settings_cancel, this);

        return builder.create();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().setTitle(R.string.people_settings_dialog_title);

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    // The switch is read at click time, so the value sent is whatever the switch
                    // shows when Save is pressed.
                    _nearbyAllow = _nearbyAllowSwitch.isChecked();
                    TokiPreferences.save(PEOPLE_SETTINGS_NEARBY_ALLOW + SessionManager.getInstance().userSession.getActiveUserId(), String.valueOf(_nearbyAllow));
                    ApiHandler.setAllowNearby(getActivity(), _nearbyAllow);
                    break;

                case Dialog.BUTTON_NEGATIVE:
                    // Cancel sends nothing.
                    this.dismiss();
                    break;
            }
    }
}
