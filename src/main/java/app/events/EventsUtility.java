/*
 * Stateless static helpers, apart from the suppressLayoutSupported flag. They build
 * comma-separated "?" placeholder lists and Graph requests that post a file or content Uri to
 * me/staging_resources. They merge session events into persisted storage through a SdkUtils load,
 * add and save cycle under the class lock. They also write surrounding-text extras into an
 * EditorInfo, register six scroll-related message channels for a ViewApi, and toggle layout
 * suppression on a ViewGroup.
 */
package app.events;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.SpannableStringBuilder;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.facebook.FacebookException;

import callbacks.RequestCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Set;

import webview.ViewApi;
import webview.ViewApiHandler;
import webview.WebViewApiRegistrar;

import sdk.AccessToken;
import sdk.FileAttachment;
import sdk.GraphRequest;
import sdk.HttpMethod;

import common.Utility;

import messaging.BinaryMessenger;
import messaging.MessageCodec;

import channels.BasicMessageChannel;

import codecs.FallbackMessageCodec;

import checks.ObjectUtils;

import safety.HandlerSafetyUtils;

import proxyapi.ApiRegistrar;

public abstract class EventsUtility {
    /**
     * Starts true and is cleared the first time suppressLayout throws NoSuchMethodError below API
     * 29. Later calls then skip the attempt, and nothing sets it back.
     */
    public static boolean suppressLayoutSupported = true;

    public static void appendPlaceholders(int count, StringBuilder builder) {
        // For example, count 3 appends "?,?,?", while a count of 0 or less appends nothing.
        for (int index = 0; index < count; index++) {
            builder.append("?");
            // Adds a comma only between items, so the list never ends with one.
            if (index < count - 1) {
                builder.append(",");
            }
        }
    }

    public static final GraphRequest createStagingResourceRequest(AccessToken accessToken, Uri uri, RequestCallback requestCallback) throws FileNotFoundException {
        String path = uri.getPath();
        // Only a file Uri with a non-null path takes this branch. A file Uri whose path is null
        // falls through to the content check below and throws there.
        if (Utility.areEqual("file", uri.getScheme()) && path != null) {
            // Opening the file can throw FileNotFoundException, which this method declares to its
            // caller.
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(path), 268435456);
            FileAttachment fileAttachment = new FileAttachment(descriptor);
            Bundle bundle = new Bundle(1);
            bundle.putParcelable("file", fileAttachment);
            // Both branches post to the same path under the same "file" key; they differ only in
            // whether the attachment wraps a file descriptor or the Uri.
            return new GraphRequest(accessToken, "me/staging_resources", bundle, HttpMethod.POST, requestCallback);
        }
        if (!Utility.areEqual("content", uri.getScheme())) {
            throw new FacebookException("The image Uri must be either a file:// or content:// Uri");
        }
        FileAttachment contentAttachment = new FileAttachment(uri);
        Bundle contentBundle = new Bundle(1);
        contentBundle.putParcelable("file", contentAttachment);
        return new GraphRequest(accessToken, "me/staging_resources", contentBundle, HttpMethod.POST, requestCallback);
    }

    /**
     * Being static synchronized, this shares the class lock with persistAccumulatedEvents. That
     * keeps their load, add and save cycles from interleaving, so neither save can overwrite the
     * other's additions.
     */
    public static final synchronized void accumulateEvent(AccessTokenAppIdPair accessTokenAppIdPair, SessionEventList sessionEventList) {
        if (HandlerSafetyUtils.isDisabled(EventsUtility.class)) {
            return;
        }
        try {
            // The order of steps matters: load the stored events, add this session's events, then
            // save the merged whole.
            PersistedEvents persistedEvents = SdkUtils.loadPersistedEvents();
            persistedEvents.addEvents(accessTokenAppIdPair, sessionEventList.getEvents());
            SdkUtils.savePersistedEvents(persistedEvents);
        } catch (Throwable error) {
            // A failure in load, add or save is caught here and not rethrown, so the caller is not
            // told whether the events were saved.
            HandlerSafetyUtils.handleException(EventsUtility.class, error);
        }
    }

    public static final synchronized void persistAccumulatedEvents(SessionEventsState sessionEventsState) {
        if (HandlerSafetyUtils.isDisabled(EventsUtility.class)) {
            return;
        }
        try {
            // A null argument throws inside the try, so it ends up in handleException rather than
            // with the caller.
            ObjectUtils.checkNotNull(sessionEventsState, "eventsToPersist");
            PersistedEvents persistedEvents = SdkUtils.loadPersistedEvents();
            // The key set is walked outside the lock on sessionEventsState, while each lookup
            // takes that lock.
            for (AccessTokenAppIdPair accessTokenAppIdPair : (Set<AccessTokenAppIdPair>) sessionEventsState.keySet()) {
                SessionEventList sessionEventList;
                synchronized (sessionEventsState) {
                    ObjectUtils.checkNotNull(accessTokenAppIdPair, "accessTokenAppIdPair");
                    sessionEventList = (SessionEventList) sessionEventsState.eventsByPair.get(accessTokenAppIdPair);
                }
                // A key with no list throws, and the catch below skips the final save, so none of
                // this call's events are persisted.
                if (sessionEventList == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                persistedEvents.addEvents(accessTokenAppIdPair, sessionEventList.getEvents());
            }
            SdkUtils.savePersistedEvents(persistedEvents);
        } catch (Throwable error) {
            HandlerSafetyUtils.handleException(EventsUtility.class, error);
        }
    }

    /**
     * Stores a copy of the text plus the selection head and end in EditorInfo extras under the
     * EditorInfoCompat keys. If text is null, a null value is stored under the text key.
     */
    public static void setSurroundingText(EditorInfo editorInfo, CharSequence text, int selectionHead, int selectionEnd) {
        // Extras are created on demand so that the puts below always have a Bundle to write into.
        if (editorInfo.extras == null) {
            editorInfo.extras = new Bundle();
        }
        // Copying into a SpannableStringBuilder keeps later edits to the caller's text from
        // reaching the stored value.
        SpannableStringBuilder surroundingText = text != null ? new SpannableStringBuilder(text) : null;
        editorInfo.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", surroundingText);
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selectionHead);
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selectionEnd);
    }

    /**
     * Registers six channels on the messenger, all sharing one codec. When viewApi is null, every
     * channel gets a null handler instead of a ViewApiHandler.
     */
    public static void setUpScrollHandlers(BinaryMessenger binaryMessenger, ViewApi viewApi) {
        ObjectUtils.checkNotNull(binaryMessenger, "binaryMessenger");
        ApiRegistrar registrar;
        MessageCodec messageCodec;
        // The codec comes from the registrar when the ViewApi has a host. Otherwise a
        // FallbackMessageCodec(1) is used. A host of another type fails the cast with
        // ClassCastException.
        if (viewApi != null && (registrar = (WebViewApiRegistrar) viewApi.host) != null) {
            messageCodec = registrar.getCodec();
        } else {
            messageCodec = new FallbackMessageCodec(1);
        }
        BasicMessageChannel scrollToChannel = new BasicMessageChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.scrollTo", messageCodec, null);
        if (viewApi != null) {
            // Each channel's handler gets a different second argument, 0 through 5 in the order
            // the channels are set up here.
            scrollToChannel.setMessageHandler(new ViewApiHandler(viewApi, 0));
        } else {
            scrollToChannel.setMessageHandler(null);
        }
        BasicMessageChannel scrollByChannel = new BasicMessageChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.scrollBy", messageCodec, null);
        if (viewApi != null) {
            scrollByChannel.setMessageHandler(new ViewApiHandler(viewApi, 1));
        } else {
            scrollByChannel.setMessageHandler(null);
        }
        BasicMessageChannel scrollPositionChannel = new BasicMessageChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.getScrollPosition",
                messageCodec, null);
        if (viewApi != null) {
            scrollPositionChannel.setMessageHandler(new ViewApiHandler(viewApi, 2));
        } else {
            scrollPositionChannel.setMessageHandler(null);
        }
        BasicMessageChannel verticalScrollBarChannel = new BasicMessageChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.setVerticalScrollBarEnabled", messageCodec, null);
        if (viewApi != null) {
            verticalScrollBarChannel.setMessageHandler(new ViewApiHandler(viewApi, 3));
        } else {
            verticalScrollBarChannel.setMessageHandler(null);
        }
        BasicMessageChannel horizontalScrollBarChannel = new BasicMessageChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.setHorizontalScrollBarEnabled", messageCodec, null);
        if (viewApi != null) {
            horizontalScrollBarChannel.setMessageHandler(new ViewApiHandler(viewApi, 4));
        } else {
            horizontalScrollBarChannel.setMessageHandler(null);
        }
        BasicMessageChannel overScrollModeChannel = new BasicMessageChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.setOverScrollMode", messageCodec, null);
        if (viewApi != null) {
            overScrollModeChannel.setMessageHandler(new ViewApiHandler(viewApi, 5));
        } else {
            overScrollModeChannel.setMessageHandler(null);
        }
    }

    public static void suppressLayoutSafely(ViewGroup group, boolean suppress) {
        // From API 29 on, the method is called directly with no error handling.
        if (Build.VERSION.SDK_INT >= 29) {
            group.suppressLayout(suppress);
        } else if (suppressLayoutSupported) {
            // Older releases may lack the method; stop trying once it is missing.
            try {
                group.suppressLayout(suppress);
            } catch (NoSuchMethodError e) {
                // Remembers the missing method so that no later call repeats the failing lookup.
                suppressLayoutSupported = false;
            }
        }
    }
}
