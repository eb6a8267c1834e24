/*
 * Reports one scroll change of a FlutterWebView to Dart when run. It widens the four int
 * coordinates to long and reads the registrar from the view's api. If that registrar ignores calls
 * to Dart, the reply callback gets a failure at once. Otherwise the view and coordinates go over
 * the onScrollChanged channel, and the reply is handed to the same callback.
 */
package webview;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import pigeon.PigeonRegistrar;

/**
 * Reports a scroll change of a web view to the Dart side.
 */
public final class ScrollChangedRunnable implements Runnable {
  public final FlutterWebView webView;
  public final int scrollX;
  public final int scrollY;
  public final int oldScrollX;
  public final int oldScrollY;

  public ScrollChangedRunnable(
      FlutterWebView webView,
      int scrollX,
      int scrollY,
      int oldScrollX,
      int oldScrollY) {
    this.webView = webView;
    this.scrollX = scrollX;
    this.scrollY = scrollY;
    this.oldScrollX = oldScrollX;
    this.oldScrollY = oldScrollY;
  }

  @Override
  public void run() {
    FlutterWebView view = this.webView;
    // Coordinates are widened to long before being packed into the channel message.
    long x = (long) scrollX;
    long y = (long) scrollY;
    long oldX = (long) oldScrollX;
    long oldY = (long) oldScrollY;
    DartReplyCallback callback = new DartReplyCallback(11);
    WebViewApi api = view.api;
    PigeonRegistrar registrar = (WebViewRegistrar) api.pigeonRegistrar;
    if (registrar.ignoreCallsToDart) {
      // Calls to Dart are disabled, so the callback receives a failure right away.
      rd.g_2 failure = com.mapbox.maps.mapbox_maps.p_2.k("ignore-calls-error", "Calls to Dart are being ignored.", "");
      callback.invoke(new rd.h_2(failure));
    } else {
      // The messenger and codec both come from the registrar, so the message is encoded with the
      // registrar's codec.
      BinaryMessenger messenger = (BinaryMessenger) registrar.binaryMessenger;
      MessageCodec codec = registrar.getCodec();
      // The channel name is passed again to the reply handler, along with the callback.
      new BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.onScrollChanged", codec, null)
          .send(vd.i_2.c0(view, x, y, oldX, oldY),
          new ChannelReplyHandler(callback, "dev.flutter.pigeon.webview_flutter_android.WebView.onScrollChanged", 23));
    }
  }
}
