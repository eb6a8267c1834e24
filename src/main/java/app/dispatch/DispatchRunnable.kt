/*
 * Runs one of many short deferred actions, chosen by caseId, on up to four untyped captured
 * arguments, so callers can post varied work as a single Runnable type. Each branch casts the
 * arguments it needs, so a wrong argument mix fails with ClassCastException only when run, not
 * when built. Case 3 feeds case 4: a failed GeoJSON update builds a new instance with caseId 4 and
 * posts it to a handler. Case 8 writes to the shared CorePlugin.extraValues map and blocks on a
 * nested task. The WebView branches forward client events over Flutter channels with no-op
 * callbacks.
 */
package app.dispatch

import android.net.http.SslError
import android.os.Looper
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.None
import com.mapbox.maps.GeoJSONSourceData
import com.mapbox.maps.MapLoadingError
import com.mapbox.maps.MapLoadingErrorType
import com.mapbox.maps.MapboxLogger
import com.mapbox.maps.MapboxStyleManager
import com.mapbox.maps.mapbox_maps.offline.OfflineController

import io.flutter.plugins.camera.Messages.FlutterError
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin

import java.util.Date
import java.util.Locale

import webview.ClientBridge
import webview.ClientProxy
import webview.ProxyRegistrar
import webview.ReplyCallback
import webview.WebViewError

import org.json.JSONObject

import app.bradania.BradaNiaUtils
import app.viewport.StatusChangeReason
import channels.ReplyChannel
import events.PredictedEvents
import firebase.CoreOptions
import firebase.CorePlugin
import firebase.InitializedApp
import messaging.Messenger
import model.ModelTask
import model.Models
import prediction.ClickListener
import prediction.FeatureBuilder
import prediction.PredictionHistory
import replies.ReplyHandler
import replies.ReplyResult
import safety.HandlerSafetyUtils
import sdk.Sdk
import sources.SourceDataUpdater
import support.Checks
import util.AppInfo
import work.WorkRunnable

/**
 * Runs one of several small deferred calls, selected by [caseId], with up to four captured arguments.
 */
class DispatchRunnable(
  val arg0: Any?,
  val arg1: Any?,
  val arg2: Any?,
  val arg3: Any?,
  val caseId: Int,
) : Runnable {

  override fun run() {
    // Any caseId outside 0 to 15, including negative values, falls through to the else branch.
    when (caseId) {
      0 -> {
        val exposureMode = arg0 as PendingEvent
        val viewModel = arg1 as EventDispatcher
        val infoProvider = arg2 as EventInfo
        val isTripEnded = arg3 as EventPayload
        // Only the event field of the pending item is passed on; the other two arguments go
        // through unchanged.
        viewModel.deliver(exposureMode.event, infoProvider, isTripEnded)
      }
      1 -> {
        val jsonObject = arg0 as JSONObject
        val btnText = arg1 as String
        val listener = arg2 as ClickListener
        val path = arg3 as String
        // If the crash flag is already set for ClickListener, the whole prediction step is
        // skipped.
        if (HandlerSafetyUtils.isCrashing(ClickListener::class.java)) {
          return
        }
        // The inner catch silently drops any Exception. Only non-Exception Throwables, such as
        // Errors, reach the outer catch and are reported.
        try {
          try {
            // The !! throws if appName returns null, and the inner catch absorbs that. The value
            // is the lowercased app name in the default locale and feeds both feature builders.
            val viewHierarchy: String = AppInfo.appName(Sdk.applicationContext())!!.lowercase(Locale.getDefault())
            val textFeatures = FeatureBuilder.denseFeatures(viewHierarchy, jsonObject)
            val btnTextFeatures = FeatureBuilder.textFeature(btnText, listener.screenName, viewHierarchy)
            // The check comes after btnTextFeatures is already built. Null dense features end the
            // step before the model is called.
            if (textFeatures == null) {
              return
            }
            // Each array holds one row, so the result has one prediction per input. A null result
            // ends the step silently.
            val jsonArray = Models.predict(
              ModelTask.MTML_APP_EVENT_PREDICTION,
              arrayOf(textFeatures),
              arrayOf(btnTextFeatures),
            ) ?: return
            val predictedEvent = jsonArray[0]
            // Every prediction is recorded, including "other", but only other labels go on to
            // processing.
            PredictionHistory.add(path, predictedEvent)
            if (predictedEvent != "other") {
              PredictedEvents.process(predictedEvent, btnText, textFeatures)
            }
          } catch (ignored: Exception) {
          }
        } catch (t: Throwable) {
          HandlerSafetyUtils.handleThrowable(ClickListener::class.java, t)
        }
      }
      2 -> {
        val sink = arg0 as streams.MainThreadSink
        val str1 = arg1 as String
        val str2 = arg2 as String
        val details = arg3
        sink.delegate.error(str1, str2, details)
      }
      3 -> {
        val styleManager = arg0 as MapboxStyleManager
        val dataSource = arg1 as SourceDataUpdater
        val geoJSONSource = arg2 as String
        val value = arg3 as GeoJSONSourceData
        // Both variables are set on every path, so the check below sees either a returned result
        // or a thrown error.
        var expected: Expected<String, None>?
        var throwable: Throwable?
        try {
          expected = styleManager.setStyleGeoJSONSourceData(dataSource.sourceId, geoJSONSource, value)
          throwable = null
        } catch (t: Throwable) {
          throwable = t
          expected = null
        }
        // && binds before ||, so this reads as "returned an error, or threw". A non-error result
        // with no throw logs and posts nothing.
        if (expected != null && expected.isError || throwable != null) {
          val errorJson = JSONObject().apply {
            put("dataId", geoJSONSource)
            // Uses the returned error when the call returned, otherwise the message of the thrown
            // Throwable.
            put("message", "setStyleGeoJSONSourceData error: " + (expected?.error ?: throwable?.message))
          }.toString()
          // The time is taken at the failure, before posting, so the reported error carries the
          // failure time rather than the delivery time.
          val errorTime = Date()
          MapboxLogger.logE("GeoJsonSource", errorJson)
          // Posting runs the report on the updater's handler thread. The argument order matches
          // the casts in case 4.
          dataSource.handlerLazy.value.post(DispatchRunnable(styleManager, errorJson, dataSource, errorTime, 4))
        }
      }
      4 -> {
        val styleManager = arg0 as MapboxStyleManager
        val errorJson = arg1 as String
        val dataSource = arg2 as SourceDataUpdater
        val source = arg3 as Date
        val errorMessage: String? = null
        // Reports a SOURCE-type error with the JSON text as its message, the updater's source ID,
        // a null fourth field and the failure time.
        styleManager.mapLoadingErrorDelegate.sendMapLoadingError(
          MapLoadingError(MapLoadingErrorType.SOURCE, errorJson, dataSource.sourceId, errorMessage, source)
        )
      }
      5 -> {
        @Suppress("UNCHECKED_CAST")
        val offlineController = arg0 as (Any?) -> Unit
        val regionID = arg1 as Expected<*, *>
        val oldState = arg2 as OfflineController
        val newState = arg3 as String
        // The captured arguments are passed in a different order than they were stored.
        OfflineController.j(oldState, offlineController, newState, regionID)
      }
      6 -> {
        Checks.check(arg0)
        val previousStatus = arg1 as BradaNiaUtils
        val currentStatus = arg2 as BradaNiaUtils
        val reason = arg3 as StatusChangeReason
        throw NullPointerException()
      }
      7 -> {
        val result = arg0 as ReplyResult
        val code = arg1 as String
        val message = arg2 as String
        // arg3 is passed uncast as the details and may be null. The result object is then cast to
        // ReplyHandler to receive the error.
        val error = FlutterError(code, message, arg3)
        (result as ReplyHandler).onError(error)
      }
      8 -> {
        val results = arg0 as CorePlugin
        val x = arg1 as CoreOptions
        val filterId = arg2 as String
        @Suppress("UNCHECKED_CAST")
        val state = arg3 as TaskCompletionSource<InitializedApp>
        try {
          // Copies each CoreOptions field into the builder.
          val firebaseOptions = FirebaseOptions.Builder()
            .setApiKey(x.apiKey)
            .setApplicationId(x.appId)
            .setDatabaseUrl(x.databaseUrl)
            .setGcmSenderId(x.senderId)
            .setProjectId(x.projectId)
            .setStorageBucket(x.storageBucket)
            .setGaTrackingId(x.trackingId)
            .build()
          try {
            // Looper.prepare throws if this thread already has a Looper. Ignoring that lets such a
            // thread carry on.
            Looper.prepare()
          } catch (ignored: Exception) {
          }
          val extraValue = x.extraValue
          if (extraValue != null) {
            // The extra value is stored before initialization, keyed by the same filterId that
            // names the FirebaseApp.
            CorePlugin.extraValues.put(filterId, extraValue)
          }
          val app = FirebaseApp.initializeApp(results.applicationContext, firebaseOptions, filterId)
          val isInitialized = TaskCompletionSource<InitializedApp>()
          // A fresh source is completed by the work runnable, which runs with caseId 23 on the
          // shared cached pool.
          FlutterFirebasePlugin.cachedThreadPool.execute(WorkRunnable(results, app, isInitialized, 23))
          // Tasks.await blocks this thread until that source completes. Its result, or its failure
          // as a thrown exception, becomes the outcome of state.
          state.setResult(Tasks.await(isInitialized.task))
        } catch (e: Exception) {
          // Any Exception from building, initializing or waiting completes state with that
          // exception, so its waiter is not left pending.
          state.setException(e)
        }
      }
      9 -> {
        val curr = arg0 as ClientBridge
        throw NullPointerException()
      }
      10 -> {
        val x = arg0 as ClientBridge
        throw NullPointerException()
      }
      11 -> {
        val x = arg0 as ClientBridge
        throw NullPointerException()
      }
      12 -> {
        val x = arg0 as ClientBridge
        throw NullPointerException()
      }
      13 -> {
        val proxy = arg0 as ClientProxy
        val view = arg1 as WebView
        val request = arg2 as WebResourceRequest
        val errorResponse = arg3 as WebResourceResponse
        // The reply from Dart is discarded by the no-op callback; the same holds for the two
        // branches below.
        proxy.api.onReceivedHttpError(proxy, view, request, errorResponse) { _ -> }
      }
      14 -> {
        val proxy = arg0 as ClientProxy
        val view = arg1 as WebView
        val isDialog = arg2 as Message
        val isUserGesture = arg3 as Message
        // The two Message arguments are forwarded in the order they were captured.
        proxy.api.onFormResubmission(proxy, view, isDialog, isUserGesture) { _ -> }
      }
      15 -> {
        val proxy = arg0 as ClientProxy
        val view = arg1 as WebView
        val handler = arg2 as SslErrorHandler
        val error = arg3 as SslError
        proxy.api.onReceivedSslError(proxy, view, handler, error) { _ -> }
      }
      else -> {
        val proxy = arg0 as ClientProxy
        val view = arg1 as WebView
        val request = arg2 as WebResourceRequest
        val error = arg3 as WebResourceError
        // A no-op callback, so both the ignore failure and any reply are dropped.
        val callback: (Result<Unit>) -> Unit = { _ -> }
        val api = proxy.api
        val registrar = api.registrar as ProxyRegistrar
        // When calls to Dart are being ignored, nothing is sent over the channel.
        if (registrar.ignoreCallsToDart) {
          callback(Result.failure(WebViewError("ignore-calls-error", "Calls to Dart are being ignored.", "")))
        } else {
          val messenger = registrar.binaryMessenger as Messenger
          val codec = registrar.codec()
          // The four values travel as one list in the order proxy, view, request, error, and the
          // reply callback is given the same channel name.
          ReplyChannel(
            messenger,
            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError",
            codec,
            null,
          ).send(
            listOf(proxy, view, request, error),
            ReplyCallback(
              callback,
              "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError",
              1,
            ),
          )
        }
      }
    }
  }
}
