/*
 * Error callback that sends a camera error to one of two channels, chosen by caseID. With 1 it
 * goes out as an error event; with 0 or any other value it answers the controller's pending result
 * with code "cameraAccess". Only errorMessage is passed on.
 */
package app.camera;

public final class CameraErrorCallback implements ErrorCallback {
  public final int caseID;
  public final CameraController camera;

  public CameraErrorCallback(CameraController camera,int caseID) {
    this.caseID = caseID;
    this.camera = camera;
  }

  @Override
  public void onError(String errorCode, String errorMessage) {
    switch (caseID) {
        case 0:
            camera.messenger.sendError(camera.flutterResult, "cameraAccess", errorMessage);
            break;
        case 1:
            camera.messenger.sendErrorEvent(errorMessage);
            break;
        default:
            camera.messenger.sendError(camera.flutterResult, "cameraAccess", errorMessage);
            break;
    }
  }
}
