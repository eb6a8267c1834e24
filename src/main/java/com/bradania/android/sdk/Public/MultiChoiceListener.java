package com.bradania.android.sdk.Public;

import android.content.DialogInterface;

import selection.SelectionState;

/** Keeps the checked log files of EDebug.sendLogFiles' dialog in the selection. */
final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    private final SelectionState selection;

    MultiChoiceListener(SelectionState selection) {
        this.selection = selection;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (isChecked) {
            selection.checked.add(which);
        } else {
            selection.checked.remove(Integer.valueOf(which));
        }
    }
}
