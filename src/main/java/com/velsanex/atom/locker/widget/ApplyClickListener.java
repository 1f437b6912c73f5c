/*
 * Passes a click on the apply button to the builder's apply listener as a BUTTON_POSITIVE click on
 * the dialog. It does not dismiss the dialog itself.
 */
package com.velsanex.atom.locker.widget;

import android.content.DialogInterface;
import android.view.View;

class ApplyClickListener implements View.OnClickListener {
    final AppAssignDialog.Builder builder;
    private final AppAssignDialog dialog;

    ApplyClickListener(AppAssignDialog.Builder builder, AppAssignDialog dialog) {
        this.builder = builder;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        builder.applyListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    }
}
