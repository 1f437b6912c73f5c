/*
 * Dismisses the assignment dialog when the back button is clicked. The builder reference it holds
 * is not read.
 */
package com.velsanex.atom.locker.widget;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final AppAssignDialog.Builder builder;
    private final AppAssignDialog dialog;

    BackClickListener(AppAssignDialog.Builder builder, AppAssignDialog dialog) {
        this.builder = builder;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
