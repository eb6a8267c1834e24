/*
 * Offers three payment-method buttons, each opening its own follow-up screen: the Paypal, Visa or
 * Alipay finisher activity. onCreate hides the action bar, looks up the three buttons and stores
 * them through setters, wires the back image button, then attaches a listener to each button. The
 * getters throw while their field is still null, so every getter call here must come after the
 * matching setter. The back button goes through onBackPressed instead of calling finish directly.
 */
package com.pelmenix.simplify.simplify_register;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mellaren.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;


public final class SettingUpWallet extends AppCompatActivity {
    /**
     * The three buttons are assigned in onCreate; access goes through getters that throw while the
     * field is null.
     */
    public Button buttonAlipay;
    public Button buttonPaypal;
    public Button buttonVisa;
    /**
     * Id-to-view cache for findCachedViewById; lookups that return null are not stored.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    /**
     * Hands the tap to the activity's own back handling rather than finishing directly.
     */
    private static final void onBackClick(SettingUpWallet this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.onBackPressed();
    }

    public final Button getButtonPaypal() {
        Button button = this.buttonPaypal;
        if (button != null)
            return button;
        // Throws naming the property when onCreate has not stored the button; the throw after it
        // is never reached.
        Intrinsics.throwUninitializedPropertyAccessException("buttonpaypal");
        throw null;
    }

    public final Button getButtonVisa() {
        Button button = this.buttonVisa;
        if (button != null)
            return button;
        // Same guard for the Visa button: reached only before setButtonVisa has run.
        Intrinsics.throwUninitializedPropertyAccessException("buttonvisa");
        throw null;
    }

    public final void setButtonAlipay(Button button) {
        Intrinsics.checkNotNullParameter(button, "<set-?>");
        this.buttonAlipay = button;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    public final void setButtonPaypal(Button button) {
        Intrinsics.checkNotNullParameter(button, "<set-?>");
        this.buttonPaypal = button;
    }

    public final void setButtonVisa(Button button) {
        Intrinsics.checkNotNullParameter(button, "<set-?>");
        this.buttonVisa = button;
    }

    /**
     * A hit is returned at once; a miss calls findViewById and caches the view only when it is not
     * null.
     */
    public View findCachedViewById(int i) {
        final Map<Integer, View> cache = this.viewCache;
        View view = cache.get(i);
        if (view == null) {
            view = findViewById(i);
            if (view == null) {
                return null;
            }
            cache.put(i, view);
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_up_wallet);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
        // Each lookup is cast and null-checked so a missing or mistyped id in the layout fails
        // here rather than in a listener.
        View findViewById = findViewById(R.id.btn_paypal);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.btn_paypal)");
        setButtonPaypal((Button) findViewById);

        View findViewById2 = findViewById(R.id.btn_visa);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.btn_visa)");
        setButtonVisa((Button) findViewById2);

        View findViewById3 = findViewById(R.id.btn_alipay);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.btn_alipay)");
        setButtonAlipay((Button) findViewById3);

        ((ImageButton) findCachedViewById(R.id.imageButton4)).setOnClickListener( (v) -> onBackClick(this, v));
        // Each listener builds a fresh explicit Intent from the base context, so the three buttons
        // share no intent state and add no extras.
        getButtonPaypal().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intrinsics.checkNotNullParameter(v, "v");
                Intent intent = new Intent(SettingUpWallet.this.getBaseContext(), SettingUpWalletFinisherPaypal.class);
                SettingUpWallet.this.startActivity(intent);
            }
        });
        getButtonVisa().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intrinsics.checkNotNullParameter(v, "v");
                Intent intent = new Intent(SettingUpWallet.this.getBaseContext(), SettingUpWalletFinisherVisa.class);
                SettingUpWallet.this.startActivity(intent);
            }
        });
        // The Alipay button is read through its getter, which is declared after onCreate but only
        // needs setButtonAlipay to have run above.
        getButtonAlipay().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intrinsics.checkNotNullParameter(v, "v");
                Intent intent = new Intent(SettingUpWallet.this.getBaseContext(), SettingUpWalletFinisherAlipay.class);
                SettingUpWallet.this.startActivity(intent);
            }
        });
    }

    public final Button getButtonAlipay() {
        Button button = this.buttonAlipay;
        if (button != null)
            return button;
        // Message names the property buttonalipay; reached only if the setter was skipped.
        Intrinsics.throwUninitializedPropertyAccessException("buttonalipay");
        throw null;
    }
}
