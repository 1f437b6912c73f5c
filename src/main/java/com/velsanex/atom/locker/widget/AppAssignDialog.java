/*
 * Builds and hosts the assignment panel for one AppLinkItem, so the user can give an app to each
 * of the item's parts. The nested Builder creates an AppAssignView, binds it to the item, wires
 * the apply and back buttons to their listener classes, and then stores the view and item on the
 * dialog. Callers read the result back through the dialog: getItem returns the bound item, and
 * findResolveInfo passes each part to the view to get the app chosen for it.
 */
package com.velsanex.atom.locker.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.velsanex.atom.locker.R;
import com.prinedex.theme.liveback2d.setting.AppLinkItem;
import com.prinedex.theme.liveback2d.setting.AppLinkPart;

public class AppAssignDialog extends Dialog {
    private AppLinkItem item;
    private AppAssignView appView;

    public AppAssignDialog(Context context, int theme) {
        super(context, theme);
    }

    private void setItem(AppLinkItem item) {
        this.item = item;
    }
    
    public AppLinkItem getItem() {
        return item;
    }

    public void setAppView(AppAssignView view) {
        appView = view;
    }

    /**
     * Returns null until create has attached the view. After that the result is whatever the view
     * has tagged on that part's view, or null for an unassigned or disabled part.
     */
    public ResolveInfo findResolveInfo (AppLinkPart part) {
        return appView != null ? appView.findResolveInfo(part) : null;
    }

    public static class Builder {
        private Context context;
        DialogInterface.OnClickListener applyListener;
        
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setApplyListener(DialogInterface.OnClickListener ok) {
            applyListener = ok;
            return this;
        }
        
        /**
         * The dialog and its view are both built from the builder's context. The themeContext
         * argument is not read here.
         */
        public AppAssignDialog create(Context themeContext, AppLinkItem item) {
            final AppAssignDialog dialog = new AppAssignDialog(context, R.style.ThemePopupDlg);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, 
                                                                       FrameLayout.LayoutParams.FILL_PARENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;

            AppAssignView appView = new AppAssignView(context);
            appView.bind(context, item);
            
            // With no apply listener the apply button gets no click handler and a tap does
            // nothing. The back button is wired to dismiss in every case.
            if (applyListener != null) {
                View apply = appView.findViewById(R.id.id_setting_link_assign_apply);
                apply.setOnClickListener(new ApplyClickListener(this, dialog));
            }
            View back = appView.findViewById(R.id.id_selection_app_assign_back);
            back.setOnClickListener(new BackClickListener(this, dialog));
            dialog.setContentView(appView, lp);
            // setItem is private but reachable here because Builder is nested inside the dialog
            // class.
            dialog.setAppView(appView);
            dialog.setItem(item);

            return dialog;
        }
    }
}
