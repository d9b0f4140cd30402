/*
 * Acts on the most recently shown dialog as Robolectric records it, so each helper must run right
 * after the action that opens the dialog and before any other dialog opens. Each starts with a
 * short idle so the dialog is showing, and ends by idling or pumping so its result reaches the
 * app.
 */
package com.vallalin.tinyplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What a user does in the app's dialogs: type and confirm, pick a list entry. */
final class Dialogs {
    private Dialogs() {
    }

    /** Types text into the open input dialog and presses its positive button. */
    static void input(AppHost host, String text) {
        host.idleFor(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Finds the input field by its type rather than by an id.
        EditText field = Views.find(dialog.getWindow().getDecorView(), EditText.class);
        field.setText(text);
        // button1 is the platform id of an AlertDialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        host.idleFor(200);
    }

    /** Clicks the entry shown as item in the open list dialog; returns all entries it showed. */
    static List<String> pick(AppHost host, String item) {
        host.idleFor(200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        // Checking the entries first turns a missing one into an error listing what was shown,
        // instead of a click at index -1.
        if (!items.contains(item)) {
            throw new AssertionError("no " + item + " in " + items);
        }
        // indexOf takes the first match, so with duplicate labels the first one is clicked.
        shadowOf(dialog).clickOnItem(items.indexOf(item));
        host.pump();
        return items;
    }

    /** Sets the rating in the open rating dialog and presses OK. */
    static void rate(AppHost host, float stars) {
        host.idleFor(200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.RatingBar) dialog.findViewById(R.id.ratingBar1)).setRating(stars);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idleFor(200);
    }

    /** Clicks the entry at position in the open list dialog. */
    static void pickAt(AppHost host, int position) {
        host.idleFor(200);
        // For lists whose entries are known by order rather than by label, such as a sort dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        host.pump();
    }
}
