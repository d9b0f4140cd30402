/*
 * Builds a cancelable dialog holding one single-line text field pre-filled with a given value.
 * Callers read the typed text through getInput, and showing the dialog also raises the soft
 * keyboard for that field.
 */
package com.vallalin.tinyplayer.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class InputDialog extends android.support.v7.app.AlertDialog {

    EditText input;

    public InputDialog(Context context, String title, String value)  {
        super(context);

        input = new EditText(context);
        input.setSingleLine();
        input.setText(value);
        // Selecting at the text length puts the cursor after the given value, so typing appends to
        // it; an empty value gives position zero.
        input.setSelection(input.getText().length());
        setView(input);

        setTitle(title);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        setButton(BUTTON_NEGATIVE, "Cancel", new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });


    }

    public String getInput()  {
        return input.getText().toString();
    }

    @Override
    public void show() {
        super.show();

        // Show the keyboard delayed to allow for the dialog to set up
        input.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                input.requestFocus();
                // If the input method service is unavailable, the field is only focused and no
                // keyboard is requested.
                if (imm != null)
                    imm.showSoftInput(input,0);
            }
        },50);
    }

}
