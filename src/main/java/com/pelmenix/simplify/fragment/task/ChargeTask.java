package com.pelmenix.simplify.fragment.task;

import android.content.Context;
import android.os.AsyncTask;

import com.mellaren.R;
import com.pelmenix.cloud.CloudApi;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.profile.ApiResponse;
import com.pelmenix.cloud.profile.ContactEntry;
import com.pelmenix.cloud.profile.UserAccount;

import java.io.IOException;

/**
 * Sends a GIGA charge kept in the local contacts (its number and amount) to the backend for the
 * signed-in account.
 */
public class ChargeTask extends AsyncTask<ContactEntry, Void, String> {

    public interface Callback {
        void onDone();

        void onError(String reason);
    }

    private final Context context;
    private final Callback callback;

    public ChargeTask(Context context, Callback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected String doInBackground(ContactEntry... entries) {
        UserAccount user = CloudSession.getInstance(context).getCurrentUser();
        try {
            ApiResponse response = new CloudApi(context).post("giga/charge", "id", user.accountKey(), "key", user.phoneKey(),
                    "number", entries[0].number(), "amount", entries[0].value());
            return response.isSuccess() ? "OK" : context.getString(R.string.backend_error);
        } catch (IOException e) {
            return context.getString(R.string.network_error);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if ("OK".equals(result)) {
            callback.onDone();
        } else {
            callback.onError(result);
        }
    }
}
