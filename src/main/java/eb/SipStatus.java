package eb;

/** SIP response statuses the VoIP call test waits for. */
public enum SipStatus {
    TRYING(100, "Trying"),
    RINGING(180, "Ringing"),
    OK(200, "OK");

    public final int code;
    public final String reason;

    SipStatus(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public static SipStatus getByCode(int code) {
        for (SipStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return null;
    }
}
