package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.lifecycle.c0_2;

import proto.KeyDataRecord;
import proto.KeyMaterialKind;

import platform.EngineBinding;
import platform.GeocoderCompat;

import com.google.android.datatransport.cct.CctBackendFactory;
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.y_2;
import com.bradania.android.sdk.Public.EDebug;

import dispatch.TaggedHandler;

import auth.HandlerRegistry;
import auth.InitCallable;
import auth.RequestType;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import camera.FlashMode;
import camera.LoginHandler;

import keyset.KeyFormatFactory;
import keyset.KeyParameters;
import keyset.Variant;

import tasks.PendingTask;
import tasks.TaskExecutors;

import v4.CompletedState;
import v4.FailedState;
import v4.WorkOperation;

import backend.BackendSettings;
import backend.CreationContextFactory;
import app.platform.bridge.FlutterInvokeTask;
import channel.BinaryHandler;
import channel.ChannelSource;
import channel.InvokeChannel;
import channel.MessageReceiver;
import channel.PayloadCodec;
import channel.ReplySink;
import future.ResultFuture;
import galois.FieldPolynomial;
import galois.GaloisField;
import geocoding.GeocodeCallback;
import geocoding.GeocodeResultAdapter;
import gesture.GestureKind;
import gesture.GestureKindSwitch;
import guard.GuardedWork;
import handlers.GestureHandler;
import handlers.PrimaryGestureHandler;
import handlers.SecondaryGestureHandler;
import hotspot.WifiApState;
import inject.InstanceFactory;
import keygen.FormatKeyFactory;
import keymanager.KeyManagerBase;
import keystore.KeystoreRegistry;
import latency.PingRunner;
import latency.TcpLatencyTest;
import latency.UdpLatencyTest;
import app.location.LocationResultListener;
import app.location.PassiveLocationHelper;
import messaging.NamedChannel;
import persistence.EventStore;
import persistence.StoreQuery;
import app.plugin.ChannelHelper;
import probe.ProbeCallback;
import provider.ValueProvider;
import reply.ReadCompletion;
import runner.TaggedRunnable;
import sample.PingSample;
import scheduling.EventUploader;
import session.RequestDispatcher;
import session.SessionConfig;
import settings.SettingsConfig;
import state.OperationState;
import text.StringSearch;
import transport.DeliveryContext;
import speedtest.handlers.StringUtils;

// Multi-purpose implementation; the behaviour of each instance is selected by kind.
public final class TaggedDispatcher
        implements WorkOperation,
        InstanceFactory,
        GuardedWork,
        LocationResultListener,
        BinaryHandler,
        ChannelSource {

    /**
     * Created on the first getInstance call with kind 19, so its secondary is a Handler on the
     * main looper and its primary starts as null.
     */
    public static TaggedDispatcher sharedInstance;
    public static SessionConfig sharedConfig;

    /**
     * Selects the branch each method takes, and so the types held in primary and secondary. For
     * example, kind 16 holds a writer and its byte array, kind 17 a field and its generator list,
     * and kind 18 gesture state with a saved-flag map.
     */
    public int kind;
    public Object secondary;
    public Object primary;

    public TaggedDispatcher(EngineBinding binding,
                            ChannelHelper channelHelper) {
        this.kind      = 29;
        this.primary   = binding;
        this.secondary = channelHelper;
        // Installs a kind 8 probe callback on the helper that refers back to this instance.
        channelHelper.state = new ProbeCallback(this, 8);
    }

    public TaggedDispatcher(NamedChannel channel,
                            MessageReceiver receiver) {
        // Goes through the (secondary, primary, kind) constructor, so the channel ends up in
        // secondary and the receiver in primary.
        this(channel, receiver, 28);
    }

    public TaggedDispatcher(WifiManager wm, ConnectivityManager cm) {
        this.kind = 23;
        this.primary = wm;
        this.secondary = cm;
    }

    /**
     * Kinds 20 and 21 only log the failure. Other kinds notify the wrapped listener before
     * stopping passive updates.
     */
    @Override
    public final void onError(String location) {
        switch (this.kind) {
            case 20:
                EDebug.l("@ AkamaiTest::requestPeriodicLocation:onFailed(): " + location);
                break;
            case 21:
                EDebug.l("@ AkamaiTest::SendToLogA:requestOneTimeLocation:onFailed: " + location);
                break;
            default:
                ((LocationResultListener) primary).onError(location);
                ((PassiveLocationHelper) secondary).stopLocationUpdates2();
        }
    }

    @Override
    public final void onBinaryMessage(final ByteBuffer message, ReadCompletion reply) {
        try {
            final Object decoded = ((PayloadCodec) ((NamedChannel) this.secondary).codec).decodeMessage(message);
            ((MessageReceiver) this.primary).onMessage(decoded, new TaggedDispatcher(this, reply, 27));
        } catch (final RuntimeException e) {
            Log.e("BasicMessageChannel#" + (String) ((NamedChannel) this.secondary).name, "Failed to handle message", e);
            reply.send(null);
        }
    }

    @Override
    public final void onEventSent(Object result) {
        // Kind 26 holds the sent SettingsConfig in primary and the helper whose queue holds it in
        // secondary. The config leaves the queue once it is sent.
        switch (this.kind) {
            case 26: {
                ((ConcurrentLinkedQueue) ((ChannelHelper) this.secondary).queue).remove((SettingsConfig) this.primary);
                if (!((ConcurrentLinkedQueue) ((ChannelHelper) this.secondary).queue).isEmpty()) {
                    Log.e("SettingsChannel",
                            "The queue becomes empty after removing config generation "
                            + String.valueOf(((SettingsConfig) this.primary).generation));
                }
                return;
            }
            default:
                // Encodes the reply with the channel codec of the outer dispatcher and forwards it.
                ((ReplySink) this.primary).send(((PayloadCodec) ((NamedChannel) ((TaggedDispatcher) this.secondary).secondary).codec).encodeMessage(result));
                return;
        }
    }

    @Override
    public final void onLocation(Location location) {
        switch (this.kind) {
            case 20:
                ((android.support.v4.media.b_2) this.secondary).c = location;
                if (location == null) {
                    EDebug.l("AkamaiTest::Can't get user location");
                    ((android.support.v4.media.b_2) this.secondary).c(true);
                    break;
                }
                EDebug.l("AkamaiTest::Got location");
                String string = ((Bundle) ((android.support.v4.media.b_2) this.secondary).b).getString("protocol");
                if (string == null) {
                    ((android.support.v4.media.b_2) this.secondary).c(true);
                } else if (string.contentEquals("UDP")) {
                    android.support.v4.media.b_2 task = (android.support.v4.media.b_2) this.secondary;
                    Context context = (Context) this.primary;
                    EDebug.l("AkamaiTest::startUDPTest()");
                    Bundle params = (Bundle) task.b;
                    TaggedHandler listener = new TaggedHandler(task, 28);
                    UdpLatencyTest udpTest = new UdpLatencyTest();
                    udpTest.running = true;
                    udpTest.timeoutMs = 10000;
                    udpTest.sentCount = 0;
                    udpTest.receivedCount = 0;
                    udpTest.lostCount = 0;
                    udpTest.listener = listener;
                    // Only with both params and context present are host, sizes and the ping
                    // runner set up. Otherwise the test starts with just the fields above.
                    if (params != null && context != null) {
                        Context applicationContext = context.getApplicationContext();
                        udpTest.host = params.getString("host", "us-east-1.probe-server.example");
                        udpTest.port = params.getInt("port", 9999);
                        int duration = params.getInt("testDuration", 360);
                        udpTest.duration = duration;
                        int sleep = udpTest.sleep = params.getInt("sleep", 25);
                        udpTest.payloadLength = params.getShort("payloadLength", (short) 47);
                        udpTest.city = params.getString("city", "");
                        // With the defaults of 360 s and 25 ms, samples gets 360000 / 25 + 100 =
                        // 14500 slots, pingCount is 370 and pingDeadline is 370000 ms. A sleep of
                        // 0 throws ArithmeticException here.
                        int durationMs = duration * 1000;
                        udpTest.samples = new PingSample[durationMs / sleep + 100];
                        params.putInt("pingCount", 10 + duration);
                        params.putInt("pingDeadline", durationMs + 10000);
                        udpTest.pingRunner = new PingRunner(applicationContext, params);
                    }
                    task.e = udpTest;
                    udpTest.start();
                    android.support.v4.media.b_2 current = (android.support.v4.media.b_2) this.secondary;
                    // The kind 16 monitor is kept in h and started only after the test has
                    // started.
                    TaggedRunnable monitor = new TaggedRunnable(current, 16);
                    Thread thread = new Thread(monitor);
                    current.h = thread;
                    thread.start();
                } else if (string.contentEquals("TCP")) {
                    android.support.v4.media.b_2 task = (android.support.v4.media.b_2) this.secondary;
                    Context context = (Context) this.primary;
                    EDebug.l("AkamaiTest::startTCPTest()");
                    Bundle params = (Bundle) task.b;
                    ProbeCallback listener = new ProbeCallback(task, 1);
                    TcpLatencyTest tcpTest = new TcpLatencyTest();
                    tcpTest.running = true;
                    tcpTest.timeoutMs = 10000;
                    // Null means not configured. It is set only when the bundle holds the key, so
                    // a missing key leaves it null rather than true.
                    tcpTest.tcpNoDelay = null;
                    tcpTest.sentCount = 0;
                    tcpTest.receivedCount = 0;
                    tcpTest.lostCount = 0;
                    tcpTest.listener = listener;
                    if (params != null) {
                        Context applicationContext = context.getApplicationContext();
                        tcpTest.host = params.getString("host", "us-east-1.probe-server.example");
                        tcpTest.port = params.getInt("port", 9999);
                        int duration = params.getInt("testDuration", 120);
                        tcpTest.duration = duration;
                        int sleep = tcpTest.sleep = params.getInt("sleep", 200);
                        tcpTest.payloadLength = params.getShort("payloadLength", (short) 47);
                        if (params.containsKey("tcpNoDelay")) {
                            tcpTest.tcpNoDelay = params.getBoolean("tcpNoDelay", true);
                        }
                        tcpTest.city = params.getString("city", "");
                        // With the defaults of 120 s and 200 ms, samples gets 120000 / 200 + 100 =
                        // 700 slots, pingCount is 130 and pingDeadline is 130000 ms.
                        int durationMs = duration * 1000;
                        tcpTest.samples = new PingSample[durationMs / sleep + 100];
                        params.putInt("pingCount", duration + 10);
                        params.putInt("pingDeadline", durationMs + 10000);
                        tcpTest.pingRunner = new PingRunner(applicationContext, params);
                    }
                    task.f = tcpTest;
                    tcpTest.start();
                    android.support.v4.media.b_2 current = (android.support.v4.media.b_2) this.secondary;
                    TaggedRunnable monitor = new TaggedRunnable(current, 16);
                    Thread thread = new Thread(monitor);
                    current.h = thread;
                    thread.start();
                } else {
                    EDebug.l("@ AkamaiTest::Wrong protocol! Exit!");
                    ((android.support.v4.media.b_2) this.secondary).c(true);
                }
                break;
            case 21:
                ((Location[]) this.primary)[0] = location;
                break;
            default:
                ((LocationResultListener) this.primary).onLocation(location);
                ((PassiveLocationHelper) this.secondary).stopLocationUpdates2();
        }
    }

    public TaggedDispatcher() {
        this(13, null);
    }

    /**
     * The second argument is never read. Kinds 5 to 7 leave both fields null, and any kind not
     * listed gets an observable state plus a future, starting in the initial state.
     */
    public TaggedDispatcher(int kind, Object ignored) {
        this.kind = kind;
        switch (this.kind) {
            case 1:
                this.primary = FlashMode.getInstance();
                HandlerRegistry registry = new HandlerRegistry();
                RequestDispatcher dispatcher = new RequestDispatcher(registry);
                this.secondary = dispatcher;
                FlashMode flashMode = (FlashMode) this.primary;
                int loginCode = RequestType.Login.code();
                LoginHandler loginHandler = new LoginHandler(flashMode, dispatcher);
                // Login requests are routed to a handler that shares the dispatcher it is
                // registered in.
                registry.handlers.put(loginCode, loginHandler);
                break;
            case 10:
                this.secondary = new HashMap<>();
                break;
            case 19:
                this.secondary = new Handler(Looper.getMainLooper());
                break;
            case 5:
            case 6:
            case 7:
                break;
            case 13:
                this.primary = null;
                // The key size stays null, so buildParameters fails until primary is set.
                this.secondary = Variant.DEFAULT;
                break;
            case 14:
                this.primary = null;
                this.secondary = null;
                // The lock is read but not held around the keystore setup.
                Object lock = KeystoreRegistry.lock;
                try {
                    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                    this.secondary = ks;
                    // A KeyStore has to be loaded before use. Any failure is rethrown unchecked,
                    // so construction fails instead of yielding an unloaded store.
                    ks.load(null);
                } catch (GeneralSecurityException | IOException ex) {
                    throw new IllegalStateException(ex);
                }
                break;
            default:
                this.primary = new c0_2();
                this.secondary = new ResultFuture();
                setState(WorkOperation.INITIAL_STATE);
                break;
        }
    }

    /**
     * The second argument is ignored.
     */
    public TaggedDispatcher(int size, int unused) {
        this(size);
    }

    // Holds a byte buffer and a protobuf output writing into it.
    public TaggedDispatcher(int size) {
        this.kind = 16;
        byte[] buffer = new byte[size];
        this.secondary = buffer;
        // The writer targets the same array kept in secondary, so the written bytes are read back
        // from secondary.
        this.primary = new com.google.crypto.tink.shaded.protobuf.p_2(buffer, size);
    }

    public TaggedDispatcher(int kind, Object primary, Object secondary) {
        this.kind      = kind;
        this.primary   = primary;
        this.secondary = secondary;
    }

    public TaggedDispatcher(Object secondary, Object primary, int kind) {
        this.kind      = kind;
        this.secondary = secondary;
        this.primary   = primary;
    }

    public final void sendFirstRound() {
        invokeOnMainThread(Boolean.TRUE, "setFirstRound");
    }

    // Posts the call to the main thread and waits up to two seconds for it.
    public final void invokeOnMainThread(Object value, String method) {
        // With no channel in primary the call returns at once, without posting or waiting.
        if ((InvokeChannel) this.primary == null) {
            Log.e("FlutterUserThreadAccess", "Channel not initialized");
            return;
        }
        Object[] result = new Object[1];
        CountDownLatch latch = new CountDownLatch(1);
        Log.d("FlutterUserThreadAccess", "Current thread before invoke: " + Thread.currentThread().getName());
        ((Handler) this.secondary).post(new FlutterInvokeTask(this, method, value, result, latch));
        try {
            // Whether the wait timed out is not checked, so this returns after two seconds at most
            // even if the task never ran.
            latch.await(2L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e("FlutterUserThreadAccess", "Interrupted waiting for ".concat(method), e);
        }
    }

    public TaggedDispatcher(GaloisField field) {
        this.kind = 17;
        this.primary = field;
        ArrayList<FieldPolynomial> arrayList = new ArrayList<FieldPolynomial>();
        this.secondary = arrayList;
        // Entry n of the list is the generator polynomial for n error correction codewords. Entry
        // 0 is the constant 1.
        arrayList.add(new FieldPolynomial(field, new int[]{1}));
    }

    public TaggedDispatcher(PendingTask task) {
        this.kind = 3;
        this.secondary = new CountDownLatch(1);
        // The latch starts at one and the callable runs on a background executor.
        TaskExecutors.background().execute(new FutureTask<>(new InitCallable(this, task)));
    }

    public TaggedDispatcher(Context context, String string, String string2) {
        this.kind = 15;
        if (string != null) {
            this.secondary = string;
            context = context.getApplicationContext();
            // Mode 0 is Context.MODE_PRIVATE. With a null file name the default shared preferences
            // file is used instead.
            this.primary = string2 == null ? PreferenceManager.getDefaultSharedPreferences(context).edit() : context.getSharedPreferences(string2, 0).edit();
            return;
        }
        throw new IllegalArgumentException("keysetName cannot be null");
    }

    public TaggedDispatcher(KeyManagerBase keyManager, Class primitiveClass) {
        this.kind = 12;
        // Void is accepted even when the manager does not list it; createPrimitive rejects it
        // later.
        if (!((Map) keyManager.primitiveFactories).keySet().contains(primitiveClass)) {
            if (!Void.class.equals(primitiveClass)) {
                throw new IllegalArgumentException(String.format("Given internalKeyMananger %s does not support primitive class %s", keyManager.toString(), primitiveClass.getName()));
            }
        }
        this.primary = keyManager;
        this.secondary = primitiveClass;
    }

    public TaggedDispatcher(PoorDominanceStats stats) {
        this.kind = 18;
        this.primary = stats;
        this.secondary = new LinkedHashMap<>();
    }

    public static TaggedDispatcher getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new TaggedDispatcher(19, null);
        }
        return sharedInstance;
    }

    public final KeyParameters buildParameters() throws GeneralSecurityException {
        Integer keySize = (Integer) this.primary;
        if (keySize == null) {
            throw new GeneralSecurityException("Key size is not set");
        }
        if ((Variant) this.secondary == null) {
            throw new GeneralSecurityException("Variant is not set");
        }
        return new KeyParameters(keySize, (Variant) this.secondary);
    }

    // Reed-Solomon encoding: fills the last ecBytes entries of data with error correction codewords.
    public final void encode(int[] data, int ecBytes) {
        // data must hold at least one data codeword followed by exactly ecBytes slots that will be
        // overwritten.
        if (ecBytes == 0) {
            throw new IllegalArgumentException("No error correction bytes");
        }
        int dataBytes = data.length - ecBytes;
        if (dataBytes <= 0) {
            throw new IllegalArgumentException("No data bytes provided");
        }
        // Extends the cached generators up to index ecBytes. Each new entry multiplies the
        // previous one by (x + alpha^(size - 1 + generatorBase)). Coefficients are stored highest
        // degree first, and XOR serves as addition in this field.
        if (ecBytes >= ((List) this.secondary).size()) {
            FieldPolynomial last = (FieldPolynomial) StringUtils.fromEnd((List) this.secondary, 1);
            for (int size = ((List) this.secondary).size(); size <= ecBytes; size++) {
                int[] factor = new int[2];
                factor[0] = 1;
                GaloisField field = (GaloisField) this.primary;
                int exponent = size - 1 + field.generatorBase;
                factor[1] = field.expTable[exponent];
                if (factor[0] == 0) {
                    int firstNonZero;
                    for (firstNonZero = 1; firstNonZero < 2 && factor[firstNonZero] == 0; firstNonZero++) {}
                    if (firstNonZero == 2) {
                        factor = new int[]{0};
                    } else {
                        int trimmedLength = 2 - firstNonZero;
                        int[] trimmed = new int[trimmedLength];
                        System.arraycopy(factor, firstNonZero, trimmed, 0, trimmedLength);
                        factor = trimmed;
                    }
                }
                GaloisField lastField = last.field;
                if (!lastField.equals(field)) {
                    throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
                }
                int[] lastCoefficients = last.coefficients;
                if (lastCoefficients[0] == 0 || factor[0] == 0) {
                    last = lastField.zero;
                } else {
                    int length = lastCoefficients.length;
                    int factorLength = factor.length;
                    int[] product = new int[length + factorLength - 1];
                    for (int i = 0; i < length; i++) {
                        int coefficient = lastCoefficients[i];
                        for (int j = 0; j < factorLength; j++) {
                            product[i + j] ^= lastField.multiply(coefficient, factor[j]);
                        }
                    }
                    last = new FieldPolynomial(lastField, product);
                }
                ((List) this.secondary).add(last);
            }
        }
        // Generators are built once and reused by later calls with the same or a smaller ecBytes.
        FieldPolynomial generator = (FieldPolynomial) ((List) this.secondary).get(ecBytes);
        int[] info = new int[dataBytes];
        System.arraycopy(data, 0, info, 0, dataBytes);
        GaloisField field = (GaloisField) this.primary;
        if (dataBytes == 0) {
            throw new IllegalArgumentException();
        }
        // Strips leading zero coefficients so the first one is nonzero; an all-zero message
        // becomes [0].
        if (dataBytes > 1 && info[0] == 0) {
            int firstNonZero;
            for (firstNonZero = 1; firstNonZero < dataBytes && info[firstNonZero] == 0; firstNonZero++) {}
            if (firstNonZero == dataBytes) {
                info = new int[]{0};
            } else {
                int trimmedLength = dataBytes - firstNonZero;
                int[] trimmed = new int[trimmedLength];
                System.arraycopy(info, firstNonZero, trimmed, 0, trimmedLength);
                info = trimmed;
            }
        }
        if (ecBytes < 0) {
            throw new IllegalArgumentException();
        }
        int infoLength = info.length;
        // The trailing zeros multiply the message by x^ecBytes before dividing.
        int[] shifted = new int[infoLength + ecBytes];
        for (int i = 0; i < infoLength; i++) {
            shifted[i] = field.multiply(info[i], 1);
        }
        FieldPolynomial remainder = new FieldPolynomial(field, shifted);
        if (!field.equals(generator.field)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        }
        int[] generatorCoefficients = generator.coefficients;
        if (generatorCoefficients[0] == 0) {
            throw new IllegalArgumentException("Divide by 0");
        }
        int generatorDegree = generator.degree();
        int leadingTerm = generatorCoefficients[generatorCoefficients.length - 1 - generatorDegree];
        if (leadingTerm == 0) {
            throw new ArithmeticException();
        }
        // The inverse is alpha^(size - 1 - log), because alpha^(size - 1) is 1. For example, with
        // size 256 and a log of 3 the inverse is expTable[252].
        int logLeading = field.logTable[leadingTerm];
        int inverseIndex = field.size - logLeading - 1;
        int inverseLeading = field.expTable[inverseIndex];
        FieldPolynomial quotient;
        FieldPolynomial zero = quotient = field.zero;
        FieldPolynomial term;
        // Long division runs until the remainder's degree falls below the generator's or the
        // remainder becomes zero. Only the remainder is used afterwards.
        for (; remainder.degree() >= generator.degree(); remainder = remainder.addOrSubtract(term)) {
            int[] remainderCoefficients = remainder.coefficients;
            if (remainderCoefficients[0] == 0) {
                break;
            }
            int degreeDifference = remainder.degree() - generator.degree();
            int remainderDegree = remainder.degree();
            int scale = field.multiply(remainderCoefficients[remainderCoefficients.length - 1 - remainderDegree], inverseLeading);
            if (degreeDifference < 0) {
                throw new IllegalArgumentException();
            }
            GaloisField generatorField = generator.field;
            if (scale == 0) {
                term = generatorField.zero;
            } else {
                int generatorLength = generatorCoefficients.length;
                // The extra zero slots shift the scaled generator up by degreeDifference.
                int[] product = new int[generatorLength + degreeDifference];
                for (int i = 0; i < generatorLength; i++) {
                    product[i] = generatorField.multiply(generatorCoefficients[i], scale);
                }
                term = new FieldPolynomial(generatorField, product);
            }
            if (degreeDifference < 0) {
                throw new IllegalArgumentException();
            }
            FieldPolynomial monomial;
            if (scale == 0) {
                monomial = zero;
            } else {
                degreeDifference++;
                int[] monomialCoefficients = new int[degreeDifference];
                monomialCoefficients[0] = scale;
                monomial = new FieldPolynomial(field, monomialCoefficients);
            }
            quotient = quotient.addOrSubtract(monomial);
        }
        int[] remainderCoefficients = (new FieldPolynomial[]{quotient, remainder})[1].coefficients;
        // The remainder can be shorter than ecBytes when its high terms are zero. For example,
        // with ecBytes 10 and an 8-term remainder, two zeros come first and then the 8 terms.
        int padding = ecBytes - remainderCoefficients.length;
        for (int i = 0; i < padding; i++) {
            data[dataBytes + i] = 0;
        }
        System.arraycopy(remainderCoefficients, 0, data, dataBytes + padding, remainderCoefficients.length);
    }

    public final void setState(OperationState state) {
        ((c0_2) this.primary).i(state);
        if (state instanceof CompletedState) {
            ((ResultFuture) this.secondary).complete((CompletedState) state);
        } else if (state instanceof FailedState) {
            FailedState failed = (FailedState) state;
            ((ResultFuture) this.secondary).fail(failed.cause);
        }
    }

    // Reads the hidden hotspot state through reflection.
    public final WifiApState getWifiApState() {
        try {
            int n10 = (Integer) ((WifiManager) this.primary).getClass().getMethod("getWifiApState").invoke((WifiManager) this.primary);
            int index = n10 >= 10 ? n10 - 10 : n10;
            return ((WifiApState[]) WifiApState.class.getEnumConstants())[index];
        }
        catch (Exception exception) {
            Log.e(TaggedDispatcher.class.toString(), "", exception);
            return WifiApState.WIFI_AP_STATE_FAILED;
        }
    }

    public static String formatIpv4(int address) {
        return StringUtils.formatWithArgs(new Object[]{address & 0xff, address >> 8 & 0xff, address >> 16 & 0xff, address >> 24 & 0xff}, 4, "%d.%d.%d.%d",
                "format(format, *args)");
    }

    /**
     * On API 31 and above, the first link address of the active network that contains a dot is
     * returned. Below that, the Wi-Fi connection address is used, where 0 means none. Both paths
     * return null when nothing is found.
     */
    public final String getIpAddress() {
        int sdk = Build.VERSION.SDK_INT;
        String ip = null;
        if (sdk >= 31) {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.secondary;
            LinkProperties linkProperties;
            Iterable linkAddresses;
            if (connectivityManager != null && (linkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork())) != null) {
                linkAddresses = linkProperties.getLinkAddresses();
            } else {
                linkAddresses = null;
            }
            if (linkAddresses != null) {
                Iterator iterator = linkAddresses.iterator();
                Object candidate;
                String hostAddress;
                // Finds the first IPv4 address.
                do {
                    if (!iterator.hasNext()) {
                        candidate = null;
                        break;
                    }
                    candidate = iterator.next();
                    hostAddress = ((LinkAddress) candidate).getAddress().getHostAddress();
                } while (hostAddress == null || !StringSearch.contains(hostAddress, '.'));
                LinkAddress linkAddress = (LinkAddress) candidate;
                if (linkAddress != null) {
                    InetAddress inetAddress = linkAddress.getAddress();
                    if (inetAddress != null) {
                        return inetAddress.getHostAddress();
                    }
                }
                return ip;
            }
        } else {
            WifiInfo wifiInfo = ((WifiManager) this.primary).getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            if (ipAddress != 0) {
                ip = formatIpv4(ipAddress);
            }
        }
        return ip;
    }

    // Restores the enabled flag saved by suspendGesture.
    public final void restoreGesture(GestureKind gesture) {
        // Removing the saved flag makes a second restore a no-op, and a gesture that was never
        // suspended is left untouched.
        Boolean saved = (Boolean) ((Map) this.secondary).remove(gesture);
        if (saved != null) {
            boolean enabled = saved;
            GestureHandler handler;
            // Case 1 selects the primary handler; every other gesture maps to the secondary
            // handler.
            switch (GestureKindSwitch.ORDINALS[gesture.ordinal()]) {
                case 1:
                    handler = (PrimaryGestureHandler) ((PoorDominanceStats) this.primary).primaryHandler;
                    break;
                default:
                    handler = (SecondaryGestureHandler) ((PoorDominanceStats) this.primary).secondaryHandler;
                    break;
            }
            handler.enabled = enabled;
            // Disabling a gesture that is in progress marks it for reset.
            if (!enabled && handler.active) {
                handler.needsReset = true;
            }
        }
    }

    public final void requestWriteSettings(boolean enable) {
        Context context = (Context) this.secondary;
        // The settings screen opens whenever enable is true, even if permission is already
        // granted. NEW_TASK lets a non-Activity context start it.
        if (enable || !Settings.System.canWrite(context)) {
            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            writeSettingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
            writeSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(writeSettingsIntent);
        }
    }

    public final void geocode(String string, GeocodeCallback callback) {
        Context context = (Context) this.primary;
        Locale locale;
        // A null locale uses the Geocoder's default locale.
        Geocoder geocoder = (locale = (Locale) this.secondary) != null ? new Geocoder(context, locale) : new Geocoder(context);
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 33) {
            GeocoderCompat.geocode(geocoder, string, new GeocodeResultAdapter(callback, 0));
        } else {
            try {
                // Before API 33, this lookup blocks the calling thread and asks for at most 5
                // results. Only IOException is reported through onError.
                callback.onGeocode(geocoder.getFromLocationName(string, 5));
            }
            catch (IOException iOException) {
                callback.onError(iOException.getMessage());
            }
        }
    }

    // Saves the current enabled flag and disables the gesture.
    public final void suspendGesture(GestureKind gesture) {
        GestureHandler handler;
        switch (GestureKindSwitch.ORDINALS[gesture.ordinal()]) {
            case 1:
                handler = (PrimaryGestureHandler) ((PoorDominanceStats) this.primary).primaryHandler;
                break;
            default:
                handler = (SecondaryGestureHandler) ((PoorDominanceStats) this.primary).secondaryHandler;
                break;
        }
        Boolean enabled = handler.enabled;
        ((Map) this.secondary).put(gesture, enabled);
        handler.enabled = false;
        if (handler.active) {
            handler.needsReset = true;
        }
    }

    public final Object createPrimitive(com.google.crypto.tink.shaded.protobuf.b_2 key) throws GeneralSecurityException {
        // Void is checked before validation, so no key is validated for it.
        if (Void.class.equals((Class) this.secondary)) {
            throw new GeneralSecurityException("Cannot create a primitive for Void");
        }
        ((KeyManagerBase) this.primary).validateKey(key);
        return ((KeyManagerBase) this.primary).getPrimitive(key, (Class) this.secondary);
    }

    public final KeyDataRecord newKeyData(com.google.crypto.tink.shaded.protobuf.k_2 format) throws GeneralSecurityException {
        try {
            KeyFormatFactory factory = ((KeyManagerBase) this.primary).keyFactory();
            TaggedHandler handler = new TaggedHandler(factory, 24);
            // The format is parsed and validated before any key is created.
            com.google.crypto.tink.shaded.protobuf.a0_2 keyFormat = ((FormatKeyFactory) factory).parseKeyFormat(format);
            ((FormatKeyFactory) handler.target).validateKeyFormat(keyFormat);
            com.google.crypto.tink.shaded.protobuf.a0_2 key = ((FormatKeyFactory) handler.target).createKey(keyFormat);
            y_2 builder = KeyDataRecord.newBuilder();
            String typeName = ((KeyManagerBase) this.primary).getKeyType();
            builder.f();
            KeyDataRecord.setTypeName((KeyDataRecord) builder.b, typeName);
            com.google.crypto.tink.shaded.protobuf.j_2 serialized;
            try {
                int size = key.b(null);
                // The output array is sized before the key is written into it, and the check below
                // rejects a write that does not fill it exactly.
                TaggedDispatcher buffer = new TaggedDispatcher(size, 0);
                key.g((com.google.crypto.tink.shaded.protobuf.p_2) buffer.primary);
                com.google.crypto.tink.shaded.protobuf.p_2 output = (com.google.crypto.tink.shaded.protobuf.p_2) buffer.primary;
                if (output.c - output.d != 0) {
                    throw new IllegalStateException("Did not write as much data as expected.");
                }
                serialized = new com.google.crypto.tink.shaded.protobuf.j_2((byte[]) buffer.secondary);
            } catch (IOException e) {
                // A write failure is rethrown unchecked rather than as a GeneralSecurityException.
                throw new RuntimeException(key.d("ByteString"), e);
            }
            builder.f();
            KeyDataRecord.setValue((KeyDataRecord) builder.b, serialized);
            KeyMaterialKind materialType = ((KeyManagerBase) this.primary).getKeyMaterialType();
            builder.f();
            KeyDataRecord.setMaterialType((KeyDataRecord) builder.b, materialType);
            return (KeyDataRecord) builder.b();
        } catch (InvalidProtocolBufferException e) {
            // A format that cannot be parsed is reported as a GeneralSecurityException.
            throw new GeneralSecurityException("Unexpected proto", e);
        }
    }

    // Lazily reads the backend names from the service metadata, then instantiates the requested one.
    public final CctBackendFactory get(String string) {
        // The name map is built once and cached, even when empty, so the metadata is read only on
        // the first call.
        if ((Map) this.secondary == null) {
            Context context = (Context) this.primary;
            BaseBundle bundle;
            try {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager == null) {
                    Log.w((String)"BackendRegistry", (String)"Context has no PackageManager.");
                    bundle = null;
                } else {
                    // 128 is PackageManager.GET_META_DATA; without it metaData is null.
                    ServiceInfo serviceInfo = packageManager.getServiceInfo(new ComponentName(context, TransportBackendDiscovery.class), 128);
                    if (serviceInfo != null) {
                        bundle = serviceInfo.metaData;
                    } else {
                        Log.w((String)"BackendRegistry", (String)"TransportBackendDiscovery has no service info.");
                        bundle = null;
                    }
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                Log.w((String)"BackendRegistry", (String)"Application info not found.");
                bundle = null;
            }
            Map backends;
            if (bundle == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.");
                backends = Collections.emptyMap();
            } else {
                HashMap backendNames = new HashMap<>();
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    // A metadata entry of "backend:a.B" with the value "x, y" maps both "x" and
                    // "y" to the class "a.B". Eight characters are cut to remove the prefix. Blank
                    // names are skipped, and a name listed twice keeps whichever entry is read
                    // last.
                    if (value instanceof String && key.startsWith("backend:")) {
                        String[] names = ((String) value).split(",", -1);
                        for (String name : names) {
                            String trimmed = name.trim();
                            if (!trimmed.isEmpty()) {
                                backendNames.put(trimmed, key.substring(8));
                            }
                        }
                    }
                }
                backends = backendNames;
            }
            this.secondary = backends;
        }
        // Unknown names return null. A class that cannot be loaded or built is logged and also
        // returns null.
        String s2 = (String)((Map)this.secondary).get((Object)string);
        if (s2 == null) {
            return null;
        }
        try {
            Class<?> c10 = Class.forName(s2).asSubclass(CctBackendFactory.class);
            return (CctBackendFactory)c10.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
        }
        catch (ClassNotFoundException classNotFoundException) {
            Log.w((String)"BackendRegistry", (String)String.format((String)"Class %s is not found.", s2), (Throwable)classNotFoundException);
        }
        catch (IllegalAccessException illegalAccessException) {
            Log.w((String)"BackendRegistry", (String)String.format((String)"Could not instantiate %s.", s2), (Throwable)illegalAccessException);
        }
        catch (InstantiationException instantiationException) {
            Log.w((String)"BackendRegistry", (String)String.format((String)"Could not instantiate %s.", s2), (Throwable)instantiationException);
        }
        catch (NoSuchMethodException noSuchMethodException) {
            Log.w((String)"BackendRegistry", (String)String.format((String)"Could not instantiate %s", s2), (Throwable)noSuchMethodException);
        }
        catch (InvocationTargetException invocationTargetException) {
            Log.w((String)"BackendRegistry", (String)String.format((String)"Could not instantiate %s", s2), (Throwable)invocationTargetException);
        }
        return null;
    }

    @Override
    public final Object execute() {
        EventUploader uploader = (EventUploader) this.primary;
        DeliveryContext deliveryContext = (DeliveryContext) this.secondary;
        EventStore store = (EventStore) uploader.store;
        // The store query runs inside one store transaction.
        return store.runInTransaction(new StoreQuery(store, deliveryContext, 0));
    }

    @Override
    public final Object get() {
        // Both providers are asked on every call, so each call builds a new factory.
        Context context = (Context) ((ValueProvider) this.primary).get();
        Object settings = ((ValueProvider) this.secondary).get();
        return new CreationContextFactory(context, (BackendSettings) settings);
    }

    public TaggedDispatcher(Context context, int kind) {
        this.kind = kind;
        // Kind 8 keeps only the context, with no locale, so geocode uses the default. Kind 24
        // keeps the context in secondary and its WifiManager in primary, and any other kind keeps
        // just the context.
        if (kind != 8) {
            if (kind != 24) {
                this.primary = context;
                return;
            }
            this.secondary = context;
            this.primary = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        } else {
            this.secondary = null;
            this.primary = context;
        }
    }
}
