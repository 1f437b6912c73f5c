/*
 * Removes every app assignment in an AppAssignView. Each part view holding a ResolveInfo gets its
 * default source drawable back and loses the tag, and the pager's selection is cleared.
 */
package com.velsanex.atom.locker.widget;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velsanex.atom.locker.R;
import com.velsanex.atom.locker.settings.ResourceUtils;
import com.prinedex.theme.liveback2d.setting.AppLinkPart;

class ClearClickListener implements View.OnClickListener {
    final AppAssignView owner;
    /**
     * This is the manager's context passed in by buildParts, so each default drawable is resolved
     * the same way as when the part was first drawn.
     */
    private final Context context;

    ClearClickListener(AppAssignView owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        for (Object p : owner.partViews) {
            View partView = (View)p;
            ResolveInfo info = (ResolveInfo)partView.getTag(R.id.TAG_KEY_RESOLVE_INFO);
            if (info != null) {
                AppLinkPart part = (AppLinkPart)partView.getTag(R.id.TAG_KEY_PART);
                Drawable src = ResourceUtils.resolveDrawable(context, part.getSource());
                ImageView iconView = partView instanceof ViewGroup ? (ImageView)((ViewGroup)partView).getChildAt(0) : (ImageView)partView;
                iconView.setImageDrawable(src);
                partView.setTag(R.id.TAG_KEY_RESOLVE_INFO, null);
                // Runs once per assigned part. The selected part view is left as it was, so a
                // later pick in the pager still goes to it.
                owner.pager.clearSelection();
            }
        }
    }
}
