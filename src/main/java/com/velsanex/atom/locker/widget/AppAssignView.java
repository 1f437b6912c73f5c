/*
 * Builds the app-assignment panel: it inflates a layout, shows the item's title and icon, and
 * places one view per part at coordinates the part supplies. The part views, the selected part and
 * the app pager are package-visible fields shared with the listener classes. Those classes change
 * the selection, assign apps and clear them by setting tags on the part views. Each chosen app is
 * kept as a ResolveInfo tag on its part's view, and both findResolveInfo and the clear action read
 * it from there. When the pager reports that apps are loaded, onAppsLoaded fills in the
 * assignments saved earlier.
 */
package com.velsanex.atom.locker.widget;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsanex.atom.locker.R;
import com.velsanex.atom.locker.settings.ResourceUtils;
import com.prinedex.theme.liveback2d.setting.AppLinkItem;
import com.prinedex.theme.liveback2d.setting.AppLinkPart;

import java.util.ArrayList;

public class AppAssignView extends LinearLayout implements AllAppsLayout.AppLoadListener {
    private AppLinkItem item;
    private FrameLayout contents;
    TextView descriptionView;
    private View clearButton;
    AllAppsLayout pager;
    /**
     * Holds only the views of enabled parts. Each carries its AppLinkPart under TAG_KEY_PART and,
     * once an app is assigned, a ResolveInfo under TAG_KEY_RESOLVE_INFO.
     */
    ArrayList partViews = new ArrayList();
    /**
     * The part view the user last selected, or null when none is selected. AppItemSelectListener
     * assigns picked apps only to this view.
     */
    View selectedPartView = null;

    public AppAssignView(Context context) {
        super(context);
    }
    
    public void bind(Context context, AppLinkItem item) {
        this.item = item;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.setting_app_assign, null);
        // The inflated layout must be added before buildParts runs, because buildParts finds its
        // children through this view's findViewById.
        addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        
        TextView titleView = (TextView)view.findViewById(R.id.id_setting_app_assign_title);
        // Title, icon and part resources are resolved against the manager's context, not the
        // context passed in.
        Context themeContext = item.getManager().getContext();
        titleView.setText(ResourceUtils.resolveString(themeContext, item.getTitle()));

        if (item.getIcon() != null) {
            ImageView iconView = (ImageView)view.findViewById(R.id.id_setting_app_assign_icon);
            Drawable icon = ResourceUtils.resolveDrawable(themeContext, item.getIcon());
            if (icon != null)
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            iconView.setImageDrawable(icon);
        }
        buildParts();
    }

    private void buildParts() {
        View partView;
        Context themeContext = item.getManager().getContext();
        contents = (FrameLayout)findViewById(R.id.id_setting_app_assign_contents);
        descriptionView = (TextView)findViewById(R.id.id_setting_app_assign_descritpion);
        ArrayList parts = item.getParts();
        
        for (Object p : parts) {
            AppLinkPart part = (AppLinkPart)p;

            int left = ResourceUtils.resolveDimension(themeContext, part.getLeft());
            int top = ResourceUtils.resolveDimension(themeContext, part.getTop());
            Drawable src = ResourceUtils.resolveDrawable(themeContext, part.getSource());
            ImageView imageView = new ImageView(getContext());
            imageView.setImageDrawable(src);
            // Parts are placed absolutely inside the FrameLayout by left and top margins. A part
            // with a background is wrapped in a frame sized to that background, with the source
            // image centred inside it. A part without one is its image alone, sized to its own
            // drawable.
            if (part.getBackground() != null) {
                Drawable background = ResourceUtils.resolveDrawable(themeContext, part.getBackground());
                FrameLayout frameLayout = new FrameLayout(getContext());
                partView = frameLayout;
                frameLayout.setBackgroundDrawable(background);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(background.getIntrinsicWidth(), background.getIntrinsicHeight());
                lp.leftMargin = left;
                lp.topMargin = top;
                FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(src.getIntrinsicWidth(), src.getIntrinsicHeight());
                vlp.gravity = Gravity.CENTER;
                frameLayout.addView(imageView, vlp);
                imageView.setClickable(false);
                // The inner image follows the frame's pressed and selected state, while clicks go
                // to the frame.
                imageView.setDuplicateParentStateEnabled(true);
                contents.addView(partView, lp);
            }
            else {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(src.getIntrinsicWidth(), src.getIntrinsicHeight());
                lp.leftMargin = left;
                lp.topMargin = top;
                contents.addView(imageView, lp);
                partView = imageView;
            }
            // Disabled parts stay visible but are left out of partViews, so selection, clearing
            // and lookups never touch them.
            if (part.isEnable()) {
                partViews.add(partView);
                partView.setTag(R.id.TAG_KEY_PART, part);            
                partView.setOnClickListener(new PartClickListener(this, partView));
            } else {
                partView.setEnabled(false);
            }
        }

        pager = (AllAppsLayout)findViewById(R.id.pager);
        pager.setAppLoadListener(this);
        pager.setOnItemSelectedListener(new AppItemSelectListener(this));
        PagerIndicator indicator = (PagerIndicator)findViewById(R.id.indicator);
        pager.setIndicator(indicator);                

        clearButton = findViewById(R.id.id_setting_link_assign_clear);
        clearButton.setOnClickListener(new ClearClickListener(this, themeContext));
    }

    /**
     * Matches parts by object identity, not by equals.
     */
    public ResolveInfo findResolveInfo(AppLinkPart part) {
        ResolveInfo info = null;
        for (Object p : partViews) {
            View v = (View)p;
            AppLinkPart tag = (AppLinkPart)v.getTag(R.id.TAG_KEY_PART);
            if (tag != null && part == tag) {
                info = (ResolveInfo)v.getTag(R.id.TAG_KEY_RESOLVE_INFO);
                break;
            }
        }
        return info;
    }

    @Override
    public void onAppsLoaded() {
        for (Object p : item.getParts()) {
            AppLinkPart part = (AppLinkPart)p;
            // A null value means nothing was saved, and the part keeps its default image.
            String value = item.getManager().restore(item, part);
            ResolveInfo info = null;
            if (value != null) {
                // three ';'-separated fields, the last two are the package and the class name
                int index = value.indexOf(";");
                // A value without a separator returns from the whole method, so parts after it are
                // not restored either.
                if (index < 0) return;
                String pref = value.substring(0, index);
                
                int index2 = value.indexOf(";", index + 1);
                if (index2 < 0) return;
                String pack = value.substring(index + 1, index2);
                // Example: "a;pkg.name;pkg.name.Main" gives pack "pkg.name" and clz
                // "pkg.name.Main".
                String clz = value.substring(index2 + 1);
                info = pager.findResolveInfo(pack, clz);
            }
            
            if (info != null) {
                for (Object v : partViews) {
                    View partView = (View)v;
                    if (partView.getTag(R.id.TAG_KEY_PART) == part) {
                        partView.setTag(R.id.TAG_KEY_RESOLVE_INFO, info);
                        // For a wrapped part the icon is child 0, because buildParts adds only the
                        // image to that frame.
                        ImageView iconView = partView instanceof ViewGroup ? (ImageView)((ViewGroup)partView).getChildAt(0) : (ImageView)partView;
                        iconView.setImageDrawable(info.loadIcon(pager.getPackageManager()));
                        break;
                    }
                }
            }
        }
    }
}
