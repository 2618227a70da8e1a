/*
 * Writes debug log lines tagged with the caller's file, method and line, found by creating an
 * Exception and reading its stack trace. Each helper reads frame 2: frame 0 is the helper, frame 1
 * is Log, and frame 2 is the code that called Log.
 */
package com.htc.vr.tools.emulator.Host;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

class Debug {
  private static final String TAG = "HTCVR Emulator";

  public static void Log() {
    Log.d(TAG, _FILE_() + ":" + _FUNC_() + "(" + _LINE_() + ")" );
  }
  public static void Log(String msg) {
    Log.d(TAG, _FILE_() + ":" + _FUNC_() + "(" + _LINE_() + ") " + msg);
  }

  /**
   * Prints lv frames between two rule lines. The trace is made inside this method, so it starts at
   * the caller's caller, and lv must not exceed the stack depth below that, or the array index
   * throws.
   */
  public static void Log(int lv) {
    Log.d(TAG, "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
    for (int i = 2; i < lv + 2; i++) {
      Exception e = new Exception();
      StackTraceElement ste = e.getStackTrace()[i];
      Log.d(TAG, ste.getFileName() + ":" + ste.getMethodName() + "(" + ste.getLineNumber()+")");
    }

    Log.d(TAG, "----------------------------------------------------------------");
  }

  private static String _FILE_() {
    Exception e = new Exception();
    StackTraceElement ste = e.getStackTrace()[2];

    return ste.getFileName();
  }

  private static String _FUNC_() {
    Exception e = new Exception();
    StackTraceElement ste = e.getStackTrace()[2];

    return ste.getMethodName();
  }

  private static int _LINE_() {
    Exception e = new Exception();
    StackTraceElement ste = e.getStackTrace()[2];

    return ste.getLineNumber();
  }

  private static String _TIME_() {
    Date date = new Date();  //This object contains the current date value
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    return dateFormat.format(date);
  }
}
