package com.pelmenix.simplify.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelmenix.cloud.CloudApi;
import com.pelmenix.cloud.CloudRepository;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.profile.ApiResponse;
import com.pelmenix.cloud.profile.Hotspot;
import com.pelmenix.cloud.profile.UserAccount;
import com.pelmenix.cloud.service.HotspotMonitorService;
import com.pelmenix.cloud.util.CurrencyUtil;
import com.pelmenix.cloud.util.HotspotUtils;

import java.io.IOException;
import java.util.TimeZone;

/**
 * Hotspot creation for devices below Android O, where the app turns the hotspot on itself.
 */
public class HotspotTasks {

    /**
     * Creates the hotspot on the backend, keeps it, turns tethering on with its name and password
     * and hands metering to HotspotMonitorService.
     */
    public static class HotspotCreateTask extends AsyncTask<Void, Void, Boolean> {

        public interface HotspotCreateCallback {
            void onSuccess();

            void onFailure();
        }

        private final Context context;
        private final String ssid, macAddress;
        private final int price, currencyCode;
        private final double latitude, longitude;
        private final HotspotCreateCallback callback;

        public HotspotCreateTask(Activity activity, String ssid, int price, int currencyCode, String macAddress,
                                 double latitude, double longitude, HotspotCreateCallback callback) {
            this.context = activity.getApplicationContext();
            this.ssid = ssid;
            this.price = price;
            this.currencyCode = currencyCode;
            this.macAddress = macAddress;
            this.latitude = latitude;
            this.longitude = longitude;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            UserAccount user = CloudSession.getInstance(context).getmUser();
            try {
                ApiResponse response = new CloudApi(context).createHotspot(user.getUsername(), user.getToken(),
                        TimeZone.getDefault().getID(), price, ssid, currencyCode, macAddress, latitude, longitude, "Mobile");
                if (!response.isSuccess()) {
                    return false;
                }
                Hotspot hotspot = response.getHotspot();
                hotspot.setPrice(price);
                hotspot.setCurrency(CurrencyUtil.toName(currencyCode));
                hotspot.setStatus("ACTIVE");
                CloudRepository.getInstance(context).saveHotspot(hotspot, user.getUserId());
                if (!HotspotUtils.startHotspot(context, hotspot)) {
                    return false;
                }
                CloudSession.getInstance(context).setHotspotSessionActive(true);
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean created) {
            if (created) {
                Intent service = new Intent(context, HotspotMonitorService.class);
                service.setAction("com.pelmenix.backend.hsservice.action.startforeground");
                context.startService(service);
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        }
    }
}
