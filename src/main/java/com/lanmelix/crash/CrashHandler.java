/*
 * Turns an uncaught exception into its printed stack trace. When a report path was given, it
 * writes that text to a timestamped file under Crash_Reports on external storage. It then hands
 * the exception on to the handler that was the default when this object was built.
 */
package com.lanmelix.crash;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;
    private String reportPath;

    public CrashHandler(String aReportPath) {
        reportPath = aReportPath;
        // The handler captured here is whatever is the default at construction time, so this
        // object has to be built before it is installed as the default, or it would pass every
        // exception to itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    private void writeReportFile(String dump) {
        try {
            File myFile = new File(Environment.getExternalStorageDirectory(),
                    "Crash_Reports");
            if (!myFile.exists())
                myFile.mkdirs();
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy_MM_dd_HH_mm_ss");
            String currentDateTimeString = sdf.format(new Date());
            // Names have one-second resolution, so two reports in the same second share a name and
            // the later FileWriter replaces the earlier file.
            String fName = currentDateTimeString + "_STACKTRACE.txt";
            File myNewFile = new File(myFile, fName);
            FileWriter myFileWriter;
            myFileWriter = new FileWriter(myNewFile);
            myFileWriter.append(dump);
            myFileWriter.flush();
            myFileWriter.close();
        } catch (Exception e) {
            Log.e("ExceptionHandler", e.getMessage());
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();

        // The path is only a switch here: null disables the file, which always goes to Crash_Reports.
        if (reportPath != null) {
            writeReportFile(stacktrace);
        }
        defaultHandler.uncaughtException(t, e);
    }
}
