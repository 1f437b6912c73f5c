/*
 * Handles an app picked in the pager by giving it to the selected part view. It shows the app's
 * icon there and stores its ResolveInfo as that view's tag. Picks made while no part is selected
 * are ignored.
 */
package com.velsanex.atom.locker.widget;

import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velsanex.atom.locker.R;

class AppItemSelectListener implements AllAppsLayout.ItemSelectedListener {
    final AppAssignView owner;

    AppItemSelectListener(AppAssignView owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(ResolveInfo info) {
        if (owner.selectedPartView == null) return;
        ImageView iconView = owner.selectedPartView instanceof ViewGroup ? (ImageView)((ViewGroup)owner.selectedPartView).getChildAt(0) : (ImageView)owner.selectedPartView;
        iconView.setImageDrawable(info.loadIcon(owner.pager.getPackageManager()));
        owner.selectedPartView.setTag(R.id.TAG_KEY_RESOLVE_INFO, info);
    }
}
