/*
 * Dialog that picks the chat search radius from a fixed list and stores it under the preference
 * key "CHAT_RADIUS". It writes that key only when it seeds the default and when the user saves.
 */
package com.renlerex.toki.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.renlerex.toki.R;
import com.renlerex.toki.utils.TokiPreferences;

import java.util.Arrays;

/**
 * Dialog for the general settings, such as the chat search radius.
 */
public class GeneralSettingsDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String PEOPLE_SETTINGS_NEARBY_ALLOW = "PEOPLE_SETTINGS_NEARBY_ALLOW";

    private Spinner _radiusSpinner;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.fragment_general_settings, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);

        _radiusSpinner = (Spinner) rootView.findViewById(R.id.radius_spinner);

        // The values must stay in ascending order, because the initial selection is found with a
        // binary search over this array.
        Integer[] radiusArray = new Integer[]{5, 10, 20, 50, 100, 150};
        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(getActivity(), R.layout.simple_toki_spinner_item);
        for (int i = 0; i < radiusArray.length; i++) {
            adapter.add(radiusArray[i]);
        }

        _radiusSpinner.setAdapter(adapter);

        builder.setTitle(R.string.general_settings_dialog_title);
        builder.setPositiveButton(R.string.general_settings_save, this);
        builder.setNegativeButton(R.string.general_settings_cancel, this);

        // A stored value of 0 is taken to mean "not set yet"; the radius then becomes 20 and is
        // saved right away.
        int radius = TokiPreferences.getInt("CHAT_RADIUS");

        if(radius==0) {
            radius = 20;
            TokiPreferences.save("CHAT_RADIUS", radius);
        }

        // Maps the stored radius to its spinner position; the default of 20 gives index 2.
        _radiusSpinner.setSelection(Arrays.binarySearch(radiusArray, radius));

        return builder.create();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dismiss();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // The adapter holds Integers, so the selected item can be cast straight back to
                // the radius value.
                int radius = (Integer)_radiusSpinner.getSelectedItem();
                TokiPreferences.save("CHAT_RADIUS", radius);
                dismiss();
                break;
        }
    }
}
