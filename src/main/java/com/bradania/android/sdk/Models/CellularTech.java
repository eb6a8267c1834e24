/*
 * Classifies an Android network type code into a cellular generation by asking NetworkUtils in
 * turn. It stores the result as code 0–3, or -1 when no check matches, and offers a text label and
 * equality by that code.
 */
package com.bradania.android.sdk.Models;

import app.debug.NetworkUtils;

public class CellularTech {

    private static final int _2G      = 0;
    private static final int _3G      = 1;
    private static final int _4G      = 2;
    private static final int _5G      = 3;
    private static final int _UNKNOWN = -1;

    private int currentTech;

    // MARK: - Getters
    public int getTech() {
        return currentTech;
    }

    /**
     * Codes outside 0–3, including the -1 unknown code, produce "UNKNOWN".
     */
    public String getTechStr() {
        String str = "UNKNOWN";
        if (currentTech == 0) {
            str = "2G";
        } else if (currentTech == 1) {
            str = "3G";
        } else if (currentTech == 2) {
            str = "4G";
        } else if (currentTech == 3) {
            str = "5G";
        }
        return str;
    }

    // MARK: - Init
    public CellularTech(int networkType) {
        // The checks run in order and the first match wins, so a type that passes more than one
        // check gets the earliest generation.
        if (NetworkUtils.is2G(networkType)){
            currentTech = _2G;
        }else if (NetworkUtils.is3G(networkType)) {
            currentTech = _3G;
        }else if(NetworkUtils.is4G(networkType)) {
            currentTech = _4G;
        }else if (NetworkUtils.is5G(networkType)) {
            currentTech = _5G;
        }else{
            currentTech = _UNKNOWN;
        }
    }

    // MARK: - Equatable
    public boolean isEqual(CellularTech cellularTech) {
        // A null argument gives false. Two instances that are both unknown (-1) compare equal.
        return cellularTech == null ? false : currentTech == cellularTech.getTech();
    }
}
