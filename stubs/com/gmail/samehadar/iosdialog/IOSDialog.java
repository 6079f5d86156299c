package com.gmail.samehadar.iosdialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Stand-in for com.gmail.samehadar:iosdialog, which no registry here serves: a plain loading
 * dialog showing a spinner. show, dismiss and cancel are the Dialog's own.
 */
public class IOSDialog extends Dialog {

    IOSDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private boolean cancelable = true, clockwise = true;
        private int gravity;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setSpinnerClockwise(boolean clockwise) {
            this.clockwise = clockwise;
            return this;
        }

        public Builder setMessageContentGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public IOSDialog build() {
            IOSDialog dialog = new IOSDialog(context);
            ProgressBar spinner = new ProgressBar(context);
            // a mirrored spinner turns the other way
            spinner.setScaleX(clockwise ? 1 : -1);
            FrameLayout frame = new FrameLayout(context);
            frame.addView(spinner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
            // The dialog holds only a spinner, since this stub's builder takes no title or message
            // text, unlike the iosdialog library, whose builder can set them.
            dialog.setContentView(frame);
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}
