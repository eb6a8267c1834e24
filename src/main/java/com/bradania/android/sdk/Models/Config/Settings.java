package com.bradania.android.sdk.Models.Config;

/** The "settings" object of the config. */
public class Settings {
    private PassiveMeasurement passiveMeasurement;
    private SendingResults sendingResults;
    private General general;
    private LocationHelper locationHelper;
    private Debug debug;

    public PassiveMeasurement getPassiveMeasurement() {
        return passiveMeasurement;
    }

    public SendingResults getSendingResults() {
        return sendingResults;
    }

    public General getGeneral() {
        return general;
    }

    public LocationHelper getLocationHelper() {
        return locationHelper;
    }

    public Debug getDebug() {
        return debug;
    }
}
