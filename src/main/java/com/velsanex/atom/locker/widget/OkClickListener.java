/*
 * Passes a click on the OK button of a SelectOneDialog to the builder's OK listener as a
 * BUTTON_POSITIVE click. The dialog stays open unless that listener closes it.
 */
package com.velsanex.atom.locker.widget;

import android.content.DialogInterface;
import android.view.View;

class OkClickListener implements View.OnClickListener {
    final SelectOneDialog.Builder builder;
    private final SelectOneDialog dialog;

    OkClickListener(SelectOneDialog.Builder builder, SelectOneDialog dialog) {
        this.builder = builder;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        builder.okListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    }
}
