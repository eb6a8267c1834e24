package com.bradania.android.sdk.Public;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A speed-test server as the server list sends it; the field names are the JSON keys. Id 0 marks a
 * custom server, which is reached through CustomDownloadURL and CustomUploadURL.
 */
public class Server implements Serializable {
    public Integer Id;
    public String Scheme;
    public String Domain;
    public String DownloadFolderPath;
    public String UploadFolderPath;
    public String Script;
    public String CustomDownloadURL;
    public String CustomUploadURL;
    public String UserIP;
    public String UserISP;
    @SerializedName("Location")
    public ServerLocation Location_2 = new ServerLocation();

    public static class ServerLocation implements Serializable {
        public String City;
        public String Country;
        public String CountryCode;
    }

    public String printInfo() {
        return Location_2 == null ? String.valueOf(Domain)
                : Location_2.City + ", " + Location_2.Country + " (" + Domain + ")";
    }
}
