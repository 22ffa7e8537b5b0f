/*
 * Sends form-encoded POST requests to a base URL fixed at construction, adding a method name to it
 * on each call, and reads the whole response back as a UTF-8 string. Each call opens its own
 * connection and the finally block disconnects it whether the request succeeds or throws.
 */
package com.torsaria.referrer;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class RestWebServiceClient {
   /**
    * webPost joins this and the method with no separator, so any slash between them must already
    * end one or start the other.
    */
   private final String url;

   public RestWebServiceClient(String url) {
      this.url = url;
   }

   // POSTs the params form-encoded to url + method; returns the response's body, or null when the request fails.
   public String webPost(String method, List<NameValuePair> params) {
      HttpURLConnection connection = null;
      try {
         StringBuilder form = new StringBuilder();
         for (NameValuePair param : params) {
            // The ampersand goes only between pairs, so two params give a=1&b=2.
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
         }
         connection = (HttpURLConnection) new URL(url + method).openConnection();
         connection.setRequestMethod("POST");
         connection.setDoOutput(true);
         connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         OutputStream out = connection.getOutputStream();
         out.write(form.toString().getBytes("UTF-8"));
         out.close();

         InputStream in = connection.getInputStream();
         ByteArrayOutputStream body = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
         in.close();
         return body.toString("UTF-8");
      } catch (Exception e) {
         Log.e("RestWebServiceClient.webPost", "RestWebServiceClient.webPost error : " + e.getMessage());
         return null;
      } finally {
         if (connection != null) connection.disconnect();
      }
   }
}
