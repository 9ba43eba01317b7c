/*
 * Estimates whether the device is rooted by combining four independent checks and stopping at the
 * first that succeeds. The hex-encoded strings in the constants are decoded once, when the class
 * loads, by the same pair-of-digits decoder used in DradanixUtils. Only isRooted is public; the
 * other checks are private helpers.
 */
package com.dradanix.telcomanager;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class RootChecker {

     /**
      * Full file paths decoded at class load; hasSuFile tests each one for existence.
      */
     private static final String[] SU_PATHS = {
             decodeHex("2f73797374656d2f6170702f5375706572757365722e61706b"),
             decodeHex("2f7362696e2f7375"),
             decodeHex("2f73797374656d2f62696e2f7375"),
             decodeHex("2f73797374656d2f7862696e2f7375"),
             decodeHex("2f646174612f6c6f63616c2f7862696e2f7375"),
             decodeHex("2f646174612f6c6f63616c2f62696e2f7375"),
             decodeHex("2f73797374656d2f73642f7862696e2f7375"),
             decodeHex("2f73797374656d2f62696e2f6661696c736166652f7375"),
             decodeHex("2f646174612f6c6f63616c2f7375"),
             decodeHex("2f73752f62696e2f7375")
     };

     /**
      * Command and argument array for Runtime.exec, decoded at class load.
      */
     private static final String[] WHICH_ARGS = {decodeHex("2f73797374656d2f7862696e2f7768696368"), decodeHex("7375")};

     private static final Charset UTF8 = Charset.forName(decodeHex("5554462d38"));

     public static boolean isRooted()
     {
          // Short-circuit order: the external process runs first, so a true result there skips the
          // file checks and the Build.TAGS test.
          return  hasSuCommand() || hasSuFile() || hasTestKeys() || hasSuFileInPath("su");
     }


     /**
      * Joins filename onto each fixed directory; every directory ends with '/', so plain
      * concatenation forms the path, e.g. "/sbin/" + "su".
      */
     private static boolean hasSuFileInPath(String filename) {
          String[] paths = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };
          for (String path : paths) {
               if (new File(path + filename).exists()) {
                    return true;
               }
          }
          return false;
     }

     /**
      * Same decoding as DradanixUtils.decodeHex; it must be static because the static constants
      * call it during class initialization.
      */
     private static String decodeHex(String hexString){
          String original = "&data?";
          String newStr = hexString.replace(original, "");
          StringBuilder newString = new StringBuilder();

          for (int i = 0; i < newStr.toString().toCharArray().length -1 ; i+=2) {
               newString.append((char) ((Character.digit(newStr.toString().toCharArray()[i],16) * 16 + Character.digit(newStr.toString().toCharArray()[i+1],16) )) );
          }

          return newString.toString();

     }

     /**
      * True when the command prints at least one line to standard output; any Throwable, including
      * a missing binary, gives false. The process is destroyed in finally once the check returns.
      */
     private static boolean hasSuCommand() {
          Process process = null;
          try {
               process = Runtime.getRuntime().exec(WHICH_ARGS);
               BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF8));
               return in.readLine() != null;
          } catch (Throwable t) {
               return false;
          } finally {
               if (process != null){
                    process.destroy();
               }
          }
     }

     private static boolean hasSuFile() {
          for (String path : SU_PATHS) {
               if (new File(path).exists()){
                    return true;
               }
          }
          return false;
     }

     private static boolean hasTestKeys() {
          String buildTags = Build.TAGS;
          // Compares against a decoded marker string; a null TAGS value gives false.
          return buildTags != null && buildTags.contains(decodeHex("746573742d6b657973"));
     }

}
