/*
 * Acts as a multi-role object whose kind field picks a role and whose three untyped fields hold
 * that role's data. One group of roles wires Flutter platform channels: method channels for
 * keyboard, platform, text input and others, the listen/cancel protocol of an event channel, and
 * key-event routing that redispatches unhandled events to the root view while tracking them in a
 * set. Static helpers turn platform-channel JSON arguments into orientation codes, overlay lists,
 * UI modes and system-chrome styles. Other roles insert map layers relative to stored layer ids,
 * or act as builders whose setters fill the fields that the build methods later validate.
 */
package app.plugin;

import android.app.Service;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import basic.BasicChannel;

import app.events.SdkUtils;

import bytes.ByteSequence;

import callbacks.ResponseCallback;

import checks.ObjectUtils;

import config.ConfigWorkerRef;

import embedding.FlutterPluginBinding;
import embedding.KeyEventChannelHandler;
import embedding.KeyEventResponder;
import embedding.KeyRedispatchCallback;
import embedding.TextInputChannelHandler;
import embedding.TextInputOwner;

import enums.IntEnums;

import executor.FrameRequest;

import format.KeyFormatter;

import handlers.ChannelMethodHandler;

import keyboard.KeyboardMethodHandler;

import keyset.KeyEntrySet;
import keyset.KeysetEntry;
import keyset.KeysetMetadata;

import layers.MapLayer;

import messaging.ActiveSink;
import messaging.BinaryCallCodec;
import messaging.BinaryMessenger;
import messaging.ChannelSource;
import messaging.EventChannelSpec;
import messaging.EventSink;
import messaging.JsonCallCodec;
import messaging.JsonObjectCodec;
import messaging.MethodCallMessage;
import messaging.MethodChannelSpec;
import messaging.StreamHandler;

import platform.DeviceOrientation;
import platform.SystemBarIconBrightness;
import platform.SystemUiOverlay;

import replies.ReadCompletion;

import secrets.SecretKeyBytes;

import app.tasks2.SpeedTestModule;

import text.UrlBuilder;

import speedtest.handlers.StringUtils;

import com.mapbox.maps.LayerPosition;
import com.mapbox.maps.MapboxMap;
import com.mapbox.maps.MapboxStyleManager;

import io.flutter.view.FlutterCallbackInformation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The meaning of arg, value and state depends on which constructor ran, so each method casts them
 * to the types its own role stores and must only be called on an instance built for that role.
 */
public final class ChannelHelper implements ChannelSource {

    /**
     * Role selector; getOutputPrefix and toString branch on it, and other constructors overwrite
     * it after delegating so the delegate's defaults are kept under a different kind.
     */
    public int kind;
    /**
     * Role-specific slots: for example a method channel keeps its handler in arg and its channel
     * in value, and a key builder keeps parameters in value, key material in state and the ID
     * requirement in arg.
     */
    public Object arg, value, state;

    /**
     * Leaves all three slots null; the extra argument is ignored.
     */
    public ChannelHelper(int kind, int extra) {
        this.kind = kind;
        this.value = null;
        this.state = null;
        this.arg = null;
    }

    /**
     * Only sets kind, so the slots keep their default null values.
     */
    public ChannelHelper(int kind, Object marker) {
        this.kind = kind;
    }

    /**
     * Stores the three slots exactly as given, for roles whose data is built elsewhere.
     */
    public ChannelHelper(Object value, Object state, Object arg, int kind) {
        this.kind = kind;
        this.value = value;
        this.state = state;
        this.arg = arg;
    }

    public ChannelHelper(int kind) {
        this.kind = kind;
        switch (kind) {
            // Keyset builder: an empty entry list, empty metadata and no primary key id, later
            // checked and consumed by buildKeyset.
            case 3:
                this.value = new ArrayList();
                this.state = KeysetMetadata.EMPTY;
                this.arg = null;
                return;
            // Only value is set here; arg and state stay null.
            case 14:
                this.value = new ConcurrentLinkedQueue();
                return;
            // Parameter-builder defaults: key size and tag size unset, variant NO_PREFIX, so
            // buildAesCmacParameters fails until setKeySize and setTagSize have run.
            default:
                this.arg = null;
                this.value = null;
                this.state = CmacVariant.NO_PREFIX;
                return;
        }
    }

    /**
     * Reuses the default-branch setup of this(1), so state starts as the NO_PREFIX variant and arg
     * and value start null.
     */
    public ChannelHelper(Object owner) {
        this(1);
        this.kind = 1;
    }

    /**
     * Keeps the service in value and starts arg as an empty set.
     */
    public ChannelHelper(Service service) {
        this.kind = 7;
        this.arg = new HashSet();
        this.value = service;
        this.state = null;
    }

    /**
     * The style is required, while either layer id may be null; addLayer decides the insertion
     * position from which ids are present.
     */
    public ChannelHelper(MapboxMap style, String aboveLayerId, String belowLayerId) {
        this.kind = 4;
        ObjectUtils.checkNotNull(style, "style");
        this.value = style;
        this.state = aboveLayerId;
        this.arg = belowLayerId;
    }

    /**
     * Key-event router: state holds events currently being redispatched, arg holds the binding,
     * and value holds the responders that onKeyEvent feeds each event to.
     */
    public ChannelHelper(FlutterPluginBinding view) {
        this.kind = 6;
        this.state = new HashSet();
        this.arg = view;
        // Two responders in a fixed order: one built on the binding's messenger directly, the
        // other on a "flutter/keyevent" channel that uses the JSON object codec.
        KeyEventResponder[] responders = new KeyEventResponder[2];
        BinaryMessenger messenger = view.getBinaryMessenger();
        responders[0] = new TextInputChannelHandler(messenger);
        BinaryMessenger keyEventMessenger = view.getBinaryMessenger();
        ConfigWorkerRef channelRef = new ConfigWorkerRef();
        JsonObjectCodec codec = JsonObjectCodec.INSTANCE;
        channelRef.channel = new BasicChannel(keyEventMessenger, "flutter/keyevent", codec, null);
        responders[1] = new KeyEventChannelHandler(channelRef);
        this.value = responders;
        // The keyboard channel helper created on the next line is not stored in this object; its
        // state points back here, and its constructor registers its handler on "flutter/keyboard".
        BinaryMessenger keyboardMessenger = view.getBinaryMessenger();
        (new ChannelHelper(keyboardMessenger)).state = this;
    }

    /**
     * Delegates to the two-int constructor, so every slot starts null.
     */
    public ChannelHelper(KeyFormatter formatter) {
        this(2, 0);
        this.kind = 2;
    }

    /**
     * Event channel endpoint used by onMessage: the AtomicReference in state holds the sink of the
     * stream that is currently open, or null when none is.
     */
    public ChannelHelper(EventChannelSpec channel, StreamHandler handler) {
        this.kind = 18;
        this.arg = channel;
        this.state = new AtomicReference(null);
        this.value = handler;
    }

    /**
     * The handler receives this instance, so calls arriving on "flutter/keyboard" can reach
     * whatever a caller later stores in state.
     */
    public ChannelHelper(BinaryMessenger messenger) {
        this.kind = 9;
        KeyboardMethodHandler handler = new KeyboardMethodHandler(this);
        this.arg = handler;
        MethodChannelSpec channel = new MethodChannelSpec(messenger, "flutter/keyboard", BinaryCallCodec.INSTANCE, null);
        this.value = channel;
        channel.setHandler(handler);
    }

    /**
     * The messenger parameter is passed to MethodChannelSpec as the messenger, and kind selects
     * the channel name, its codec and the handler variant number.
     */
    public ChannelHelper(FrameRequest executor, int kind) {
        this.kind = kind;
        JsonCallCodec jsonCodec = JsonCallCodec.INSTANCE;
        MethodChannelSpec channel;
        ChannelMethodHandler handler;
        switch (kind) {
            // Each case stores the handler in arg and the channel in value and registers the
            // handler before returning; platform, textinput and the default localization channel
            // use the JSON call codec, and the rest use the binary one.
            case 11:
                handler = new ChannelMethodHandler(this, 5);
                this.arg = handler;
                channel = new MethodChannelSpec(executor, "flutter/mousecursor", BinaryCallCodec.INSTANCE, null);
                this.value = channel;
                channel.setHandler(handler);
                return;
            case 12:
                handler = new ChannelMethodHandler(this, 7);
                this.arg = handler;
                channel = new MethodChannelSpec(executor, "flutter/platform", jsonCodec, null);
                this.value = channel;
                channel.setHandler(handler);
                return;
            case 13:
                handler = new ChannelMethodHandler(this, 8);
                this.arg = handler;
                channel = new MethodChannelSpec(executor, "flutter/platform_views", BinaryCallCodec.INSTANCE, null);
                this.value = channel;
                channel.setHandler(handler);
                return;
            case 16:
                handler = new ChannelMethodHandler(this, 11);
                this.arg = handler;
                channel = new MethodChannelSpec(executor, "flutter/spellcheck", BinaryCallCodec.INSTANCE, null);
                this.value = channel;
                channel.setHandler(handler);
                return;
            case 17:
                handler = new ChannelMethodHandler(this, 12);
                this.arg = handler;
                channel = new MethodChannelSpec(executor, "flutter/textinput", jsonCodec, null);
                this.value = channel;
                channel.setHandler(handler);
                return;
            // Any kind not listed above, including ones with no meaning elsewhere, gets the
            // localization channel.
            default:
                handler = new ChannelMethodHandler(this, 4);
                this.arg = handler;
                channel = new MethodChannelSpec(executor, "flutter/localization", jsonCodec, null);
                this.value = channel;
                channel.setHandler(handler);
        }
    }

    /**
     * Keeps the channel in value and an empty map in state.
     */
    public ChannelHelper(BasicChannel channel) {
        this.kind = 15;
        this.state = new HashMap();
        this.value = channel;
    }

    /**
     * Delegates to the two-int constructor, so all slots are null; kind 0 selects the AES-CMAC
     * branch of getOutputPrefix.
     */
    public ChannelHelper() {
        this(0, 0);
        this.kind = 0;
    }

    /** Maps the requested orientations to an Android screen orientation code. */
    public static int parseOrientations(ChannelHelper helper, JSONArray array) throws NoSuchFieldException, JSONException
    {
        // Result defaults to 0, which is returned directly for some masks.
        int result = 0;
        int index = 0;
        int mask = 0;
        // firstMask captures the bit of the first listed orientation, which breaks ties when
        // several orientations are allowed.
        int firstMask = 0;

        // Each name must match an encodedName; on a match the loop continues with the next
        // element, so reaching the throw means the name matched none.
        outer:
        while (index < array.length()) {
            String name = array.getString(index);
            for (DeviceOrientation orientation : DeviceOrientation.values()) {
                if (orientation.encodedName.equals(name)) {
                    int ordinal = orientation.ordinal();
                    // Ordinals 0 to 3 map to bits 1, 4, 2 and 8; repeated names set the same bit
                    // again and change nothing.
                    if (ordinal == 0) {
                        mask |= 1;
                    } else if (ordinal == 1) {
                        mask |= 4;
                    } else if (ordinal == 2) {
                        mask |= 2;
                    } else if (ordinal == 3) {
                        mask |= 8;
                    }

                    // After the first match mask holds exactly one bit, so firstMask is that bit;
                    // it is never reset.
                    if (firstMask == 0) {
                        firstMask = mask;
                    }

                    index++;
                    continue outer;
                }
            }

            throw new NoSuchFieldException(KeyFormatter.concat("No such DeviceOrientation: ", name));
        }

        // An empty array leaves mask 0 and yields -1. For example ordinals 1 then 0 give mask 5
        // and return 12, while ordinals 2 then 1 give mask 6, which falls to the tie rule with
        // firstMask 2 and returns 0.
        if (mask != 0) {
            switch (mask) {
                case 2:
                    return result;
                case 3:
                case 6:
                case 7:
                case 9:
                case 12:
                case 13:
                case 14:
                    // For these mixed masks the first listed orientation decides: bit 2 gives 0,
                    // bit 4 breaks out to 9, bit 8 gives 8 and bit 1 gives 1.
                    if (firstMask != 2) {
                        if (firstMask != 4) {
                            if (firstMask != 8) {
                                return 1;
                            }
                            return 8;
                        }
                        break;
                    }
                    return result;
                case 4:
                    break;
                case 5:
                    return 12;
                case 8:
                    return 8;
                case 10:
                    return 11;
                case 11:
                    return 2;
                case 15:
                    return 13;
                default:
                    return 1;
            }
            // Reached only by breaking out of the switch, that is mask 4 or a mixed mask whose
            // first bit was 4.
            result = 9;
        } else {
            // -1 signals that no orientation was requested.
            result = -1;
        }
        return result;
    }

    /**
     * Builds the overlay list in request order; duplicate names add duplicate entries, and an
     * empty array gives an empty list.
     */
    public static ArrayList parseOverlays(ChannelHelper helper, JSONArray array) throws NoSuchFieldException, JSONException
    {
        ArrayList overlays = new ArrayList();
        int index = 0;

        outer:
        while (index < array.length()) {
            String name = array.getString(index);
            for (SystemUiOverlay overlay : SystemUiOverlay.values()) {
                if (overlay.encodedName.equals(name)) {
                    // Only ordinals 0 and 1 add an entry; any other matched overlay is accepted
                    // but contributes nothing.
                    int ordinal = overlay.ordinal();
                    if (ordinal == 0) {
                        overlays.add(SystemUiOverlay.TOP_OVERLAYS);
                    } else if (ordinal == 1) {
                        overlays.add(SystemUiOverlay.BOTTOM_OVERLAYS);
                    }

                    index++;
                    continue outer;
                }
            }

            // Reached only when the name matched no encodedName.
            throw new NoSuchFieldException(KeyFormatter.concat("No such SystemUiOverlay: ", name));
        }

        return overlays;
    }

    /**
     * Returns 1, 2 or 3 for the first three mode ordinals and 4 for any later one; an unmatched
     * name throws.
     */
    public static int parseSystemUiMode(ChannelHelper helper, String name) throws NoSuchFieldException
    {
        // The candidate modes come as ints from IntEnums, and each is compared by the name
        // StringUtils.modeName gives it.
        int[] modes = IntEnums.values(4);

        for (int mode : modes) {
            if (StringUtils.modeName(mode).equals(name)) {
                int result = 4;
                switch (IntEnums.ordinal(mode)) {
                    case 0:
                        result = 1;
                        break;
                    case 1:
                        result = 2;
                        break;
                    case 2:
                        result = 3;
                }

                return result;
            }
        }

        throw new NoSuchFieldException(KeyFormatter.concat("No such SystemUiMode: ", name));
    }

    /**
     * Every field is optional: org.json isNull is true both for a missing key and for an explicit
     * JSON null, and either case yields null, while a present value of the wrong type makes the
     * getter throw JSONException.
     */
    public static SpeedTestModule parseSystemChromeStyle(ChannelHelper helper, JSONObject object) throws NoSuchFieldException, JSONException
    {
        Integer statusBarColor = !object.isNull("statusBarColor")
                ? Integer.valueOf(object.getInt("statusBarColor")) : null;
        SystemBarIconBrightness statusBarIconBrightness = !object.isNull("statusBarIconBrightness")
                ? SystemBarIconBrightness.fromValue(object.getString("statusBarIconBrightness")) : null;
        Boolean statusBarContrastEnforced = !object.isNull("systemStatusBarContrastEnforced")
                ? Boolean.valueOf(object.getBoolean("systemStatusBarContrastEnforced")) : null;
        Integer navigationBarColor = !object.isNull("systemNavigationBarColor")
                ? Integer.valueOf(object.getInt("systemNavigationBarColor")) : null;
        SystemBarIconBrightness navigationBarIconBrightness = !object.isNull("systemNavigationBarIconBrightness")
                ? SystemBarIconBrightness.fromValue(object.getString("systemNavigationBarIconBrightness")) : null;
        Integer navigationBarDividerColor = !object.isNull("systemNavigationBarDividerColor")
                ? Integer.valueOf(object.getInt("systemNavigationBarDividerColor")) : null;
        Boolean navigationBarContrastEnforced = !object.isNull("systemNavigationBarContrastEnforced")
                ? Boolean.valueOf(object.getBoolean("systemNavigationBarContrastEnforced")) : null;

        return new SpeedTestModule(statusBarColor, statusBarIconBrightness, statusBarContrastEnforced,
                navigationBarColor, navigationBarIconBrightness, navigationBarDividerColor, navigationBarContrastEnforced);
    }

    /**
     * Builds the editing-state map sent to Dart: the text plus the selection and composing ranges,
     * each written by StringUtils.putRange under its two key names.
     */
    public static HashMap buildEditingState(String text, int selectionBase, int selectionExtent, int composingBase, int composingExtent) {
        HashMap state = new HashMap();
        state.put("text", text);
        StringUtils.putRange(selectionBase, state, "selectionBase", selectionExtent, "selectionExtent");
        StringUtils.putRange(composingBase, state, "composingBase", composingExtent, "composingExtent");
        return state;
    }

    /**
     * The stored ids decide placement: a non-null state id is passed as the first LayerPosition
     * argument and wins even when arg is also set, arg is used only when state is null, and with
     * neither the layer is added without a position.
     */
    public final void addLayer(MapLayer layer) {
        ObjectUtils.checkNotNull(layer, "layer");
        if ((String) this.state != null) {
            layer.addToStyle((MapboxStyleManager) this.value, new LayerPosition((String) this.state, (String) null, (Double) null));
        } else if ((String) this.arg != null) {
            layer.addToStyle((MapboxStyleManager) this.value, new LayerPosition((String) null, (String) this.arg, (Double) null));
        } else {
            layer.addToStyle((MapboxStyleManager) this.value, (LayerPosition) null);
        }

    }

    /**
     * Validates and freezes the collected entries; the entry list is consumed, so a second call
     * throws.
     */
    public final KeyEntrySet buildKeyset() throws GeneralSecurityException {
        if ((ArrayList) this.value == null) {
            throw new IllegalStateException("cannot call build() twice");
        }
        // With no primary id the keyset is built without one, even from an empty list; with one,
        // it must equal the id of some entry.
        Integer primaryId = (Integer) this.arg;
        if (primaryId != null) {
            int primary = primaryId;
            Iterator entries = ((ArrayList) this.value).iterator();
            // Scans entries until one has the primary id; running out of entries throws.
            do {
                if (!entries.hasNext()) {
                    throw new GeneralSecurityException("primary key ID is not present in entries");
                }
            } while (((KeysetEntry) entries.next()).id != primary);
        }

        // The keyset gets an unmodifiable view of the entry list, and value is cleared next, so no
        // later call on this builder can change that list.
        KeyEntrySet keyset = new KeyEntrySet((KeysetMetadata) this.state, Collections.unmodifiableList((ArrayList) this.value), (Integer) this.arg);
        this.value = null;
        return keyset;
    }

    /**
     * Requires parameters in value and key material in state, and checks that the key size matches
     * and that an ID requirement in arg is present exactly when the variant is not NO_PREFIX.
     */
    public final CellInfoListener buildAesCmacKey() throws GeneralSecurityException {
        if (this.value != null && this.state != null) {
            if (((AccessNetworkStats) this.value).keySize != ((SecretKeyBytes) this.state).size()) {
                throw new GeneralSecurityException("Key size mismatch");
            } else if (((AccessNetworkStats) this.value).variant != CmacVariant.NO_PREFIX && (Integer) this.arg == null) {
                throw new GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement");
            } else if (((AccessNetworkStats) this.value).variant == CmacVariant.NO_PREFIX && (Integer) this.arg != null) {
                throw new GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement");
            } else {
                // getOutputPrefix branches on kind, so this works only on a kind-0 builder, where
                // value is read as AES-CMAC parameters.
                ByteSequence outputPrefix = getOutputPrefix();
                return new CellInfoListener((AccessNetworkStats) this.value, outputPrefix);
            }
        } else {
            throw new GeneralSecurityException("Cannot build without parameters and/or key material");
        }
    }

    /**
     * Each missing piece gets its own error; the fields are filled by setKeySize, setTagSize and
     * the constructor's default variant.
     */
    public final AccessNetworkStats buildAesCmacParameters() throws GeneralSecurityException {
        if ((Integer) this.arg == null) {
            throw new GeneralSecurityException("key size not set");
        } else if ((Integer) this.value == null) {
            throw new GeneralSecurityException("tag size not set");
        } else if ((CmacVariant) this.state == null) {
            throw new GeneralSecurityException("variant not set");
        } else {
            return new AccessNetworkStats((Integer) this.arg, (Integer) this.value, (CmacVariant) this.state);
        }
    }

    /**
     * Same checks as buildAesCmacKey, but with HMAC parameters and variants; getOutputPrefix
     * serves this through its default branch, so kind must not be 0.
     */
    public final CellScanResult buildHmacKey() throws GeneralSecurityException {
        if (this.value != null && this.state != null) {
            if (((PhoneStateStats) this.value).keySize != ((SecretKeyBytes) this.state).size()) {
                throw new GeneralSecurityException("Key size mismatch");
            } else if (((PhoneStateStats) this.value).variant != PacketStats.NO_PREFIX && (Integer) this.arg == null) {
                throw new GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement");
            } else if (((PhoneStateStats) this.value).variant == PacketStats.NO_PREFIX && (Integer) this.arg != null) {
                throw new GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement");
            } else {
                ByteSequence outputPrefix = getOutputPrefix();
                return new CellScanResult((PhoneStateStats) this.value, outputPrefix);
            }
        } else {
            throw new GeneralSecurityException("Cannot build without parameters and/or key material");
        }
    }

    /**
     * NO_PREFIX gives an empty prefix; the other known variants give five bytes, a marker byte
     * then the ID requirement as a big-endian int, the default ByteBuffer order. The build methods
     * guarantee arg is non-null for those variants.
     */
    public final ByteSequence getOutputPrefix() {
        switch (this.kind) {
            case 0: {
                CmacVariant variant = ((AccessNetworkStats) this.value).variant;
                if (variant == CmacVariant.NO_PREFIX) {
                    return ByteSequence.copyOf(new byte[0]);
                } else if (variant != CmacVariant.ZERO_PREFIX && variant != CmacVariant.ZERO_PREFIX_COMPAT) {
                    if (variant == CmacVariant.ONE_PREFIX) {
                        byte marker = 1;
                        // For example ID 0x01020304 with ONE_PREFIX gives bytes 01 01 02 03 04.
                        return ByteSequence.copyOf(ByteBuffer.allocate(5).put(marker).putInt(((Integer) this.arg).intValue()).array());
                    } else {
                        throw new IllegalStateException("Unknown AesCmacParametersParameters.Variant: "
                                + ((AccessNetworkStats) this.value).variant);
                    }
                } else {
                    byte marker = 0;
                    // Both zero-prefix variants share this layout, with marker 0 followed by the
                    // same four id bytes.
                    return ByteSequence.copyOf(ByteBuffer.allocate(5).put(marker).putInt(((Integer) this.arg).intValue()).array());
                }
            }
            // Every kind other than 0 reads value as HMAC parameters.
            default: {
                PacketStats variant = ((PhoneStateStats) this.value).variant;
                if (variant == PacketStats.NO_PREFIX) {
                    return ByteSequence.copyOf(new byte[0]);
                } else if (variant != PacketStats.ZERO_PREFIX && variant != PacketStats.ZERO_PREFIX_COMPAT) {
                    if (variant == PacketStats.ONE_PREFIX) {
                        byte marker = 1;
                        return ByteSequence.copyOf(ByteBuffer.allocate(5).put(marker).putInt(((Integer) this.arg).intValue()).array());
                    } else {
                        throw new IllegalStateException("Unknown HmacParameters.Variant: " + ((PhoneStateStats) this.value).variant);
                    }
                } else {
                    byte marker = 0;
                    return ByteSequence.copyOf(ByteBuffer.allocate(5).put(marker).putInt(((Integer) this.arg).intValue()).array());
                }
            }
        }

    }

    /**
     * Returns false only for an event this router put into the redispatch set itself, letting that
     * event continue past this router; any other event is reported as handled.
     */
    public final boolean onKeyEvent(KeyEvent event) {
        // Removing the event here is what tells handleTextKeyEvent, after its dispatch returns,
        // that the event came back through this method.
        if (((HashSet) this.state).remove(event)) {
            return false;
        } else {
            if (((KeyEventResponder[]) this.value).length > 0) {
                KeyRedispatchCallback redispatch = new KeyRedispatchCallback(this, event);

                for (KeyEventResponder responder : (KeyEventResponder[]) this.value) {
                    // Each responder gets its own callback with replied set to false, but all of
                    // them share one redispatch callback that refers to this event.
                    ResponseCallback callback = new ResponseCallback(0, 0);
                    callback.callback = redispatch;
                    callback.replied = false;
                    responder.handleEvent(event, callback);
                }
            } else {
                // With no responders the event goes straight to text handling.
                this.handleTextKeyEvent(event);
            }

            return true;
        }
    }

    /**
     * Does nothing when no channel is stored; otherwise sends "viewFocused" with the view id and
     * no result callback.
     */
    public final void onViewFocusChanged(int viewId) {
        if ((MethodChannelSpec) this.value != null) {
            ((MethodChannelSpec) this.value).invoke("viewFocused", viewId, null);
        }

    }

    /**
     * Tries to apply the key to the active text input; if nothing takes it, the event is re-sent
     * to the root view.
     */
    public final void handleTextKeyEvent(KeyEvent event) {
        if ((TextInputOwner) this.arg != null) {
            io.flutter.plugin.editing.i_2 textInput = ((FlutterPluginBinding) ((TextInputOwner) this.arg)).textInput;
            notHandled:
            {
                if (textInput.b.isAcceptingText()) {
                    InputConnection connection = textInput.j;
                    if (connection != null) {
                        boolean handled;
                        if (connection instanceof io.flutter.plugin.editing.b_2) {
                            io.flutter.plugin.editing.b_2 editable = (io.flutter.plugin.editing.b_2) connection;
                            // Only key-down events (action 0 in KeyEvent) are handled here; others
                            // go to the redispatch path.
                            if (event.getAction() != 0) {
                                break notHandled;
                            }

                            // 21/22: left/right, 19/20: up/down
                            if (event.getKeyCode() == 21) {
                                handled = editable.d(true, event.isShiftPressed());
                            } else if (event.getKeyCode() == 22) {
                                handled = editable.d(false, event.isShiftPressed());
                            } else if (event.getKeyCode() == 19) {
                                handled = editable.e(true, event.isShiftPressed());
                            } else if (event.getKeyCode() == 20) {
                                handled = editable.e(false, event.isShiftPressed());
                            } else {
                                // enter or numpad enter runs the editor action unless the field is multi-line
                                if (event.getKeyCode() == 66 || event.getKeyCode() == 160) {
                                    EditorInfo editorInfo = editable.e;
                                    // The mask keeps only the action bits of imeOptions, and the
                                    // return skips both text insertion and redispatch.
                                    if ((editorInfo.inputType & 131072) == 0) {
                                        editable.performEditorAction(editorInfo.imeOptions & 255);
                                        return;
                                    }
                                }

                                // Typing replaces the selection with the key's character. For
                                // example with "abc", selection 1 to 2 and key 'x', the result is
                                // "axc" with the cursor at 2.
                                SpannableStringBuilder text = editable.d;
                                int selectionStart = Selection.getSelectionStart(text);
                                int selectionEnd = Selection.getSelectionEnd(text);
                                int unicodeChar = event.getUnicodeChar();
                                // No selection (a negative index) or a key without a character
                                // (getUnicodeChar returning 0) falls through to redispatch.
                                if (selectionStart >= 0 && selectionEnd >= 0 && unicodeChar != 0) {
                                    int start = Math.min(selectionStart, selectionEnd);
                                    int end = Math.max(selectionStart, selectionEnd);
                                    editable.beginBatchEdit();
                                    // With a reversed selection, min and max still give the
                                    // correct range to delete.
                                    if (start != end) {
                                        text.delete(start, end);
                                    }

                                    text.insert(start, String.valueOf((char) unicodeChar));
                                    // The batch-edit bracket around these steps groups the delete,
                                    // the insert and the cursor move into one edit.
                                    int cursor = start + 1;
                                    editable.setSelection(cursor, cursor);
                                    editable.endBatchEdit();
                                    return;
                                }

                                // Navigation keys whose handling returned false also end up
                                // redispatched through the handled check below.
                                break notHandled;
                            }
                        } else {
                            // Other connection types receive the raw event, and their boolean
                            // result decides whether to redispatch.
                            handled = connection.sendKeyEvent(event);
                        }

                        if (handled) {
                            return;
                        }
                    }
                }
            }

            ((HashSet) this.state).add(event);
            ((FlutterPluginBinding) ((TextInputOwner) this.arg)).getRootView().dispatchKeyEvent(event);
            // The event is added before dispatch so that onKeyEvent can recognize and remove it;
            // if it is still present afterwards, nothing routed it back here, so it is removed and
            // a warning logged.
            if (((HashSet) this.state).remove(event)) {
                Log.w("KeyboardManager", "A redispatched key event was consumed before reaching KeyboardManager");
            }
        }

    }

    /**
     * Implements the event-channel protocol: "listen" opens a stream, "cancel" closes it, and any
     * other method gets a null reply.
     */
    @Override
    public final void onMessage(ByteBuffer message, ReadCompletion reply) {
        // The method call is decoded with the channel's own codec, and its arguments go to
        // onListen or onCancel.
        MethodCallMessage call = ((EventChannelSpec) this.arg).codec.decodeCall(message);
        Object arguments = call.arguments;
        // A new sink replaces any previous one atomically; if one was active, the handler's
        // onCancel runs first, and its failure is only logged so the new stream can still open.
        if (call.method.equals("listen")) {
            EventSink sink = new EventSink(this);
            if ((ActiveSink) ((AtomicReference) this.state).getAndSet(sink) != null) {
                try {
                    ((StreamHandler) this.value).onCancel((Object) null);
                } catch (RuntimeException e) {
                    Log.e("EventChannel#" + ((EventChannelSpec) this.arg).name, "Failed to close existing event stream", e);
                }
            }

            // Success is replied only after onListen returns; if it throws, the slot is cleared so
            // a later "cancel" reports no active stream.
            try {
                ((StreamHandler) this.value).onListen(arguments, sink);
                reply.reply(((EventChannelSpec) this.arg).codec.encodeSuccess((Object) null));
            } catch (RuntimeException e) {
                ((AtomicReference) this.state).set((ActiveSink) null);
                Log.e("EventChannel#" + ((EventChannelSpec) this.arg).name, "Failed to open event stream", e);
                // The exception message becomes the error message, under the fixed code "error".
                reply.reply(((EventChannelSpec) this.arg).codec.encodeError("error", e.getMessage(), (Object) null));
            }
        } else if (call.method.equals("cancel")) {
            // Clearing the slot before onCancel runs means a failing onCancel still leaves no
            // active stream.
            if ((ActiveSink) ((AtomicReference) this.state).getAndSet((ActiveSink) null) != null) {
                try {
                    ((StreamHandler) this.value).onCancel(arguments);
                    reply.reply(((EventChannelSpec) this.arg).codec.encodeSuccess((Object) null));
                } catch (RuntimeException e) {
                    Log.e("EventChannel#" + ((EventChannelSpec) this.arg).name, "Failed to close event stream", e);
                    reply.reply(((EventChannelSpec) this.arg).codec.encodeError("error", e.getMessage(), (Object) null));
                }
            } else {
                // A cancel without an open stream, including a second cancel in a row, is answered
                // with an error rather than ignored.
                reply.reply(((EventChannelSpec) this.arg).codec.encodeError("error", "No active stream to cancel", (Object) null));
            }
        } else {
            // A null reply tells the caller the method is not handled.
            reply.reply((ByteBuffer) null);
        }
    }

    /**
     * The size is in bytes; only 16 and 32 are accepted, and the message reports bits, so 24 reads
     * "Invalid key size 192".
     */
    public final void setKeySize(int keySize) throws InvalidAlgorithmParameterException {
        if (keySize != 16 && keySize != 32) {
            throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 128-bit and 256-bit AES keys are supported", keySize * 8));
        } else {
            this.arg = keySize;
        }
    }

    /**
     * Accepts tag sizes from 10 through 16 inclusive; 9 or 17 throw.
     */
    public final void setTagSize(int tagSize) throws GeneralSecurityException {
        if (tagSize < 10 || 16 < tagSize) {
            throw new GeneralSecurityException(StringUtils.concat("Invalid tag size for AesCmacParameters: ", tagSize));
        } else {
            this.value = tagSize;
        }
    }

    /**
     * Only kind 8 has a custom form: the bundle path kept in state and the library path and
     * function name from the callback information in arg.
     */
    @Override
    public final String toString() {
        switch (this.kind) {
            case 8:
                return UrlBuilder.appendAndBuild(new StringBuilder("DartCallback( bundle path: ").append((String) this.state)
                        .append(", library path: ").append(((FlutterCallbackInformation) this.arg).callbackLibraryPath)
                        .append(", function: "), ((FlutterCallbackInformation) this.arg).callbackName, "");
            default:
                return super.toString();
        }
    }
}
