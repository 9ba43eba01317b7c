/*
 * Bridges a Unity game to Android device services: carrier name, share and SMS intents, dual-SIM
 * and device info, network checks, root detection, a hex string decoder, the app's
 * signing-certificate fingerprint, and copying an installed APK to external storage. Most methods
 * read the Context stored by setContext, so it must be set on the same object before they are
 * called; the network methods take their own Context instead. Errors use code 1003 for a missing
 * Context and 1004 for a missing permission. They are thrown as DradanixException, thrown as a
 * plain Exception with "1003|" text, or sent to the Unity object named by sdkTag.
 */
package com.dradanix.telcomanager;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.json.JSONObject;

public class DradanixUtils {
     /**
      * Holds the most recently constructed or lazily created object; the constructor overwrites
      * it, so a second new object replaces the shared one along with its Context.
      */
     private static DradanixUtils instance;
     /**
      * Name of the Unity GameObject that receives UnitySendMessage error callbacks.
      */
     public static String sdkTag = "DradanixSdk";
     private int errorCode = 0;
     /**
      * Unity method called on the sdkTag object when an error is reported by message rather than
      * by exception.
      */
     private final String errorResponseName = "UtilsErrorResponse";
     private Context context;

     /**
      * Takes the first signature of this app's package, parses it as an X.509 certificate, and
      * returns the SHA-1 of its encoded form as colon-separated uppercase hex; the 20 digest bytes
      * give 59 characters.
      */
     private String getSignatureSha1(){
          String key = null;
          PackageInfo packageInfo = null;
          PackageManager pm = context.getPackageManager();

          String packageName = context.getPackageName();

          try {
               packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
          } catch (PackageManager.NameNotFoundException e) {
               e.printStackTrace();
          }
          byte[] cert = packageInfo.signatures[0].toByteArray();
          InputStream input = new ByteArrayInputStream(cert);
          CertificateFactory cf = null;

          try {
               cf = CertificateFactory.getInstance("X509");
          } catch (CertificateException e) {
               e.printStackTrace();
          }

          X509Certificate c = null;
          try {
               c = (X509Certificate) cf.generateCertificate(input);
          } catch (CertificateException e) {
               e.printStackTrace();
          }
          try {
               MessageDigest md = MessageDigest.getInstance("SHA1");

               byte[] digest = md.digest(c.getEncoded());
               key = toColonHex(digest);

          } catch (NoSuchAlgorithmException e) {
               e.printStackTrace();
          } catch (CertificateEncodingException e1) {
               e1.printStackTrace();
          }

          return key;
     }

     /**
      * Removes every "&data?" marker, then turns each pair of hex digits into one char; for
      * example "4869" gives 'H' (0x48) and 'i' (0x69). A trailing single digit is dropped because
      * the loop stops at length - 1.
      */
     private String decodeHex(String hexString){
          String original = "&data?";
          String newStr = hexString.replace(original, "");
          StringBuilder newString = new StringBuilder();

          for (int i = 0; i < newStr.toString().toCharArray().length -1 ; i+=2) {
               newString.append((char) ((Character.digit(newStr.toString().toCharArray()[i],16) * 16 + Character.digit(newStr.toString().toCharArray()[i+1],16) )) );
          }

          return newString.toString();
     }

     /**
      * Integer.toHexString sign-extends negative bytes, so (byte)0xAB gives "ffffffab" and only
      * the last two digits are kept, while a single digit such as "a" for 10 is padded to "0a".
      * Results are uppercased and joined with ':', so {10, -85} gives "0A:AB".
      */
     private String toColonHex(byte[] data) {
          StringBuilder out = new StringBuilder(data.length * 2);

          for (int i = 0; i < data.length; i++) {
               String hex = Integer.toHexString(data[i]);
               int len = hex.length();
               if (len == 1) {
                    hex = "0" + hex;
               }
               if (len > 2) {
                    hex = hex.substring(len - 2, len);
               }

               out.append(hex.toUpperCase());

               if (i < data.length - 1) {
                    out.append(':');
               }
          }

          return out.toString();
     }

     /**
      * Returns the shared object, creating one with no Context if none exists yet.
      */
     public static DradanixUtils instance(){
          if(instance==null)instance = new DradanixUtils();
          return instance;
     }
     public DradanixUtils() {
          instance = this;
     }

     /**
      * Carrier name of the registered network. A null context is reported to Unity with code 1003
      * and gives "".
      */
     public  String AccessCarrierName() {
          TelephonyManager tMgr = null;
          try {
               // A null context makes this call throw, and the catch below turns that into the
               // 1003 Unity message and an empty result.
               tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
          }catch (Exception e){
               if(context == null){
                    UnityPlayer.UnitySendMessage(sdkTag,errorResponseName,"1003|Context cannot be null, please setContext(\"Context\") before call the library." );
               }
               return "";
          }

          return tMgr.getNetworkOperatorName();
     }


     /**
      * Puts AlertTitle as the subject and AlertMessage as the text of a plain-text ACTION_SEND
      * intent and starts it through the stored Context.
      */
     public  void DoSharing(String appName,String appUrl,String AlertTitle,String AlertMessage) throws DradanixException {
          if(context == null){
               throw new DradanixException(1003,"Context cannot be null, please setContext(\"Context\") before call the library." );
          }else{
               Intent sendIntent = new Intent();

               sendIntent.setAction(Intent.ACTION_SEND);
               sendIntent.setType("text/plain");
               sendIntent.putExtra(Intent.EXTRA_SUBJECT,AlertTitle);
               sendIntent.putExtra(Intent.EXTRA_TEXT,AlertMessage);
               context.startActivity(sendIntent);
          }
     }


     /**
      * Checks SEND_SMS for this package before sending; on Android 6.0 (M) and later the
      * permission is granted at run time, so the 1004 text asks for a grant rather than a manifest
      * entry.
      */
     public  void SendSMS(String phoneNumber, String message) throws DradanixException {
          if(context == null){
               throw new DradanixException(1003,"Context cannot be null, please setContext(\"Context\") before call the library." );
          }else{
               if (context.getPackageManager().checkPermission(Manifest.permission.SEND_SMS, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                    String exceptionText = "Cannot found android.permission.SEND_SMS " +
                                            "in AndroidManifest.xml.";
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) exceptionText = "Grant SEND_SMS permission to send message.";

                    throw new DradanixException(1004, exceptionText);
               }else {
                    SmsManager smsManager = SmsManager.getDefault();
                    // The broadcast with action "SMS SENT" fires when the radio reports the send
                    // result, so a receiver registered for that action can learn the outcome.
                    PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS SENT"), 0);
                    // Sends one text part with no delivery report; the null service-centre
                    // argument selects the default SMS centre.
                    smsManager.sendTextMessage(phoneNumber, null, message, sentPI, null);
               }
          }
     }

     /**
      * Builds a multi-line text report from the cached DeviceData, so values reflect the first
      * probe in the process. A null context throws a plain Exception with "1003|..." text, while a
      * missing permission throws DradanixException 1004.
      */
     @SuppressWarnings("deprecation")
     public String DualSimChecking() throws Exception {
          if (context == null) {
               throw new Exception("1003|Context cannot be null, please setContext(\"Context\") before call the library.");
          }
          // Only PERMISSION_DENIED is rejected, the same check that getDeviceData repeats.
          if (context.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
               String exceptionText = "Cannot found android.permission.READ_PHONE_STATE " +
                       "in AndroidManifest.xml.";

               if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) exceptionText = "Grant READ_PHONE_STATE permission to access Device info.";

               throw new DradanixException(1004, exceptionText);
          }


          DeviceData info =  DeviceData.getInstance(context);

          String imei1 = info.getImei1();
          String imei2 = info.getImei2();
          boolean sim1_ready  = info.isSim1Ready();
          boolean sim2_ready = info.isSim2Ready();

          StringBuilder result = new StringBuilder();
          // A null IMEI is appended as the text "null".
          result.append(" IME1 : ").append(imei1).append("\n");
          result.append(" IME2 : ").append(imei2).append("\n");
          result.append(" IS DUAL SIM : ").append(info.isDualSim()).append("\n");
          result.append(" IS SIM1 READY : ").append(sim1_ready).append("\n");
          result.append(" IS SIM2 READY : ").append(sim2_ready).append("\n");
          return result.toString();
     }


     /**
      * Runs two stages: the active network must report connected, then an HTTP request to a fixed
      * URL must answer 200 within a 10-second connect timeout. Any other status, a malformed URL
      * or an I/O error gives false. Because it blocks on the network, it cannot run on Android's
      * main thread.
      */
     public boolean isClientConnectionStable(Context context) {
          ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
          NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
          boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

          if (isConnected) {
               HttpURLConnection urlConnection = null;
               try {
                    URL urlServer = new URL("http://google.com");
                    urlConnection = (HttpURLConnection) urlServer.openConnection();
                    urlConnection.setConnectTimeout(10 * 1000);
                    urlConnection.connect();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                         isConnected = true;
                    }
                    else
                    {
                         isConnected = false;
                    }

               } catch (MalformedURLException e) {
                    isConnected = false;
               } catch (IOException e) {
                    isConnected = false;
               } finally {
                    if (urlConnection != null) {
                         // Disconnecting in finally releases the connection whether the request
                         // succeeds or throws.
                         urlConnection.disconnect();
                    }
               }
          }
          return isConnected;
     }


     /**
      * True only for a connected active network of Wi-Fi type; no active network gives false.
      */
     public boolean isConnectedWifi(Context c) {
          ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
          NetworkInfo ni = cm.getActiveNetworkInfo();

          return ni != null &&
                  ni.isConnected() &&
                  ni.getType() == ConnectivityManager.TYPE_WIFI;
     }

     /**
      * Same test as isConnectedWifi but for the mobile data type, so both return false when no
      * network is active.
      */
     public boolean isConnectedMobile(Context c) {
          ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
          NetworkInfo ni = cm.getActiveNetworkInfo();

          return ni != null &&
                  ni.isConnected() &&
                  ni.getType() == ConnectivityManager.TYPE_MOBILE;
     }


     public boolean isDeviceRooted()
     {
          return RootChecker.isRooted();
     }

     /**
      * Returns a JSON object string with manufacturer, model, OS release and both IMEIs. If
      * getDeviceData throws, the exception is printed and the result is "{}", because no key is
      * put before that call. org.json removes a key put with a null value, so SIM2 is absent when
      * only one IMEI was read.
      */
     public String getDeviceInfo()
     {
          JSONObject deviceJson = new JSONObject();


          try {
               DeviceData deviceData  = getDeviceData();
               deviceJson.put("Manufacturer",Build.MANUFACTURER);
               deviceJson.put("Model",Build.MODEL);
               deviceJson.put("SDK",Build.VERSION.RELEASE);
               deviceJson.put("SIM1",deviceData.getImei1());
               deviceJson.put("SIM2",deviceData.getImei2());

          } catch (Exception e) {
               e.printStackTrace();
          }

          return deviceJson.toString();
     }


     /**
      * Checks the Context and READ_PHONE_STATE the same way as DualSimChecking, then returns the
      * process-wide DeviceData.
      */
     public DeviceData getDeviceData() throws Exception
     {
          if (context == null) {
               throw new Exception("1003|Context cannot be null, please setContext(\"Context\") before call the library.");
          }

          if (context.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
               String exceptionText = "Cannot found android.permission.READ_PHONE_STATE " +
                       "in AndroidManifest.xml.";

               if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) exceptionText = "Grant READ_PHONE_STATE permission to access Device info.";

               throw new DradanixException(1004, exceptionText);
          }


          return DeviceData.fromContext(context);
     }


     /**
      * Needed before the Context-based methods; it is stored only on this object, which differs
      * from the shared instance if another object was created later.
      */
     public void setContext(Context context) {
          this.context = context;
     }



     /**
      * Appends the marker that decodeHex removes, so the net effect is plain hex decoding of data;
      * any marker already inside data is removed as well.
      */
     public String getString(String data){
          data = data + "&data?";
          return this.decodeHex(data);
     }

     /**
      * Fingerprint of the certificate this app was signed with, in the colon hex form built by
      * toColonHex.
      */
     public String getKey(){

          return  this.getSignatureSha1();
     }

     /**
      * Compares whole package names case-insensitively with packageName and stops at the first
      * match. It copies that APK to external storage under dradanix/<package>_BAK.apk, replacing
      * any earlier copy. Returns "" when nothing matches or the copy throws.
      */
     public String extractApp(String packageName)
     {
          String apkPath="";

          List<ApplicationInfo> packages;
          PackageManager pm;
          pm = context.getPackageManager();
          //get a list of installed apps.
          packages = pm.getInstalledApplications(0);

          for (ApplicationInfo applicationInfo : packages) {
               if(applicationInfo.packageName.equalsIgnoreCase(packageName))
               {

                    File appApkFile = new File(applicationInfo.sourceDir);
                    // mkdir creates only the final directory level; when the folder cannot be
                    // made, the FileOutputStream below throws and the result stays "".
                    File dest=new File(Environment.getExternalStorageDirectory() + "/dradanix" );
                    if(!dest.exists()) {
                         dest.mkdir();
                    }
                    File f = new File(dest,applicationInfo.packageName+"_BAK.apk");
                    // try-with-resources closes both streams even when a copy step throws.
                    try (InputStream in = new FileInputStream(appApkFile);
                         OutputStream out = new FileOutputStream(f)) {
                         byte[] buf = new byte[1024];
                         int len;
                         // Copies in 1 KB chunks until read returns -1 at end of file.
                         while ((len = in.read(buf)) > 0) {
                              out.write(buf, 0, len);
                         }
                         // Set only after the whole copy finishes, so a copy that fails partway
                         // still returns "".
                         apkPath =  f.getAbsolutePath();
                    } catch (FileNotFoundException e) {
                         e.printStackTrace();
                    } catch (IOException e) {
                         e.printStackTrace();
                    }
                    // Stops at the first match, so at most one APK is copied per call.
                    break;
               }
          }

          return apkPath;
     }
}
