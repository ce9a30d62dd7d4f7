package com.prinetro.fire233.privacy;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.prinetro.fire233.R;

/**
 * The privacy prompt: the tips text and the exit and enter buttons. It closes only by a button.
 */
public class PrivacyDialog extends Dialog {
    public PrivacyDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_privacy);
        setCancelable(false);
    }
}
