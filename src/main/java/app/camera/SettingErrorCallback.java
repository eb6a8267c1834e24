/*
 * Error callback that turns a failed camera setting change into a FlutterError on the stored
 * result. settingIndex picks the error code and message, and the incoming errorCode and
 * errorMessage are not used.
 */
package app.camera;

import io.flutter.plugins.camera.Messages.FlutterError;

public final class SettingErrorCallback implements ErrorCallback {
    public final int settingIndex;
    public final ResultCallback result;

    public SettingErrorCallback(CameraApi setter,int index) {
        this.settingIndex = index;
        this.result = setter;
    }

    @Override
    public void onError(String errorCode, String errorMessage) {
        switch (settingIndex)
        {
            case 0:
                result.error(new FlutterError("setFlashModeFailed", "Could not set flash mode.", null));
                break;
            case 1:
                result.error(new FlutterError("setExposureModeFailed", "Could not set exposure mode.", null));
                break;
            case 2:
                result.error(new FlutterError("setZoomLevelFailed", "Could not set zoom level.", null));
                break;
            case 3:
                result.error(new FlutterError("setFocusPointFailed", "Could not set focus point.", null));
                break;
            // Any index outside 0 to 3, such as 4 or -1, lands here, so the exposure-point error
            // also covers every unexpected index.
            default:
                result.error(new FlutterError("setExposurePointFailed", "Could not set exposure point.", null));
                break;
        }
    }
}
