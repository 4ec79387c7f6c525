/*
 * Sends the conversion request on a new thread named after the class. post opens a connection to
 * the controller's URI, writes the entity as the POST body with the entity's own content type, and
 * reads the status. Only a 2xx answer has its body read as UTF-8, stored on the controller,
 * reported as a success and flagged in the SDK's preferences, which makes
 * Utils.hasRegisterConversionTracking return false. Any other status and any exception are only
 * logged, so the flag stays unset.
 */
package com.talveren.marketing.http;

import android.content.Context;

import com.talveren.marketing.controller.MarketingController;
import com.talveren.marketing.util.Logger;
import com.talveren.marketing.util.PreferencesManager;
import com.talveren.marketing.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;

/**
 * Posts a conversion request to the marketing server, off the UI thread, and hands a success
 * answer to the controller.
 */
public class HttpRequestHandler {

  private static final String TAG = HttpRequestHandler.class.getSimpleName();

  public void execute(final HttpEntity entity) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        post(entity);
      }
    }, TAG).start();
  }

  private void post(HttpEntity entity) {
    MarketingController controller = MarketingController.getMarketingInstance();
    try {
      HttpURLConnection connection =
          (HttpURLConnection) new URL(controller.createUri()).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
      OutputStream out = connection.getOutputStream();
      entity.writeTo(out);
      out.close();

      int status = connection.getResponseCode();
      // Integer division groups codes by hundred: 204 gives 2 and is read, while 301 gives 3 and
      // 500 gives 5, and both are logged and dropped.
      if (status / 100 != 2) {
        Logger.i(TAG, "conversion request answered " + status);
        return;
      }
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // Copies the body in 4096-byte chunks until read reports no more bytes.
      for (int n; (n = in.read(buffer)) > 0; ) {
        body.write(buffer, 0, n);
      }
      in.close();

      controller.setEntityResponse(body.toString("UTF-8"));
      controller.onConversionSuccess();

      Context context = controller.getBaseContext();
      // commit writes synchronously, so the flag is stored before this thread ends, and a caller
      // polling hasRegisterConversionTracking sees it.
      PreferencesManager.getSharedPreferences(context).edit()
          .putBoolean(Utils.CONVERSION_REGISTERED, true).commit();
    } catch (Exception ex) {
      Logger.i(TAG, "conversion request failed: " + ex);
    }
  }
}
