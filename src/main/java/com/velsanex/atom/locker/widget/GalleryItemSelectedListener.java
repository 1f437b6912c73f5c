/*
 * Keeps a label in step with the gallery of a SelectOneDialog. Each new selection shows the
 * builder's content item at that position, and losing the selection leaves the label unchanged.
 */
package com.velsanex.atom.locker.widget;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class GalleryItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final SelectOneDialog.Builder builder;
    private final TextView labelView;

    GalleryItemSelectedListener(SelectOneDialog.Builder builder, TextView labelView) {
        this.builder = builder;
        this.labelView = labelView;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        labelView.setText(builder.contentItems[position]);
    }

    @Override
    public void onNothingSelected(AdapterView parent) {}
}
