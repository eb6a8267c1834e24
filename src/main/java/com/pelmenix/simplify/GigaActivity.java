/*
 * Runs the screen for buying GIGA credit. It shows the stored balance, then takes either one of
 * three preset amounts (10, 20 or 50) or a typed whole amount of at least 10. A valid amount opens
 * a confirm popup priced in the user's currency, or in USD. On confirm, unless the session is
 * security-locked, StripeCheckoutTask runs off the main thread: it asks CloudApi for a session id,
 * retrieves the Stripe checkout URL, and calls back so the fragment can open the URL or show the
 * failure screen. The toggles and amount box are read again at confirm time, so the buy click and
 * the confirm click must apply the same selection rules.
 */
package com.pelmenix.simplify;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.pelmenix.cloud.CloudApi;
import com.pelmenix.cloud.CloudCache;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.profile.ApiResponse;
import com.pelmenix.cloud.profile.UserAccount;
import com.pelmenix.cloud.util.CurrencyUtil;
import com.mellaren.R;
import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.stripe.model.checkout.Session;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Objects;

import me.rishabhkhanna.customtogglebutton.CustomToggleButton;

public class GigaActivity extends Fragment {

    private TextView balanceTextView;
    private EditText amountEditText;
    private MaterialButton buyButton;
    private ImageView whatIsGigaView;
    private LinearLayout fullLayout;
    private CustomToggleButton option1GigaToggle, option2GigaToggle, option3GigaToggle;

    /**
     * Shows a full-screen error-titled popup with statusMsg. With activity "OK", both buttons go
     * to MainActivity2 with CLEAR_TOP. With any other value, both buttons dismiss, and the OK
     * button also opens the payment-method screen, but only when statusMsg is exactly the
     * nopayment_information string. The buy handler calls this with "Error", so the buttons simply
     * close the popup.
     */
    private void showStatusPopup(String statusMsg, Context gigaContext, String activity) {
        // A one-element array lets the anonymous listeners below reach the popup, because locals
        // they capture must be effectively final.
        final PopupWindow[] popupWindow = new PopupWindow[1];
        // Inflate the custom layout/view
        final LayoutInflater inflater = (LayoutInflater) gigaContext.getSystemService(gigaContext.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the popup's size comes from the MATCH_PARENT arguments
        // given to the PopupWindow rather than from the layout root.
        final View customView = inflater.inflate(R.layout.pop_up_view_giga_status, null);
        final MaterialCardView popUpCard = customView.findViewById(R.id.MaterialCardView);

        //Get the status text and ok button
        TextView statusText = (TextView) customView.findViewById(R.id.dialog_message);
        Button okButton = (Button) customView.findViewById(R.id.btn_ok);
        TextView skip = (TextView) customView.findViewById(R.id.skip);
        ImageButton exit_btn = (ImageButton) customView.findViewById(R.id.btn_close_disconnect_popup);
        TextView textViewTitle = (TextView) customView.findViewById(R.id.dialog_title);
        okButton.setText(customView.getContext().getString(R.string.btn_ok));
        statusText.setText(statusMsg);
        textViewTitle.setText(customView.getContext().getString(R.string.error_title));

        // skip btn purpose
        skip.setVisibility(View.GONE);

        // Create the PopupWindow instance
        popupWindow[0] = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Set the elevation and enter/exit transitions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setElevation exists only from API 21, and the enter/exit transitions only from API
            // 23, hence the two version guards.
            popupWindow[0].setElevation(5);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow[0].setEnterTransition(new Fade(Fade.IN));
            popupWindow[0].setExitTransition(new Fade(Fade.OUT));
        }
        // Display the popup
        popupWindow[0].showAtLocation(customView, Gravity.CENTER, 0, 0);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // activity must be non-null here. The string comparison is the only thing that
                // picks between leaving the screen and just closing the popup.
                if (activity.equals("OK")) {
                    intent = new Intent(gigaContext, MainActivity2.class);
                } else {
                    popupWindow[0].dismiss();
                    // The choice is made by comparing the message text with a resource string. For
                    // example, error_over_limit_usage returns right after dismissing, while
                    // nopayment_information falls through to the payment-method intent.
                    if (!statusMsg.equals(getString(R.string.nopayment_information))) {
                        return;
                    } else {
                        //intent to open payment activity
                        intent = new Intent(gigaContext, ActivityAccountPaymentMethod.class);
                    }
                }
                // CLEAR_TOP finishes any activities above an existing instance of the target in
                // the task, rather than stacking a second copy on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                //clearing the backstack
                startActivity(intent);
            }
        });
        exit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button mirrors the OK button for "OK", but never opens the
                // payment-method screen.
                if (activity.equals("OK")) {
                    Intent resultIntent = new Intent(gigaContext, MainActivity2.class);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    //clearing the backstack
                    startActivity(resultIntent);
                } else {
                    popupWindow[0].dismiss();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager inserts the returned view into the
        // container itself.
        return inflater.inflate(R.layout.activity_giga, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context gigaContext = view.getContext();
        buyButton = view.findViewById(R.id.btn_buyGIGA);
        option1GigaToggle = view.findViewById(R.id.btn_1GIGA);
        option2GigaToggle = view.findViewById(R.id.btn_2GIGA);
        option3GigaToggle = view.findViewById(R.id.btn_3GIGA);
        whatIsGigaView = view.findViewById(R.id.what_is_giga);
        amountEditText = view.findViewById(R.id.et_buy_amt);
        balanceTextView = view.findViewById(R.id.giga_balance);
        fullLayout = view.findViewById(R.id.giga_full_layout);

        // Display existing balance
        double balanceFl_GIGA = view.getContext().getSharedPreferences("GIGA", Context.MODE_PRIVATE).getFloat("GIGAamount", 0.000f);

        DecimalFormat df = new DecimalFormat("0.000");

        // The exact zero test is reliable because the default is exactly 0. Zero prints through
        // String.valueOf as "0.0", while any other value gets three decimals, e.g. 1.5 becomes
        // "1.500".
        if (balanceFl_GIGA == 0) {
            balanceTextView.setText(String.valueOf(balanceFl_GIGA));
        } else {
            balanceTextView.setText(df.format(balanceFl_GIGA));
        }

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // intentValid is a 0/1 flag; amount stays "" unless exactly one input source
                // applies.
                int intentValid = 0;
                String amount = "";
                // A preset counts only while the amount box is empty, and typed text counts only
                // while no preset is checked. For example, toggle 2 checked with an empty box
                // gives "20". A checked toggle together with typed text leaves amount at "".
                if (option1GigaToggle.isChecked() || option2GigaToggle.isChecked() || option3GigaToggle.isChecked()) {
                    if (amountEditText.getText().toString().isEmpty()) {
                        intentValid = 1;
                        if (option1GigaToggle.isChecked()) {
                            amount = "10";
                        } else if (option2GigaToggle.isChecked()) {
                            amount = "20";
                        } else if (option3GigaToggle.isChecked()) {
                            amount = "50";
                        }
                    }
                } else if (!amountEditText.getText().toString().isEmpty() && !option1GigaToggle.isChecked() && !option2GigaToggle.isChecked() && !option3GigaToggle.isChecked()) {
                    intentValid = 1;
                    amount = amountEditText.getText().toString();
                }
                System.out.println("amount " + amount);

                try {
                    // The typed amount must parse as an int of at least 10. "5" fails the minimum,
                    // while "", "12.5" and values beyond the int range throw NumberFormatException
                    // and also clear the flag. The presets always pass.
                    if (Integer.parseInt(amount) < 10) {
                        intentValid = 0;
                    }
                } catch (NumberFormatException e) {
                    // not a whole number of GIGA
                    intentValid = 0;
                }

                if (intentValid != 0) {
                    //Update receiver list
                    CloudCache cloudCache = CloudCache.getInstance(gigaContext);
                    // Copies the session account's receiver list into CloudCache before the
                    // confirm popup opens.
                    cloudCache.updateReceiverList(CloudSession.getInstance(gigaContext).getUserAccount().getReceiverList());
                    //To show the confirm popup
                    final PopupWindow[] popupWindowGigaConfirm = new PopupWindow[1];
                    // Inflate the custom layout/view
                    final LayoutInflater inflaterGigaConfirm = (LayoutInflater) gigaContext.getSystemService(gigaContext.LAYOUT_INFLATER_SERVICE);
                    final View popUpView = inflaterGigaConfirm.inflate(R.layout.pop_up_giga_confirm_dialog, null);

                    //btn for recipient confirmation and closing dialog
                    Button buyGIGAconfirm_btn = popUpView.findViewById(R.id.btn_popup_giga_ok);
                    ImageButton exit_btn = popUpView.findViewById(R.id.btn_close_popup_giga);

                    //To go to the payment method page
                    LinearLayout goToProfile = popUpView.findViewById(R.id.connectedmiddlelayout);
                    TextView paypalemail = popUpView.findViewById(R.id.tv_paypal_email);

                    //To set the payment method image
                    ImageView paymentImage = popUpView.findViewById(R.id.PaymentVendor);

                    //To display the details of the transaction
                    TextView amount_simplifyCredit_tv = popUpView.findViewById(R.id.popup_giga_amount);
                    TextView amount_currency_tv = popUpView.findViewById(R.id.popup_giga_charging_amount);

                    //Inflate the warning sentence
                    TextView warningSentence_tv = popUpView.findViewById(R.id.giga_warning_sentence);

                    //Inflate the cardView
                    MaterialCardView cardView = popUpView.findViewById(R.id.giga_cardview);

                    //animation view
                    LottieAnimationView animationView = popUpView.findViewById(R.id.animation_view);

                    //To check for the available balance
                    SharedPreferences currency_sp_getCode = popUpView.getContext().getSharedPreferences("currency", Context.MODE_PRIVATE);
                    SharedPreferences price_sp_getCode = popUpView.getContext().getSharedPreferences("Price", Context.MODE_PRIVATE);
                    String currencyCode = currency_sp_getCode.getString("cc", "USD");
                    String strPrice = "1";
                    int currencyPrice;

                    // Currencies of type 2 are charged in USD, others in their own currency
                    int validCurrency = currencyCode != null ? CurrencyUtil.getCurrencyType(currencyCode) : 0;

                    // Type 2 currencies are shown and charged in USD. GHS (either case) uses the
                    // "USDGHS" rate, defaulting to "2"; the others use the "USD" rate, defaulting
                    // to "1". Rates must be stored as whole-number strings, since Integer.parseInt
                    // rejects anything else.
                    if (validCurrency == 2) {
                        if (currencyCode.equals("GHS") || currencyCode.equals("ghs")) {
                            currencyPrice = Integer.parseInt(price_sp_getCode.getString("USDGHS", "2"));
                        } else {
                            currencyPrice = Integer.parseInt(price_sp_getCode.getString("USD", strPrice));
                        }
                        currencyCode = "USD";
                    } else {
                        // The rate is looked up under the currency code itself, defaulting to "1"
                        // when none is stored.
                        currencyPrice = Integer.parseInt(price_sp_getCode.getString(currencyCode, strPrice));
                    }

                    //Calculate the currency value that is to be displayed
                    int currencyValue = Integer.parseInt(amount) * currencyPrice;
                    String currencyValueString = currencyCode + " " + currencyValue;

                    amount_currency_tv.setText(currencyValueString);
                    amount_simplifyCredit_tv.setText(amount);

                    // A full-screen popup; its exit button only dismisses it.
                    popupWindowGigaConfirm[0] = new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                    // set an elevation value for popup window
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        popupWindowGigaConfirm[0].setElevation(5.0f);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        popupWindowGigaConfirm[0].setEnterTransition(new Fade(Fade.IN));
                        popupWindowGigaConfirm[0].setExitTransition(new Fade(Fade.OUT));
                    }

                    // Finally, show the popup window at the center location of root relative layout
                    popupWindowGigaConfirm[0].showAtLocation(popUpView, Gravity.CENTER, 0, 0);

                    // Dismiss the popup window
                    exit_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupWindowGigaConfirm[0].dismiss();
                        }
                    });

                    //go to payment methods
                    paypalemail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(gigaContext, ActivityAccountPaymentMethod.class);
                            startActivity(i);
                        }
                    });

                    // The card is hidden before branching, so both outcomes remove it from the
                    // popup.
                    buyGIGAconfirm_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //Check if the user has access is allowed to buy giga
                            boolean isSecurityLock = CloudSession.getInstance(popUpView.getContext()).isSecurityLocked();
                            cardView.setVisibility(View.GONE);

                            // check if the location is locked
                            if (isSecurityLock) {
                                //Full screen remove the popup
                                popupWindowGigaConfirm[0].dismiss();

                                // Show the custom dialog
                                final Dialog dialog = new Dialog(popUpView.getContext());
                                // The transparent window background lets the layout's own shape
                                // show. requireNonNull throws if the dialog has no window.
                                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
                                // Back and outside touches are both disabled, so only the dialog's
                                // two buttons, which both just dismiss, can close it.
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setContentView(R.layout.pop_up_error2);

                                //init the dialog widgets
                                ImageButton errorPopupClose = dialog.findViewById(R.id.btn_close_error_popup);
                                TextView errorMessage = dialog.findViewById(R.id.error_message);
                                Button aError_btn = dialog.findViewById(R.id.btn_disconnectnow);

                                //Set error message
                                errorMessage.setText("Location inaccurateze");
                                dialog.show();

                                // Set click listener for the close button
                                errorPopupClose.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });

                                // Set click listener for the "Disconnect Now" button
                                aError_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                            } else {
                                cardView.setVisibility(View.GONE);

                                // Get the amount that the user wishes to buy
                                double amount_usd = 1.0;

                                if (!option1GigaToggle.isChecked() && !option2GigaToggle.isChecked() && !option3GigaToggle.isChecked()) {
                                    if (!amountEditText.getText().toString().isEmpty()) {
                                        // The typed text already parsed as an int of at least 10
                                        // at buy time, so Double.valueOf yields a whole number
                                        // such as 25.0.
                                        amount_usd = Double.valueOf(amountEditText.getText().toString());
                                    }
                                } else if (option1GigaToggle.isChecked() || option2GigaToggle.isChecked() || option3GigaToggle.isChecked()) {
                                    if (amountEditText.getText().toString().isEmpty()) {
                                        if (option1GigaToggle.isChecked()) {
                                            amount_usd = 10.0;
                                        } else if (option2GigaToggle.isChecked()) {
                                            amount_usd = 20.0;
                                        } else if (option3GigaToggle.isChecked()) {
                                            amount_usd = 50.0;
                                        }
                                    }
                                }

                                // Create a new instance of the StripeCheckoutTask class
                                StripeCheckoutTask mAuthTask2 = new StripeCheckoutTask(gigaContext, new StripeCheckoutTask.StripeCheckoutCallback() {
                                    @Override
                                    public void onSuccess(String urlLink) {
                                        // the user may have left the screen meanwhile
                                        if (isAdded()) {
                                            openUrl(urlLink);
                                        }
                                        popupWindowGigaConfirm[0].dismiss();
                                    }

                                    @Override
                                    public void onError(String error) {
                                        popupWindowGigaConfirm[0].dismiss();
                                        // The failure screen is opened with extra "result" set to
                                        // "1", and only while the fragment is still attached.
                                        if (!isAdded()) {
                                            return;
                                        }
                                        Intent intent = new Intent(gigaContext, GIGA_purchase_result.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("result", "1");
                                        startActivity(intent);
                                    }
                                });
                                // Start the task using the execute() method
                                System.out.println("before execute giga");
                                // The amount becomes amt_usd[0] in doInBackground.
                                mAuthTask2.execute(amount_usd);
                            }

                        }
                    });
                } else {
                    //error popup
                    showStatusPopup(gigaContext.getString(R.string.error_over_limit_usage), gigaContext, "Error");
                }
            }
        });

        fullLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                amountEditText.clearFocus();
            }
        });

        amountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    option1GigaToggle.setChecked(false);
                    option2GigaToggle.setChecked(false);
                    option3GigaToggle.setChecked(false);
                }
            }
        });

        option1GigaToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                option1GigaToggle.setChecked(true);
                option2GigaToggle.setChecked(false);
                option3GigaToggle.setChecked(false);
                amountEditText.setText("");

                // Clear focus on the amountEditText
                amountEditText.clearFocus();
            }
        });

        option2GigaToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                option1GigaToggle.setChecked(false);
                option2GigaToggle.setChecked(true);
                option3GigaToggle.setChecked(false);
                amountEditText.setText("");

                // Clear focus on the amountEditText
                amountEditText.clearFocus();
            }
        });

        option3GigaToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                option1GigaToggle.setChecked(false);
                option2GigaToggle.setChecked(false);
                option3GigaToggle.setChecked(true);
                amountEditText.setText("");

                // Clear focus on the amountEditText
                amountEditText.clearFocus();
            }
        });

        //What is GIGA??
        whatIsGigaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //To show the detail description of giga popup
                final PopupWindow[] popupWindowGigaEx = new PopupWindow[1];

                // Inflate the custom layout/view
                final LayoutInflater inflaterGigaEx = (LayoutInflater) gigaContext.getSystemService(gigaContext.LAYOUT_INFLATER_SERVICE);
                final View popUpView = inflaterGigaEx.inflate(R.layout.pop_up_giga_explanation, null);

                // Initialize a new instance of popup window
                popupWindowGigaEx[0] = new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // set an elevation value for popup window
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    popupWindowGigaEx[0].setElevation(5.0f);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    popupWindowGigaEx[0].setEnterTransition(new Fade(Fade.IN));
                    popupWindowGigaEx[0].setExitTransition(new Fade(Fade.OUT));
                }

                // Finally, show the popup window at the center location of root relative layout
                popupWindowGigaEx[0].showAtLocation(popUpView, Gravity.CENTER, 0, 0);
                popupWindowGigaEx[0].setFocusable(true);
                popupWindowGigaEx[0].update();

                Button done = popUpView.findViewById(R.id.done_btn);
                ImageButton doneX = popUpView.findViewById(R.id.btn_close_disconnect_popup);

                // Dismiss the popup window
                done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindowGigaEx[0].dismiss();
                    }
                });

                doneX.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindowGigaEx[0].dismiss();
                    }
                });

            }
        });
    }

    public void openUrl(String url) {
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            url = "http://" + url;
        }

        Intent stripeintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(stripeintent);
    }

    /**
     * A static nested task, so it holds no implicit reference to the fragment. Input is one Double
     * amount; the output is the checkout URL, or the marker "nOK" on any handled failure. Results
     * go to the callback from onPostExecute.
     */
    public static class StripeCheckoutTask extends AsyncTask<Double, Void, String> {
        // The callback interface for handling results and errors
        private StripeCheckoutCallback callback;
        /**
         * The context is used on the worker thread for preferences, CloudApi and the session.
         */
        Context context;

        // The Stripe checkout task needs a context and a callback to handle the results and errors
        public StripeCheckoutTask(Context context, StripeCheckoutCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        // The interface for the callback methods
        public interface StripeCheckoutCallback {
            void onSuccess(String result);
            void onError(String error);
        }

        // The preExecute method
        @Override
        protected void onPreExecute() {
        }

        // The doInBackground method
        @Override
        protected String doInBackground(Double... amt_usd) {
            // Runs on a background thread. The rate parsing below sits outside the try, so only
            // IOException and StripeException are turned into "nOK".
            System.out.print("test1");
            // The CloudApi object is used to call the server API
            CloudApi cloudApi = new CloudApi(context);

            // The user account object is used to get the user credentials
            UserAccount userAccount = CloudSession.getInstance(context).getUserAccount();

            // The currency shared preference is used to get the currency and its price
            SharedPreferences currency_sp_getCode = context.getSharedPreferences("currency", Context.MODE_PRIVATE);
            SharedPreferences price_sp_getCode = context.getSharedPreferences("Price", Context.MODE_PRIVATE);
            String currencyCode = currency_sp_getCode.getString("cc", "USD");
            String strPrice = "1";
            int currencyPrice;

            // Currencies of type 2 are charged in USD, others in their own currency
            int validCurrency = currencyCode != null ? CurrencyUtil.getCurrencyType(currencyCode) : 0;

            if (validCurrency == 2) {
                if (currencyCode.equals("GHS") || currencyCode.equals("ghs")) {
                    currencyPrice = Integer.parseInt(price_sp_getCode.getString("USDGHS", "2"));
                } else {
                    currencyPrice = Integer.parseInt(price_sp_getCode.getString("USD", strPrice));
                }
                currencyCode = "USD";
            } else {
                currencyPrice = Integer.parseInt(price_sp_getCode.getString(currencyCode, strPrice));
            }

            try {
                // The Stripe secret key is used to authorize the Stripe API calls
                Stripe.apiKey = "STRIPE_SECRET_KEY_PLACEHOLDER";
                // A "stripe_api_base" value in the "settings" preferences overrides the base URL;
                // otherwise the string resource is used.
                Stripe.overrideApiBase(context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("stripe_api_base", context.getString(R.string.stripe_api_base)));

                // The getStripeSession method of the CloudApi object is called to get the Stripe session ID
                ApiResponse apiResponse = cloudApi.getStripeSession(userAccount.getUsername(), userAccount.getPassword(), amt_usd[0].intValue(), currencyPrice, currencyCode);

                // If the API response is successful, the Stripe session ID is retrieved and returned
                if (apiResponse.isSuccess()) {
                    amt_usd[0].doubleValue();
                    // Session.retrieve is a network call with the id from the server; the
                    // session's URL becomes the task result.
                    final Session session = Session.retrieve(apiResponse.getSessionId());
                    System.out.println(session.getUrl());
                    return session.getUrl();
                } else {
                    // Any result other than the exact string "nOK" is treated as the checkout URL
                    // by onPostExecute.
                    return "nOK"; // Return nOK to check for a not successful request
                }
            } catch (IOException | StripeException e) {
                // If there is an error, the callback onError method is called to handle it
                e.printStackTrace();
                return "nOK";
            }
        }

        // The postExecute method
        @Override
        protected void onPostExecute(String result) {
            // "nOK" marks a failed request, anything else is the checkout URL
            if (result.equals("nOK")) {
                // The error callback receives the marker string itself; the fragment's handler
                // ignores the argument.
                callback.onError(result);
            } else {
                callback.onSuccess(result);
            }
        }
    }
}
