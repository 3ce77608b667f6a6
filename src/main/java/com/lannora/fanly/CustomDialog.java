package com.lannora.fanly;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog built from a layout: its first text shows the title, its second the message, its first
 * button the positive button.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String positiveText;
        private DialogInterface.OnClickListener positiveListener;

        // Keeps the texts only: callers build it off the UI thread and create the dialog on it.
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Dialog create(int layoutId) {
            final CustomDialog dialog = new CustomDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View layout = LayoutInflater.from(context).inflate(layoutId, null);
            List<TextView> texts = new ArrayList<TextView>();
            Button button = collect(layout, texts);
            if (texts.size() > 0)
                texts.get(0).setText(title);
            if (texts.size() > 1)
                texts.get(1).setText(message);
            if (button != null) {
                button.setVisibility(positiveText == null ? View.GONE : View.VISIBLE);
                button.setText(positiveText);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (positiveListener != null)
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        else
                            dialog.dismiss();
                    }
                });
            }
            dialog.setContentView(layout);
            return dialog;
        }

        // Gathers the texts (buttons left out) in layout order and gives the first button.
        private static Button collect(View view, List<TextView> texts) {
            if (view instanceof Button)
                return (Button) view;
            if (view instanceof TextView)
                texts.add((TextView) view);
            Button first = null;
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    Button b = collect(((ViewGroup) view).getChildAt(i), texts);
                    if (first == null)
                        first = b;
                }
            return first;
        }
    }
}
