/*
 * Finishes wallet setup for the Visa choice on a layout that holds Paypal, Visa and Alipay cards.
 * onCreate stores each card through its setter and right after sets its visibility: Visa is made
 * VISIBLE, while Paypal and Alipay get 8, which is View.GONE, so they leave no gap. The back image
 * button finishes this screen, and the next button starts HowCanWeHelpYou with a new Intent. The
 * getters throw while their field is still null, so they work only after onCreate has run the
 * matching setter.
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
import androidx.cardview.widget.CardView;

import com.mellaren.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;


public final class SettingUpWalletFinisherVisa extends AppCompatActivity {
    /**
     * Assigned in onCreate; the getters throw while a field is null.
     */
    public Button buttonNext;
    public CardView cardViewAlipay;
    public CardView cardViewPaypal;
    public CardView cardViewVisa;
    /**
     * Id-to-view cache for findCachedViewById; failed lookups are not stored.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    /**
     * Finishes only this screen and starts nothing.
     */
    private static final void onBackClick(SettingUpWalletFinisherVisa this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.finish();
    }

    public final CardView getCardViewAlipay() {
        CardView cardView = this.cardViewAlipay;
        if (cardView != null)
            return cardView;
        Intrinsics.throwUninitializedPropertyAccessException("cardviewalipay");
        throw null;
    }

    public final CardView getCardViewPaypal() {
        CardView cardView = this.cardViewPaypal;
        if (cardView != null)
            return cardView;
        Intrinsics.throwUninitializedPropertyAccessException("cardviewpaypal");
        throw null;
    }

    public final CardView getCardViewVisa() {
        CardView cardView = this.cardViewVisa;
        if (cardView != null)
            return cardView;
        // Throws with the property name if the Visa card was not stored; the throw after it is
        // never reached.
        Intrinsics.throwUninitializedPropertyAccessException("cardviewvisa");
        throw null;
    }

    /**
     * Rejects null with an exception naming the parameter.
     */
    public final void setButtonNext(Button button) {
        Intrinsics.checkNotNullParameter(button, "<set-?>");
        this.buttonNext = button;
    }

    public final void setCardViewAlipay(CardView cardView) {
        Intrinsics.checkNotNullParameter(cardView, "<set-?>");
        this.cardViewAlipay = cardView;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    public final void setCardViewPaypal(CardView cardView) {
        Intrinsics.checkNotNullParameter(cardView, "<set-?>");
        this.cardViewPaypal = cardView;
    }
    public final void setCardViewVisa(CardView cardView) {
        Intrinsics.checkNotNullParameter(cardView, "<set-?>");
        this.cardViewVisa = cardView;
    }

    /**
     * A hit is returned at once; a miss calls findViewById and caches only a non-null result.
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
        // Same layout as the Paypal and Alipay finishers; they differ only in which card stays
        // visible.
        setContentView(R.layout.activity_setting_up_wallet_finisher);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
        View findViewById = findViewById(R.id.settingup_wallet_finisher_cardview_paypal);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.settin\u2026finisher_cardview_paypal)");
        setCardViewPaypal((CardView) findViewById);

        // 8 is View.GONE: the Paypal card is hidden and takes no space.
        getCardViewPaypal().setVisibility(8);

        View findViewById2 = findViewById(R.id.settingup_wallet_finisher_cardview_visa);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.settin\u2026t_finisher_cardview_visa)");
        setCardViewVisa((CardView) findViewById2);

        // Made visible explicitly, so the Visa card shows whatever visibility the layout file
        // gives it.
        getCardViewVisa().setVisibility(View.VISIBLE);

        View findViewById3 = findViewById(R.id.settingup_wallet_finisher_cardview_alipay);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.settin\u2026finisher_cardview_alipay)");
        setCardViewAlipay((CardView) findViewById3);

        // Alipay is hidden as well, leaving Visa as the only card shown.
        getCardViewAlipay().setVisibility(8);
        ((ImageButton) findCachedViewById(R.id.imageButton4)).setOnClickListener((View v) -> onBackClick(this, v));
        View findViewById4 = findViewById(R.id.btn_next);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(R.id.btn_next)");
        setButtonNext((Button) findViewById4);
        // Each tap builds a fresh Intent from the base context with no extras.
        getButtonNext().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intrinsics.checkNotNullParameter(v, "v");
                Intent intent = new Intent(SettingUpWalletFinisherVisa.this.getBaseContext(), HowCanWeHelpYou.class);
                SettingUpWalletFinisherVisa.this.startActivity(intent);
            }
        });
    }

    public final Button getButtonNext() {
        Button button = this.buttonNext;
        if (button != null)
            return button;
        // Message names btn_next; reached only if onCreate has not stored the button.
        Intrinsics.throwUninitializedPropertyAccessException("btn_next");
        throw null;
    }
}
