// Stand-in for login-buttons (com.shaishavgandhi:login-buttons), a view library the registry does
// not serve: a plain button that carries the label its layout gives.
package com.shaishavgandhi.loginbuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FacebookButton extends Button {
    public FacebookButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
