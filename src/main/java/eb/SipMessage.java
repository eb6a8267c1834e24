package eb;

import app.ui.EventSubscription;

/**
 * A SIP message over the SipMessage base (app.ui.EventSubscription kind 1): a request when method
 * is set, else a response whose status is the one of statusCode (null when unknown).
 */
public final class SipMessage extends EventSubscription {
    public final SipMethod method;
    public final Object status;

    public SipMessage(SipMethod method, int statusCode) {
        this.method = method;
        this.status = SipStatus.getByCode(statusCode);
    }

    @Override
    public String buildStartLine() {
        return method != null ? method + " SIP/2.0"
                : "SIP/2.0 " + ((SipStatus) status).code + " " + ((SipStatus) status).reason;
    }

    @Override
    public void onReceived() {
    }
}
