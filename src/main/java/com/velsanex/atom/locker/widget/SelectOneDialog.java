/*
 * Builds a themed dialog for picking one of several entries, in one of three forms: a radio-style
 * list, a gallery, or a list next to a target image that can be moved inside a container. The
 * Builder gathers the content, drawables and OK listener, and create inflates the form chosen by
 * the SelectType. The dialog keeps that type so getSelectedPosition knows which widget to read.
 * The positioning methods and selectItem look up widgets in the content view, so they only work
 * after create has set it.
 */
package com.velsanex.atom.locker.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velsanex.atom.locker.R;

public class SelectOneDialog extends Dialog {
    /**
     * An opaque array passed through from the builder. The dialog only stores and returns it.
     */
    private Object[] items;
    /**
     * Must match the form that create inflated, since getSelectedPosition picks the widget to
     * query from it.
     */
    private SelectType type = SelectType.TYPE_LIST;
    
    public static enum SelectType {
        TYPE_LIST, TYPE_GALLERY, TYPE_POSITION;
    }
    
    public SelectOneDialog(Context context, int theme, SelectType type) {
        super(context, theme);
        this.type = type;
    }
    
    public Object[] getItems() {
        return items;
    }

    private void setItems(Object[] items) {
        this.items = items;
    }

    /**
     * In the gallery form this is the gallery's selected position, or -1 when nothing is selected.
     * In the list and position forms it is the checked radio button's id rather than an index
     * worked out here, and -1 when none is checked.
     */
    public int getSelectedPosition() {
        int result = -1;
        
        if (type == SelectType.TYPE_GALLERY) {
            Gallery gallery = (Gallery)findViewById(R.id.id_selectone_dlg_gallery);
            result = gallery.getSelectedItemPosition();
        } else if (type == SelectType.TYPE_LIST) {
            RadioGroup group = (RadioGroup)findViewById(R.id.id_selectone_dlg_content_container);
            result = group.getCheckedRadioButtonId();
        } else if (type == SelectType.TYPE_POSITION) {
            RadioGroup group = (RadioGroup)findViewById(R.id.id_selectone_dlg_content_container);
            result = group.getCheckedRadioButtonId();
        }
        return result;
    }
    
    /**
     * In the gallery form the selector is hidden but still present, so the listener sits on a view
     * the user cannot see.
     */
    public void setCheckedChangeListener(RadioGroup.OnCheckedChangeListener action) {
        RadioGroup group = (RadioGroup)findViewById(R.id.id_selectone_dlg_content_container);
        group.setOnCheckedChangeListener(action);
    }
    
    /**
     * Maps currentValue on a 0 to maxValue scale onto the container's width. For example, width
     * 300 px, maxValue 10 and currentValue 4 give a unit of 30.0 and a left margin of 120. The
     * width reads 0 until the container is laid out, which puts the target at the left edge.
     */
    public void setTargetLeft(int maxValue, int currentValue) {
        View container = findViewById(R.id.id_selectone_dlg_container);
        float unit = (float)container.getWidth() / (float)maxValue;

        View targetView = findViewById(R.id.id_selectone_dlg_target_item);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)targetView.getLayoutParams();
        // The cast truncates, so a unit of 33.3 times 2 gives 66 px, not 67.
        lp.leftMargin = (int)(unit * currentValue);
        targetView.setLayoutParams(lp);
    }
    
    /**
     * Applies the same mapping vertically, setting the top margin from the container's height. The
     * cast needs the target's parent to be a FrameLayout.
     */
    public void setTargetTop(int maxValue, int currentValue) {
        View container = findViewById(R.id.id_selectone_dlg_container);
        float unit = (float)container.getHeight() / (float)maxValue;

        View targetView = findViewById(R.id.id_selectone_dlg_target_item);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)targetView.getLayoutParams();
        lp.topMargin = (int)(unit * currentValue);
        targetView.setLayoutParams(lp);
    }
    
    /**
     * In the gallery form this checks an entry in the hidden selector and has no visible effect.
     */
    public void selectItem(int position) {
        ItemSelectorView selector = (ItemSelectorView)findViewById(R.id.id_selectone_dlg_content_container);
        selector.check(position);
    }
    
    public static class Builder {
        private Context context;
        private String title;
        private LayoutInflater inflater;
        /**
         * Package-visible so OkClickListener can read the OK listener and
         * GalleryItemSelectedListener can read the labels.
         */
        DialogInterface.OnClickListener okListener;
        CharSequence[] contentItems;
        private Drawable[] previewDrawables;
        /**
         * The entry that starts selected. It goes to the selector in the list and position forms
         * and to setSelection in the gallery, and the adapter compares each row's position with
         * it.
         */
        private int checkedIndex;
        private Drawable targetBackground;
        private Drawable targetItem;
        private Drawable titleDrawable;
        private Object[] items;
        
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitleDrawable(Drawable drawable) {
            titleDrawable = drawable;
            return this;
        }
        
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
        
        public Builder setTargetBackground(Drawable targetBackground) {
            this.targetBackground = targetBackground;
            return this;
        }
        
        public Builder setTargetItem(Drawable targetItem) {
            this.targetItem = targetItem;
            return this;
        }

        public Builder setItems(Object[] items) {
            this.items = items;
            return this;
        }
        
        public Builder setOkListener(DialogInterface.OnClickListener ok) {
            okListener = ok;
            return this;
        }
        
        /**
         * Drops any previews set earlier, so the gallery falls back to radio-style rows.
         */
        public Builder setContent(CharSequence[] items, int checked) {
            this.contentItems = items;
            this.checkedIndex = checked;
            this.previewDrawables = null;
            return this;
        }

        /**
         * previews needs at least as many entries as itemNames, because the adapter indexes both
         * by the same position.
         */
        public Builder setContentWithPreviews(CharSequence[] itemNames, Drawable[] previews, int checked) {
            this.contentItems = itemNames;
            this.checkedIndex = checked;
            this.previewDrawables = previews;
            return this;
        }

        /**
         * Every builder field is read here, so each setter has to be called first. Each call
         * inflates new views, so one builder can create several dialogs.
         */
        public SelectOneDialog create(SelectType type) {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final SelectOneDialog dialog = new SelectOneDialog(context, R.style.ThemePopupDlg, type);
            View view = null;
            
            if (type == SelectType.TYPE_LIST) {
                view = inflateListView();
            } else if (type == SelectType.TYPE_GALLERY) {
                view = inflateGalleryView();
            } else if (type == SelectType.TYPE_POSITION) {
                view = inflatePositionView();
            }

            int width = context.getResources().getDimensionPixelSize(R.dimen.popup_dlg_width);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            dialog.setContentView(view, lp);

            TextView titleView = (TextView)view.findViewById(R.id.id_selectone_dlg_title);
            titleView.setText(title);
            if (titleDrawable != null) {
                titleView.setCompoundDrawables(titleDrawable, null, null, null);
                titleView.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.dlg_title_drawable_padding));
            }
            // With no OK listener the OK button has no click handler.
            if (okListener != null) {
                View ok = view.findViewById(R.id.id_selectone_dlg_ok);
                ok.setOnClickListener(new OkClickListener(this, dialog));
            }
            dialog.setItems(items);
            
            return dialog;
        }

        private View inflateListView() {
            View view = inflater.inflate(R.layout.selectone_common_dlg, null);
            // The list and gallery forms share one layout, and each hides the other's container.
            View gallery = view.findViewById(R.id.id_selectone_dlg_gallery_container);
            gallery.setVisibility(View.GONE);
            
            ItemSelectorView itemSelector = (ItemSelectorView)view.findViewById(R.id.id_selectone_dlg_content_container);
            itemSelector.setContent(contentItems);
            itemSelector.check(checkedIndex);
            return view;
        }

        private View inflateGalleryView() {
            View view = inflater.inflate(R.layout.selectone_common_dlg, null);
            View itemSelector = view.findViewById(R.id.id_selectone_dlg_content_container);
            itemSelector.setVisibility(View.GONE);

            Gallery gallery = (Gallery)view.findViewById(R.id.id_selectone_dlg_gallery);
            gallery.setAdapter(new ItemAdapter());
            gallery.setSelection(checkedIndex);
            TextView text = (TextView)view.findViewById(R.id.id_selectone_dlg_text);
            gallery.setOnItemSelectedListener(new GalleryItemSelectedListener(this, text));
            return view;
        }

        private View inflatePositionView() {
            View view = inflater.inflate(R.layout.selectone_position_dlg, null);
            
            ItemSelectorView selector = (ItemSelectorView)view.findViewById(R.id.id_selectone_dlg_content_container);
            selector.setContent(contentItems);
            selector.check(checkedIndex);

            ImageView background = (ImageView)view.findViewById(R.id.id_selectone_dlg_target_background);
            background.setImageDrawable(targetBackground);

            ImageView target = (ImageView)view.findViewById(R.id.id_selectone_dlg_target_item);
            target.setImageDrawable(targetItem);
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            // Sizes the target to its drawable's intrinsic size, and the margins from
            // setTargetLeft and setTargetTop place its top-left corner. This form needs targetItem
            // set before create.
            lp.width = targetItem.getIntrinsicWidth();
            lp.height = targetItem.getIntrinsicHeight();
            target.setLayoutParams(lp);

            return view;
        }
        
        private class ItemAdapter extends BaseAdapter {
            @Override
            public int getCount() {
                // Null content gives an empty gallery.
                return contentItems == null ? 0 : contentItems.length;
            }

            @Override
            public Object getItem(int position) {
                return contentItems[position];
            }

            @Override
            public long getItemId(int position) {
                // Every item reports id 0, and the selection listener works from the position, not
                // the id.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Without previews each row is a checkable radio-style row, and a convertView
                // passed in by the gallery is reused. With previews a new row is inflated on every
                // call, showing only the preview image, with no title or checked state.
                if (previewDrawables == null) {
                    View view = convertView;
                    CheckableLinearLayout layout;
                    if (view == null) {
                        view = inflater.inflate(R.layout.selectone_radiotype_item, null);
                        layout = (CheckableLinearLayout)view;
                    } else {
                        layout = (CheckableLinearLayout)view;
                    }

                    TextView title = (TextView)layout.findViewById(R.id.id_selectone_radiotype_item_title);
                    title.setText(contentItems[position]);

                    // This is set on every call because a reused row may still be checked from its
                    // earlier position.
                    layout.setChecked(position == checkedIndex);
                    return layout;
                } else {
                    View view = inflater.inflate(R.layout.selectone_gallery_item, parent, false);
                    ImageView preview = (ImageView)view.findViewById(R.id.id_selectone_item_preview);
                    preview.setImageDrawable(previewDrawables[position]);
                    return view;
                }
            }
            
        }
    }
}
