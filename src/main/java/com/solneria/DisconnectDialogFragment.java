/*
 * Shows a yes/no disconnect question in an AlertDialog and reports the tapped button to the host
 * activity, which onAttach casts to NoticeDialogListener. Each button passes this fragment back,
 * so the host can tell which dialog answered.
 */
package com.solneria;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Asks whether to disconnect and hands the answer to the activity that shows it.
 */
public class DisconnectDialogFragment extends DialogFragment {

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    private NoticeDialogListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement NoticeDialogListener; any other context makes this cast throw
        // ClassCastException when the dialog is attached.
        listener = (NoticeDialogListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.disconnect_question)
                .setPositiveButton(R.string.yes, (dialog, id) -> listener.onDialogPositiveClick(this))
                .setNegativeButton(R.string.no, (dialog, id) -> listener.onDialogNegativeClick(this))
                .create();
    }
}
