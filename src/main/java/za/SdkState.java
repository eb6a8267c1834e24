package za;

/** Whether SdkBootstrap has started the SDK's background work in this process. */
public enum SdkState {
    NOT_STARTED, STARTED
}
