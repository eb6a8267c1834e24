package eb;

/** SIP request methods the VoIP call test sends. */
public enum SipMethod {
    INVITE,
    BYE
}
