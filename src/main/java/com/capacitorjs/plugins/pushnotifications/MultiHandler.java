/*
 * Routes many unrelated callback interfaces through one class: the integer kind and the untyped
 * target given to the constructor decide what each callback does, and each branch casts target to
 * the type it needs. The callbacks cover task completion, web messages, window insets, SQLite jobs
 * on an event store, permission and file-chooser results, a gzip JSON upload over HTTP, IME
 * content commits and splash exit. Only onComplete, onApplyWindowInsets and execute look at kind.
 * The other methods cast target to one fixed type, so a handler has to be built with a target that
 * fits the callback it is passed to, or a ClassCastException follows. Both fields are final and
 * set once in the constructor.
 */
package com.capacitorjs.plugins.pushnotifications;

import webmessage.MessageData;
import webmessage.MessageHandler;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.emoji2.text.s_2;

import shared.RequestEncoder;
import shared.ResultCallback;

import backend.BackendResponse;
import backend.TransportBackend;

import com.getcapacitor.e_2;
import com.getcapacitor.h_2;
import com.getcapacitor.o_2;
import com.getcapacitor.plugin.SystemBars;
import com.getcapacitor.z_2;
import com.milavan.app.DeviceFilesPlugin;
import com.milavan.app.EmbeddedBrowserPlugin;
import com.milavan.app.MainActivity;
import com.milavan.app.SaveResultListener;

import core.Holder;

import encoding.EncodingException;

import functions.Selector;

import input.InputContent;

import json.EncoderConfig;
import json.JsonWriterEncoder;

import viewcompat.ContentInfoBuilder;
import viewcompat.InsetsListener;
import viewcompat.LegacyContentInfoBuilder;
import viewcompat.ViewContentHelper;
import viewcompat.WindowInsetsData;

import logging.Logger;

import widget.InputConnectionHost;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import transport.BatchedRequest;
import transport.CountParser;

import metrics.ClientMetrics;
import metrics.DropReason;

import model.EventRecord;

import messaging.EventAccumulator;
import messaging.IntentHelper;
import messaging.TaskHolder;

import permission.PermissionCallback;

import persistence.SqliteEventStore;

import result.FileChooserResult;
import result.ResultListener;

import splash.SplashViewProvider;

import sync.TaskBody;

import tasks.CompletionListener;
import tasks.PendingTask;

import tracing.TraceLog;

import session.SessionHolder;

// Shared callback implementation; "kind" selects which behaviour runs for "target".
public final class MultiHandler implements CompletionListener, o_2, MessageHandler, InsetsListener,
    SaveResultListener, ResultListener, TaskBody, PermissionCallback {
  /**
   * Chooses a branch in onComplete (0, 10, 11), onApplyWindowInsets (3) and execute (13, 14, 15);
   * any other value falls through to that method's default branch.
   */
  public final int kind;

  /**
   * Object the chosen branch acts on, so its runtime type must match the kind: for example, kind
   * 10 needs an Intent and kind 14 an SqliteEventStore.
   */
  public final Object target;

  @Override
  public void onComplete(PendingTask task) {
    // Only kind 0 passes the task on; kinds 10 and 11 and the default branch never inspect the
    // task.
    switch (kind) {
      case 0:
        PushNotificationsPlugin.b((PushNotificationsPlugin) target, task);
        return;
      case 10:
        IntentHelper.handleIntent((Intent) target);
        return;
      case 11:
        ((TaskHolder) target).completion.setResult(null);
        return;
      default:
        {
          ((ScheduledFuture<?>) target).cancel(false);
          return;
        }
    }
  }

  @Override
  public void onFinished(Uri uri, Exception exception) {
    DeviceFilesPlugin.handleUriError((DeviceFilesPlugin) target, uri, exception);
  }

  @Override
  public void onMessage(WebView webView, MessageData messageData, Uri uri,
      boolean enable, ResultCallback resultCallback) {
    // Messages marked enable are posted first, and only then is resultCallback stored on the
    // handler.
    z_2 handler = (z_2) target;
    if (enable) {
      handler.postMessage(messageData.getData());
      handler.d = resultCallback;
      return;
    }
    // Otherwise the message is dropped with only a warning, and resultCallback is neither stored
    // nor called.
    Logger.warn("Plugin execution is allowed in Main Frame only");
  }

  @Override
  public WindowInsetsData onApplyWindowInsets(View view, WindowInsetsData webWindowInsets) {
    switch (kind) {
      case 3:
        {
          return SystemBars.b((SystemBars) this.target, view, webWindowInsets);
        }
      default:
        {
          // Gives the view negative margins equal to the parent's padding so it reaches past the
          // padded area; for example, a left padding of 16 gives a left margin of -16. The insets
          // are returned unchanged, and the cast requires FrameLayout layout params.
          ViewGroup viewGroup = (ViewGroup) target;
          int i = MainActivity.ZERO_VALUE;
          FrameLayout.LayoutParams layoutParams =
              (FrameLayout.LayoutParams) view.getLayoutParams();
          layoutParams.setMargins(
              -viewGroup.getPaddingLeft(),
              -viewGroup.getPaddingTop(),
              -viewGroup.getPaddingRight(),
              -viewGroup.getPaddingBottom());
          return webWindowInsets;
        }
    }
  }

  @Override
  public Object execute() {
    switch (kind) {
      case 13:
        {
          // Reads every dropped-event count inside one transaction; the h_2 object built from the
          // store, the map and the accumulator handles the rows, and what it returns becomes the
          // metrics.
          SqliteEventStore eventStore = (SqliteEventStore) target;
          int defaultCode = ClientMetrics.DEFAULT_CODE;
          EventAccumulator accumulator = new EventAccumulator();
          accumulator.source = null;
          accumulator.target = new ArrayList<>();
          accumulator.extra = null;
          accumulator.label = "";
          HashMap map = new HashMap<>();
          SQLiteDatabase database = eventStore.getDatabase();
          database.beginTransaction();
          ClientMetrics metrics;
          try {
            metrics = (ClientMetrics) SqliteEventStore.tryWithCursor(
                database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                    new String[0]),
                new h_2(eventStore, map, accumulator, 5));
            database.setTransactionSuccessful();
          } finally {
            database.endTransaction();
          }
          return metrics;
        }
      case 14:
        {
          SqliteEventStore eventStore = (SqliteEventStore) target;
          // Events older than maxAgeMillis are expired; for example, with a clock time of 100000
          // and a maxAgeMillis of 60000 the cutoff is 40000, so rows with timestamp_ms below 40000
          // are counted and then deleted.
          long cutoff = eventStore.clock.getTime() - eventStore.config.maxAgeMillis;
          SQLiteDatabase database = eventStore.getDatabase();
          database.beginTransaction();
          int deleted;
          try {
            String[] args = {String.valueOf(cutoff)};
            // The per-transport counts are recorded as MESSAGE_TOO_OLD drops before the delete, in
            // the same transaction and with the same args, so the recorded totals match the rows
            // removed.
            Cursor cursor = database.rawQuery(
                "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                args);
            try {
              while (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                String transportName = cursor.getString(1);
                eventStore.recordDroppedEvents(count, DropReason.MESSAGE_TOO_OLD, transportName);
              }
            } finally {
              cursor.close();
            }
            // Returns the number of deleted rows, which is 0 when nothing is older than the
            // cutoff.
            deleted = database.delete("events", "timestamp_ms < ?", args);
            database.setTransactionSuccessful();
          } finally {
            database.endTransaction();
          }
          return deleted;
        }
      case 15:
        {
          // Clearing the dropped-event table and stamping the upload time share one transaction,
          // so if either statement throws, both are rolled back.
          SqliteEventStore eventStore = (SqliteEventStore) ((SessionHolder) target).store;
          SQLiteDatabase database = eventStore.getDatabase();
          database.beginTransaction();
          try {
            database.compileStatement("DELETE FROM log_event_dropped").execute();
            database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms="
                + eventStore.clock.getTime()).execute();
            database.setTransactionSuccessful();
          } finally {
            database.endTransaction();
          }
          return null;
        }
      default:
        {
          // The accumulator's source is queried with Selector(16), and each record is handed to
          // the object in accumulator.target together with 1 and false.
          EventAccumulator accumulator = (EventAccumulator) target;
          for (EventRecord event :
              (Iterable<EventRecord>) ((SqliteEventStore) accumulator.source).query(new Selector(16))) {
            ((s_2) accumulator.target).t(event, 1, false);
          }
          return null;
        }
    }
  }

  @Override
  public void onPermissionResult(Boolean enable) {
    // Grants every resource the request asked for, or denies them all; a null Boolean would throw
    // when unboxed.
    PermissionRequest permissionRequest = (PermissionRequest) target;
    if (enable) {
      permissionRequest.grant(permissionRequest.getResources());
      return;
    }
    permissionRequest.deny();
  }

  @Override
  public void onResult(Object fileChooserResult) {
    EmbeddedBrowserPlugin.handleFileChooserResult((EmbeddedBrowserPlugin) target,
        (FileChooserResult) fileChooserResult);
  }

  @Override
  public Object h(e_2 call) {
    // Ignores call and returns target as it is.
    return target;
  }

  /**
   * Status rules: connection failure gives 500, an encoding or write failure gives 400, a 301, 302
   * or 307 returns the Location URL, any other non-200 code is returned as is, and 200 parses a
   * wait time from the body.
   */
  public BackendResponse upload(s_2 uploadRequest) throws IOException {
    TransportBackend backend = (TransportBackend) target;
    URL url = (URL) uploadRequest.c;
    String tag = TraceLog.tag("CctTransportBackend");
    if (Log.isLoggable(tag, 4)) {
      Log.i(tag, String.format("Making request to: %s", url));
    }
    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
    // The connect timeout is fixed at 30 seconds, while the read timeout comes from the backend.
    httpURLConnection.setConnectTimeout(30000);
    httpURLConnection.setReadTimeout(backend.readTimeout);
    httpURLConnection.setDoOutput(true);
    // Redirects are not followed here, so the caller gets the 301, 302 or 307 code together with
    // the Location URL instead.
    httpURLConnection.setInstanceFollowRedirects(false);
    httpURLConnection.setRequestMethod("POST");
    httpURLConnection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/");
    httpURLConnection.setRequestProperty("Content-Encoding", "gzip");
    httpURLConnection.setRequestProperty("Content-Type", "application/json");
    httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
    String apiKey = (String) uploadRequest.e;
    if (apiKey != null) {
      httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey);
    }
    // Try-with-resources closes the gzip stream before the raw output stream, which writes the
    // gzip trailer; the writer flush pushes the buffered JSON into the gzip stream before that
    // happens.
    try (OutputStream outputStream = httpURLConnection.getOutputStream();
        OutputStream stream = new GZIPOutputStream(outputStream)) {
      RequestEncoder requestEncoder = backend.encoder;
      BatchedRequest batch = (BatchedRequest) uploadRequest.d;
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
      EncoderConfig config = (EncoderConfig) requestEncoder.config;
      JsonWriterEncoder jsonEncoder = new JsonWriterEncoder(writer, config.objectEncoders,
          config.valueEncoders, config.fallbackEncoder, config.ignoreNulls);
      jsonEncoder.add(batch);
      jsonEncoder.close();
      jsonEncoder.writer.flush();
    } catch (ConnectException | UnknownHostException e) {
      TraceLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e);
      return new BackendResponse(500, null, 0L);
    } catch (EncodingException | IOException e) {
      TraceLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e);
      return new BackendResponse(400, null, 0L);
    }
    // The response code is read outside the try, so an IOException thrown here goes to the caller
    // instead of becoming a 400 or 500.
    int code = httpURLConnection.getResponseCode();
    Integer value = code;
    String statusTag = TraceLog.tag("CctTransportBackend");
    if (Log.isLoggable(statusTag, 4)) {
      Log.i(statusTag, String.format("Status Code: %d", value));
    }
    TraceLog.debug("CctTransportBackend", "Content-Type: %s", httpURLConnection.getHeaderField("Content-Type"));
    TraceLog.debug("CctTransportBackend", "Content-Encoding: %s",
        httpURLConnection.getHeaderField("Content-Encoding"));
    if (code != 302 && code != 301 && code != 307) {
      if (code != 200) {
        return new BackendResponse(code, null, 0L);
      }
      // The body is gunzipped only when the response declares gzip encoding; CountParser reads the
      // wait time in milliseconds from the body.
      try (InputStream inputStream = httpURLConnection.getInputStream();
          InputStream responseStream = "gzip".equals(httpURLConnection.getHeaderField("Content-Encoding"))
              ? new GZIPInputStream(inputStream)
              : inputStream) {
        long waitMillis =
            CountParser.parse(new BufferedReader(new InputStreamReader(responseStream))).waitMillis;
        return new BackendResponse(code, null, waitMillis);
      }
    }
    String location = httpURLConnection.getHeaderField("Location");
    return new BackendResponse(code, new URL(location), 0L);
  }

  public boolean onCommitContent(Holder content, int flags, Bundle opts) {
    InputConnectionHost host = (InputConnectionHost) target;
    int sdk = Build.VERSION.SDK_INT;
    // On API 25 and above with flag bit 1 set, read permission is requested first, and if that
    // fails the commit returns false. The unwrapped content info is put into a copy of opts, so
    // the caller's bundle is not changed.
    if (sdk >= 25 && (flags & 1) != 0) {
      try {
        ((InputContent) content.value).requestPermission();
      } catch (Exception e) {
        Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
        return false;
      }
      Parcelable parcelable = (Parcelable) ((InputContent) content.value).unwrap();
      if (opts == null) {
        opts = new Bundle();
      } else {
        opts = new Bundle(opts);
      }
      opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
    }
    InputContent inputContent = (InputContent) content.value;
    // The clip holds a single item built from the content URI, using the content's description.
    ClipData data = new ClipData(inputContent.getDescription(),
        new ClipData.Item(inputContent.getContentUri()));
    ContentInfoBuilder builder;
    // On API 31 and above a Holder with source 2 builds the content; older versions use the legacy
    // builder with the same clip and source.
    if (sdk >= 31) {
      builder = new Holder(data, 2);
    } else {
      LegacyContentInfoBuilder legacyBuilder = new LegacyContentInfoBuilder();
      builder = legacyBuilder;
      legacyBuilder.clip = data;
      legacyBuilder.source = 2;
    }
    builder.setLinkUri(inputContent.getLinkUri());
    builder.setExtras(opts);
    // Returns true only when performReceiveContent returns null; any other result reports the
    // commit as not handled.
    return ViewContentHelper.performReceiveContent(host, builder.build()) == null;
  }

  /**
   * Removes the splash view first, then applies the fixed background only when contentRoot has
   * been set.
   */
  public void onSplashExit(Holder provider) {
    MainActivity activity = (MainActivity) target;
    int i = MainActivity.ZERO_VALUE;
    ((SplashViewProvider) provider.value).remove();
    if (activity.contentRoot != null) {
      activity.applyBackgroundColor(-15985904);
    }
  }

  /**
   * Kind and target are fixed for the handler's lifetime, so each behaviour needs a separate
   * instance.
   */
  public MultiHandler(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }
}
