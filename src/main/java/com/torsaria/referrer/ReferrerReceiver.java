/*
 * Handles the Play Store install-referrer broadcast. It first forwards the intent to receivers
 * named in app meta-data, then decodes the referrer, reads utm_source and stores it in shared
 * preferences. On the first referrer with a positive numeric source, it posts that type and a
 * device identifier on a background AsyncTask to the URL from the referrer.url meta-data. It then
 * marks the report as sent so later broadcasts post nothing. saveType, loadType and resetType keep
 * the parsed type in a separate preferences file, with -1 meaning none, and share a static
 * CONTEXT.
 */
package com.torsaria.referrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.CursorJoiner;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ReferrerReceiver extends BroadcastReceiver {
   /**
    * Preferences file for the raw utm_source string and the sent flag. The flag is set after the
    * first referrer broadcast whether or not anything was posted.
    */
   public static final String SHARED_PREF_REFERRER = "SHARED_PREF_REFERRER";
   public static final String KEY_SOURCE_TYPE_STRING = "key_source_type_string";
   public static final String KEY_SOURCE_SENT_STATUS = "key_source_sent";

   public static final String URL_INSERT_CF_APP_INSTALL_DATA = "http://203.0.113.10:8080/CFReward/rest/user/insert_install_info";
   private final static String SOURCE_PARAM = "utm_source";
   /**
    * Filled from the referrer.url meta-data in onReceive and read by NetworkOperation; when it is
    * empty, no post is made.
    */
   public static String URL_REGISTER_REFERRER = "";
   private static final String TYPE_SAVE_KEY = "ReferrerReceiver.TYPE_SAVE_KEY";
   private static final String PREF_KEY = "ReferrerReceiver.PREF_KEY";

   /**
    * Stores the type and also sends it to the Unity object Install Referrer through its SaveType
    * method; failures are ignored.
    */
   private static void saveType(int type) {
      if (CONTEXT == null) {
         CONTEXT = UnityPlayer.currentActivity;
         if (CONTEXT == null) return;
      }
      try {
         SharedPreferences.Editor editor = CONTEXT.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE).edit();
         editor.putInt(TYPE_SAVE_KEY, type);
         editor.commit();
         if (UnityPlayer.currentActivity != null) UnityPlayer.UnitySendMessage("Install Referrer", "SaveType", String.valueOf(type));
      } catch (Exception ex) {
      }
   }

   /**
    * Returns -1 when no type was saved, after resetType, or when no context is available.
    */
   public static int loadType() {
      if (CONTEXT == null) {
         CONTEXT = UnityPlayer.currentActivity;
         if (CONTEXT == null) return -1;
      }
      try {
         return CONTEXT.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE).getInt(TYPE_SAVE_KEY, -1);
      } catch (Exception ex) {
      }
      return -1;
   }

   public static void resetType() {
      if (CONTEXT == null) {
         CONTEXT = UnityPlayer.currentActivity;
         if (CONTEXT == null) return;
      }
      try {
         SharedPreferences.Editor editor = CONTEXT.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE).edit();
         editor.putInt(TYPE_SAVE_KEY, -1);
         editor.commit();
      } catch (Exception ex) {
      }
   }

   /**
    * Set on each broadcast; the static helpers fall back to UnityPlayer.currentActivity while it
    * is still null.
    */
   private static Context CONTEXT = null;

   @Override
   public void onReceive(Context context, Intent intent) {

      // The forwarded receivers get the broadcast first, even for null intents and for actions
      // this class ignores.
      OtherOnReceive(context, intent);
      CONTEXT = context;
      if (intent == null)
         return;
      try {
         // Other actions are ignored; a null action throws here and is absorbed by the outer
         // catch.
         if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            try {
               ApplicationInfo applicationInfo;
               applicationInfo = (context.getPackageManager()
                       .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA));
               if (applicationInfo == null) {
                  return;
               }
               URL_REGISTER_REFERRER = applicationInfo.metaData.getString("referrer.url");
               // Without a configured URL nothing is parsed or stored, not even the sent flag.
               if(null == URL_REGISTER_REFERRER || URL_REGISTER_REFERRER.length() <= 0) {
                  return;
               }
            } catch (PackageManager.NameNotFoundException e) {
            }
            SharedPreferences p = context.getSharedPreferences(SHARED_PREF_REFERRER, Context.MODE_PRIVATE);
            String device_id = null;
            try {
               device_id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (SecurityException e) {
            }
            // Falls back to the Wi-Fi MAC address when the telephony device id is empty or access
            // to it is denied.
            if (null == device_id || device_id.length() <= 0)
               device_id = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                       .getConnectionInfo().getMacAddress();
            String referrer = intent.getStringExtra("referrer");
            if (referrer != null && referrer.length() > 0) {
               // The referrer arrives URL-encoded: utm_source%3D3%26utm_medium%3Dads decodes to
               // utm_source=3&utm_medium=ads, which gives source type 3.
               String decodedUrl = URLDecoder.decode(referrer, "UTF-8");
               Map<String, String> variables = getQueryMap(decodedUrl);
               String sourceTypeString = variables.get(SOURCE_PARAM);
               p.edit().putString(KEY_SOURCE_TYPE_STRING, sourceTypeString).commit();
               boolean isSent = p.getBoolean(KEY_SOURCE_SENT_STATUS, false);
               int sourceType = 0;
               try {
                  // A missing or non-numeric utm_source throws here, which leaves sourceType at 0
                  // and skips saveType.
                  sourceType = Integer.parseInt(sourceTypeString);
                  saveType(sourceType);
               } catch (NumberFormatException e) {
               }
               // The flag becomes true after the first referrer either way, but only a positive
               // type is posted.
               if (isSent == false) {
                  if (sourceType > 0) {
                     new NetworkOperation().execute(new String[]{sourceType + "", device_id});
                     p.edit().putBoolean(KEY_SOURCE_SENT_STATUS, true).commit();
                  } else {
                     p.edit().putBoolean(KEY_SOURCE_SENT_STATUS, true).commit();
                  }
               }
            } else {
               p.edit().putBoolean(KEY_SOURCE_SENT_STATUS, true).commit();
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Splits on & and then on =. A part with no =, or nothing after it, maps to "", and a repeated
    * name keeps its last value: a=1&b&a=2 gives {a:2, b:""}.
    */
   private Map<String, String> getQueryMap(String query) {
      String[] params = query.split("&");
      Map<String, String> map = new HashMap<String, String>();

      for (String param : params) {
         String[] pair = param.split("=", -1);
         String name = pair[0];
         String value = pair.length > 1 ? pair[1] : "";
         map.put(name, value);
      }
      return map;
   }

   // Forwards the broadcast to the receivers listed in the meta-data entries ReferrerReceiver_1, _2, ...
   protected void OtherOnReceive(Context context, Intent intent) {
      try {
         int i = 0;
         ApplicationInfo applicationInfo;
         applicationInfo = (context.getPackageManager()
                 .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA));
         // Indexes start at 1 and stop at the first missing entry. Any class that fails to load or
         // instantiate ends the chain through the catch, and each class needs a public no-argument
         // constructor.
         while(true) {
            i++;
            String meta_data = applicationInfo.metaData.getString("com.beldavan.referrer.ReferrerReceiver_" + i);
            if(null == meta_data || meta_data.length() <= 0)
               return;
            Class<?> receiverClass = Class.forName(meta_data);
            if(null == receiverClass)
               return;
            ((BroadcastReceiver)receiverClass.newInstance()).onReceive(context, intent);
         }
      } catch(Exception e) {
      }
   }

   /**
    * Posts referrer_type and device_id off the main thread; the result is always null and
    * onPostExecute does nothing with it.
    */
   private class NetworkOperation extends AsyncTask<String, String, CursorJoiner.Result> {

      @Override
      protected CursorJoiner.Result doInBackground(String... params) {

         if (URL_REGISTER_REFERRER != null && URL_REGISTER_REFERRER.length() > 0) {

            RestWebServiceClient client = new RestWebServiceClient(URL_REGISTER_REFERRER);
            Log.i("URL_REGISTER_REFERRER:", URL_REGISTER_REFERRER + " device_id:" + params[1]);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("referrer_type", params[0] + ""));
            // Concatenation turns a null device id into the text null.
            nameValuePairs.add(new BasicNameValuePair("device_id", params[1] + ""));
            client.webPost("", nameValuePairs);
         }

         return null;
      }

      @Override
      protected void onPostExecute(CursorJoiner.Result result) {
         super.onPostExecute(result);
      }
   }

}
