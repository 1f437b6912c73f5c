/*
 * Builds a themed message dialog with a title, an optional message and up to two buttons. The
 * Builder collects strings from resource ids, along with the listeners. create inflates the layout
 * and gives it a fixed width taken from a dimension resource. It then hooks each button to a
 * listener class that calls back into the listener stored on the builder.
 */
package com.velsanex.atom.locker.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velsanex.atom.locker.R;

public class CustomDialog extends Dialog {
    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private DialogInterface.OnCancelListener cancelListener;
        private String title;
        private String message;
        /**
         * These are package-visible so PositiveClickListener and NegativeClickListener can read
         * them. They are read at click time, so a later change on the builder is picked up.
         */
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;
        private String positiveText;
        private String negativeText;
        
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The text is resolved at once through the builder's context and cast to String.
         */
        public Builder setMessage(int id) {
            this.message = (String)context.getText(id);
            return this;
        }
        
        public Builder setTitle(int id) {
            this.title = (String)context.getText(id);
            return this;
        }

        public Builder setPositiveButton (int id, DialogInterface.OnClickListener action) {
            this.positiveText = (String)context.getText(id);
            positiveListener = action;
            return this;
        }

        public Builder setNegativeButton (int id, DialogInterface.OnClickListener action) {
            this.negativeText = (String)context.getText(id);
            negativeListener = action;
            return this;
        }

        public Builder setOnCancelListener (DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }
        
        /**
         * Setters may be called in any order, but only before create, which reads each field once.
         */
        public CustomDialog create () {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final CustomDialog dialog = new CustomDialog(context, R.style.ThemePopupDlg);
            View view = inflater.inflate(R.layout.setting_custdlg, null);
            
            int width = context.getResources().getDimensionPixelSize(R.dimen.popup_dlg_width);
            dialog.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView titleView = (TextView)view.findViewById(R.id.id_setting_custdlg_title);
            titleView.setText(title);
            
            // A button is hidden only when its text was never set.
            if (positiveText != null) {
                Button okButton = (Button)view.findViewById(R.id.id_setting_custdlg_ok);
                okButton.setText(positiveText);
                // A button with text but no listener stays visible and does nothing when clicked.
                // Button clicks never dismiss the dialog, so the listener has to do that.
                if (positiveListener != null) {
                    okButton.setOnClickListener(new PositiveClickListener(this, dialog));
                }
            }
            else {
                View okButton = view.findViewById(R.id.id_setting_custdlg_ok);
                okButton.setVisibility(View.GONE);
            }

            if (negativeText != null) {
                Button cancelButton = (Button)view.findViewById(R.id.id_setting_custdlg_cancel);
                cancelButton.setText(negativeText);
                if (negativeListener != null) {
                    cancelButton.setOnClickListener(new NegativeClickListener(this, dialog));
                }
            }
            else {
                View cancelButton = view.findViewById(R.id.id_setting_custdlg_cancel);
                cancelButton.setVisibility(View.GONE);
            }

            // A null cancel listener is passed through unchanged.
            dialog.setOnCancelListener(cancelListener);
            // With no message set, the message view keeps whatever text the layout gives it.
            if (message != null) {
                TextView messageView = (TextView)view.findViewById(R.id.id_setting_custdlg_message);
                messageView.setText(message);
            }
            return dialog;
        }
    }
}
