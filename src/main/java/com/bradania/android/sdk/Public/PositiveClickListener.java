package com.bradania.android.sdk.Public;

import android.app.Activity;
import android.content.DialogInterface;

import selection.SelectionState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The OK button of EDebug.sendLogFiles' dialog: sends the checked files. */
final class PositiveClickListener implements DialogInterface.OnClickListener {
    private final SelectionState selection;
    private final File[] files;
    private final Activity activity;

    PositiveClickListener(SelectionState selection, File[] files, Activity activity) {
        this.selection = selection;
        this.files = files;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        List<File> chosen = new ArrayList<>();
        for (int index : selection.checked) {
            chosen.add(files[index]);
        }
        EDebug._sendLogFiles(activity, chosen);
    }
}
