/*
 * Stateless static helpers. They cover argument checks that throw with descriptive messages, int
 * addition that throws on overflow, and a reduction into 0 to 65535. They also provide a
 * multiply-rotate-multiply hash mix, and registration of six WebChromeClient message channels on a
 * BinaryMessenger, sharing one codec.
 */
package app.events;

import webview.WebChromeClientApi;
import webview.WebChromeClientApiHandler;
import webview.WebChromeClientApiImpl;
import webview.WebViewApiRegistrar;

import proxyapi.ApiRegistrar;

import messaging.BinaryMessenger;
import messaging.MessageCodec;

import channels.BasicMessageChannel;

import codecs.FallbackMessageCodec;

import checks.ObjectUtils;

public abstract class WebViewMessageUtils {
    /**
     * The key is checked first, so when both are null the key message wins. For example, key null
     * and value 5 gives "null key in entry: null=5".
     */
    public static void checkNonNullEntry(Object key, Object value) {
        if (key == null) {
            StringBuilder keyMessage = new StringBuilder("null key in entry: null=");
            keyMessage.append(value);
            throw new NullPointerException(keyMessage.toString());
        }
        if (value == null) {
            StringBuilder valueMessage = new StringBuilder("null value in entry: ");
            valueMessage.append(key);
            valueMessage.append("=null");
            throw new NullPointerException(valueMessage.toString());
        }
    }

    public static void checkNonNegative(int value, String name) {
        // Zero passes; only values below zero throw.
        if (value >= 0) {
            return;
        }
        throw new IllegalArgumentException(name + " cannot be negative but was: " + value);
    }

    public static int checkedAdd2(int first, int second) {
        // Widening to long before adding keeps the true sum. For example, Integer.MAX_VALUE plus 1
        // gives 2147483648, which narrows to -2147483648, so the mismatch throws.
        long sum = (long) first + second;
        int result = (int) sum;
        if (result != sum) {
            throw new ArithmeticException("overflow: checkedAdd(" + first + ", " + second + ")");
        }
        return result;
    }

    public static int unsignedShortValue(int value) {
        // Java's % keeps the dividend's sign, so negative inputs are shifted up. For example, -1
        // gives 65535 and 70000 gives 4464; results always fall in 0 to 65535.
        int remainder = value % 65536;
        return remainder < 0 ? remainder + 65536 : remainder;
    }

    /**
     * Mirrors setUpScrollHandlers for six WebChromeClient channels. A null webChromeClientApi
     * clears every handler instead of installing one.
     */
    public static void setUpWebChromeClientHandlers(BinaryMessenger binaryMessenger, WebChromeClientApi webChromeClientApi) {
        ObjectUtils.checkNotNull(binaryMessenger, "binaryMessenger");
        ApiRegistrar registrar;
        MessageCodec messageCodec;
        // Reading the host requires the concrete WebChromeClientApiImpl; any other implementation
        // fails the cast with ClassCastException.
        if (webChromeClientApi != null && (registrar = (WebViewApiRegistrar) ((WebChromeClientApiImpl) webChromeClientApi).host) != null) {
            messageCodec = registrar.getCodec();
        } else {
            messageCodec = new FallbackMessageCodec(1);
        }
        BasicMessageChannel constructorChannel = new BasicMessageChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.pigeon_defaultConstructor", messageCodec, null);
        if (webChromeClientApi != null) {
            // Each handler gets its own second argument, 0 through 5 in the order the channels are
            // set up here.
            constructorChannel.setMessageHandler(new WebChromeClientApiHandler(webChromeClientApi, 0));
        } else {
            constructorChannel.setMessageHandler(null);
        }
        BasicMessageChannel showFileChooserChannel = new BasicMessageChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnShowFileChooser",
                messageCodec, null);
        if (webChromeClientApi != null) {
            showFileChooserChannel.setMessageHandler(new WebChromeClientApiHandler(webChromeClientApi, 1));
        } else {
            showFileChooserChannel.setMessageHandler(null);
        }
        BasicMessageChannel consoleMessageChannel = new BasicMessageChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnConsoleMessage",
                messageCodec, null);
        if (webChromeClientApi != null) {
            consoleMessageChannel.setMessageHandler(new WebChromeClientApiHandler(webChromeClientApi, 2));
        } else {
            consoleMessageChannel.setMessageHandler(null);
        }
        BasicMessageChannel jsAlertChannel = new BasicMessageChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsAlert",
                messageCodec, null);
        if (webChromeClientApi != null) {
            jsAlertChannel.setMessageHandler(new WebChromeClientApiHandler(webChromeClientApi, 3));
        } else {
            jsAlertChannel.setMessageHandler(null);
        }
        BasicMessageChannel jsConfirmChannel = new BasicMessageChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsConfirm",
                messageCodec, null);
        if (webChromeClientApi != null) {
            jsConfirmChannel.setMessageHandler(new WebChromeClientApiHandler(webChromeClientApi, 4));
        } else {
            jsConfirmChannel.setMessageHandler(null);
        }
        BasicMessageChannel jsPromptChannel = new BasicMessageChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsPrompt",
                messageCodec, null);
        if (webChromeClientApi != null) {
            jsPromptChannel.setMessageHandler(new WebChromeClientApiHandler(webChromeClientApi, 5));
        } else {
            jsPromptChannel.setMessageHandler(null);
        }
    }

    public static int murmurMix(int value) {
        // The multiplications wrap modulo 2^32, so the casts change nothing. A zero input stays
        // zero through every step.
        int rotateLeft = Integer.rotateLeft((int) (value * (-862048943)), 15);
        return (int) (rotateLeft * 461845907);
    }

    public static int hashOf(Object object) {
        // A null object is hashed as 0, which the mix leaves as 0.
        return murmurMix(object == null ? 0 : object.hashCode());
    }
}
