/*
 * Lets the user pick one of two roles from cards and opens profileBuyerRegister with a boolean
 * usr_type extra: true from the look-for-data card, false from the sell-data card. onCreate hides
 * the action bar, stores both cards through their setters, then wires the back image button and
 * the two cards. One Intent is created once and shared by both card listeners; each listener
 * overwrites usr_type before starting the activity, so the extra matches the card just tapped. The
 * card getters throw until the setters have run, so the listeners are attached after them.
 */
package com.pelmenix.simplify.simplify_register;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.mellaren.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;


public final class HowCanWeHelpYou extends AppCompatActivity {
    /**
     * Both cards are set in onCreate and read through getters that throw while the field is null.
     */
    public CardView cardViewLookForData;
    public CardView cardViewSellData;
    /**
     * Id-to-view cache used by findCachedViewById; failed lookups are not stored.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    /**
     * Closes only this screen.
     */
    private static final void onBackClick(HowCanWeHelpYou this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.finish();
    }

    /**
     * Shows a short toast, marks the shared intent as the looking-for-data role and starts the
     * activity.
     */
    private static final void onLookForDataClick(HowCanWeHelpYou this$0, Intent i, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(i, "$i");
        Toast.makeText(this$0, "looking for mobile data", Toast.LENGTH_SHORT).show();
        i.putExtra("usr_type", true);
        this$0.startActivity(i);
    }

    private static final void onSellDataClick(HowCanWeHelpYou this$0, Intent i, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(i, "$i");
        // Duration 0 is Toast.LENGTH_SHORT; false marks the shared intent as the selling role.
        Toast.makeText(this$0, "sell mobile data", 0).show();
        i.putExtra("usr_type", false);
        this$0.startActivity(i);
    }

    public final CardView getCardViewSellData() {
        CardView cardView = this.cardViewSellData;
        if (cardView != null)
            return cardView;
        // Throws with the property name when onCreate has not yet stored the card; the following
        // throw is never reached because that call always throws.
        Intrinsics.throwUninitializedPropertyAccessException("cardview_sell_data");
        throw null;
    }

    public final void setCardViewLookForData(CardView cardView) {
        Intrinsics.checkNotNullParameter(cardView, "<set-?>");
        this.cardViewLookForData = cardView;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    public final void setCardViewSellData(CardView cardView) {
        Intrinsics.checkNotNullParameter(cardView, "<set-?>");
        this.cardViewSellData = cardView;
    }

    /**
     * Returns the cached view if present; otherwise looks it up and caches it only when found.
     */
    public View findCachedViewById(int i) {
        final Map<Integer, View> cache = viewCache;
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
        setContentView(R.layout.activity_how_can_we_help_you);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
        // The cast and null check fail fast if the layout lacks this id or holds another view type
        // there.
        View findViewById = findViewById(R.id.cardview_look_for_data);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.cardview_look_for_data)");
        setCardViewLookForData((CardView) findViewById);

        View findViewById2 = findViewById(R.id.cardview_sell_data);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.cardview_sell_data)");
        setCardViewSellData((CardView) findViewById2);

        ((ImageButton) findCachedViewById(R.id.imageButton4)).setOnClickListener((View v) -> onBackClick(this, v));

        // Built once and shared by both card listeners; since each click sets usr_type again
        // before startActivity, an earlier click cannot leave its value behind.
        final Intent i = new Intent(this, profileBuyerRegister.class);

        getCardViewLookForData().setOnClickListener((View v) -> onLookForDataClick(this, i, v));
        getCardViewSellData().setOnClickListener((View v) -> onSellDataClick(this, i , v));
    }

    public final CardView getCardViewLookForData() {
        CardView cardView = this.cardViewLookForData;
        if (cardView != null)
            return cardView;
        // Same pattern as the sell-data getter: the exception names the property and the throw
        // after it is never reached.
        Intrinsics.throwUninitializedPropertyAccessException("cardview_look_for_data");
        throw null;
    }
}
