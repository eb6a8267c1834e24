package com.pelmenix.simplify;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The Google Play services app's part for the start, at the edge of the served play-services
 * library: the services are installed and current, and the location settings are satisfied.
 */
public class PlayServicesShadows {
    @Implements(className = "com.google.android.gms.common.GooglePlayServicesUtilLight")
    public static class Availability {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(className = "com.google.android.gms.internal.location.zzbk")
    public static class Settings {
        @Implementation
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            return PendingResults.immediatePendingResult(new LocationSettingsResult(Status.RESULT_SUCCESS));
        }
    }
}
