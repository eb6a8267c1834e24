package webview;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Holds the binary messenger used for calls to Dart.
 */
public final class WebViewFlutterApi {
	public WebViewFlutterApi(BinaryMessenger binaryMessenger) {
		messenger = binaryMessenger;
	}

	public final BinaryMessenger messenger;

	/**
	 * Created once when the class loads and shared by every instance.
	 */
	public static final rd.i_2 pigeonCodec = x5.i_2.r(CodecProvider.INSTANCE);
}
