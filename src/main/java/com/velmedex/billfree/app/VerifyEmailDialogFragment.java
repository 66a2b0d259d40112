/*
 * Shows a dialog with an email field that takes focus and opens the soft keyboard. Tapping submit
 * passes the typed text to the hosting activity through EmailSubmitListener and then dismisses the
 * dialog.
 */
package com.velmedex.billfree.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class VerifyEmailDialogFragment extends DialogFragment {
    EditText emailField;

    public VerifyEmailDialogFragment(){}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_verify_email, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emailField = (EditText) view.findViewById(R.id.etVerifyEmail);
        emailField.requestFocus();

        Button emailSubmitBtn = (Button) view.findViewById(R.id.bVerifyEmail);

        emailSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting activity must implement EmailSubmitListener, or this cast throws
                // ClassCastException on the first tap. The text is passed unchecked, empty
                // included.
                EmailSubmitListener emailSubmitListener = (EmailSubmitListener) getActivity();
                emailSubmitListener.onEmailSubmitted(emailField.getText().toString());
                dismiss();
            }
        });

        // Asks for the soft keyboard to be visible when the dialog window opens.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        getDialog().setTitle("Verify Email");
    }

    /**
     * Implemented by the host activity to receive the submitted address.
     */
    public interface EmailSubmitListener{
        public void onEmailSubmitted(String email);
    }
}
