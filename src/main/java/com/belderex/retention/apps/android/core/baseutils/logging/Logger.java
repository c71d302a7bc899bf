/*
 * Sends the library's debug, info and error messages straight to android.util.Log under the
 * caller's tag, adding nothing to them.
 */
package com.belderex.retention.apps.android.core.baseutils.logging;

import android.util.Log;

/**
 * The log of the baseutils library; writes to the Android log.
 */
public final class Logger {

   /**
    * Private so the class, which has only static methods, is never instantiated.
    */
   private Logger() {
   }

   /**
    * Writes a debug message.
    * 
    * @param tag tag of the writing class.
    * @param msg message to write.
    */
   public static void d(String tag, String msg) {
      Log.d(tag, msg);
   }

   /**
    * Writes an info message.
    * 
    * @param tag tag of the writing class.
    * @param msg message to write.
    */
   public static void i(String tag, String msg) {
      Log.i(tag, msg);
   }

   /**
    * Writes an error message.
    * 
    * @param tag tag of the writing class.
    * @param msg message to write.
    */
   public static void e(String tag, String msg) {
      Log.e(tag, msg);
   }
}
