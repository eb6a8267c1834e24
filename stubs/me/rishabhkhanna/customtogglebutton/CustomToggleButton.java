// Stand-in for CustomToggle (me.rishabhkhanna:CustomToggle), a view library the registry does
// not serve: a toggle button, styled by its layout.
package me.rishabhkhanna.customtogglebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class CustomToggleButton extends ToggleButton {
    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
