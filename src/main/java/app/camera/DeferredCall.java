/*
 * Runnable that reports plain success on the stored result callback each time it runs.
 */
package app.camera;

public final class DeferredCall implements Runnable {
  public final int caseID;
  public final ResultCallback result;

  public DeferredCall(CameraApi result,int caseID) {
    this.caseID = caseID;
    this.result = result;
  }

  @Override
  public void run() {
    result.success();
  }
}
