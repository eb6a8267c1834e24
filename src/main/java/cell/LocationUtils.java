package cell;

/**
 * Range checks of CDMA and NR signal readings, in the ranges the Android reference gives for
 * CellSignalStrengthCdma and CellSignalStrengthNr: each returns the value boxed when it lies in
 * range, or null for a value out of range, such as CellInfo.UNAVAILABLE.
 */
public final class LocationUtils {

    private static Integer inRange(int value, int min, int max) {
        return value >= min && value <= max ? value : null;
    }

    /** CDMA or EV-DO RSSI in dBm. */
    public static Integer validateCdmaDbm(int dbm) {
        return inRange(dbm, -120, 0);
    }

    /** CDMA or EV-DO Ec/Io in dB*10. */
    public static Integer validateCdmaEcio(int ecio) {
        return inRange(ecio, -160, 0);
    }

    public static Integer validateEvdoSnr(int snr) {
        return inRange(snr, 0, 8);
    }

    public static Integer validateCdmaLevel(int level) {
        return inRange(level, 0, 4);
    }

    /** SS or CSI RSRP in dBm. */
    public static Integer validateNrRsrp(int rsrp) {
        return inRange(rsrp, -140, -44);
    }

    public static Integer validateNrSsRsrq(int rsrq) {
        return inRange(rsrq, -43, 20);
    }

    public static Integer validateNrSsSinr(int sinr) {
        return inRange(sinr, -23, 40);
    }

    public static Integer validateNrCsiRsrq(int rsrq) {
        return inRange(rsrq, -20, -3);
    }

    public static Integer validateNrCsiSinr(int sinr) {
        return inRange(sinr, -23, 23);
    }

    public static Integer validateNrLevel(int level) {
        return inRange(level, 0, 4);
    }
}
