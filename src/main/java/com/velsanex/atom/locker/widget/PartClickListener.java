/*
 * Toggles the selection of one part view in an AppAssignView. Selecting it clears every other
 * part's selection and makes it the target for app picks. It also switches the pager into
 * selection mode and highlights the app already assigned, if there is one. Deselecting it removes
 * the target and ends selection mode, and the description text changes with each state.
 */
package com.velsanex.atom.locker.widget;

import android.content.pm.ResolveInfo;
import android.view.View;

import com.velsanex.atom.locker.R;

class PartClickListener implements View.OnClickListener {
    final AppAssignView owner;
    private final View view;

    PartClickListener(AppAssignView owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        // Reads the stored view rather than v. Both are the same view, since buildParts registers
        // each listener on its own part view.
        boolean selected = view.isSelected();
        view.setSelected(!selected);
        if (!selected) {
            owner.selectedPartView = view;
            for (Object p : owner.partViews) {
                View partView = (View)p;
                if (view != partView) {
                    if (partView.isSelected()) {
                        partView.setSelected(false);
                    }
                }
            }
            ResolveInfo info = (ResolveInfo)view.getTag(R.id.TAG_KEY_RESOLVE_INFO);
            owner.pager.setSelectionMode(true);
            if (info != null) {
                owner.pager.setSelectedItem(info);
            } else {
                owner.pager.clearSelection();
            }
            owner.descriptionView.setText(R.string.setting_link_assign_select_app);
        } else {
            owner.selectedPartView = null;
            owner.pager.setSelectionMode(false);
            owner.descriptionView.setText(R.string.setting_link_assign_select_btn);
        }
    }
}
