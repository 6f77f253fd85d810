/*
 * Installs a process-wide default uncaught-exception handler that appends a timestamped crash
 * record to a log file and then passes the exception on to the handler that was the default before
 * registration. Registration stores the target directory and file name in static fields, which the
 * handler reads each time it runs. Each record holds a blank line, a "<< time >>" header, the
 * thread name with the exception message, and the full stack trace.
 */
package com.pelnovex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Java Exception handler. (working on Android) handling UncaughtExceptionHandler and record exception information to file.
 */
public class JavaExceptionHandler {
    
    /**
     * Captured at registration so that the earlier default handler still runs after the record is
     * written.
     */
    private static Thread.UncaughtExceptionHandler orgUncaughtExceptionHandler;
    private static String targetLogFilePath;
    private static String targetLogFileName;
    
    /**
     * Register Java Exception Handler.
     * @param logFileDir  the directory to save exception
     * @param logFileName exception record file name 
     */
    public static void registerExceptionHandler(String logFileDir, String logFileName){
        // These statics are overwritten on every call, so a second registration writes to the new
        // path and wraps the handler installed by the first call.
        targetLogFilePath = logFileDir;
        targetLogFileName = logFileName;
        orgUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){

            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                
                // The pattern gives month/day/year with a 24-hour clock and seconds, in the
                // device's default time zone.
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                String curTime = formatter.format(new Date());
                String msg = "From Java : " + thread.getName() + "\n" + e.getMessage();
                String exceptionStr = getStackTrace(e);
                BufferedWriter writer = null;
                try {
                    // mkdirs also creates any missing parent directories, so a nested directory
                    // works on first use.
                    if(!new File(logFileDir).exists()){
                        new File(logFileDir).mkdirs();
                    }
                    
                    // The true flag opens the file in append mode, so each crash adds a record
                    // after earlier ones instead of truncating the file.
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                            targetLogFilePath + File.separator + targetLogFileName, true), "utf-8"));
                    writer.newLine();
                    writer.write(String.format("%s %s %s", "<<", curTime, ">>"));
                    writer.newLine();
                    writer.write(msg);
                    writer.newLine();
                    writer.write(exceptionStr);
                    writer.newLine();
                    writer.close();
        
                } catch (Exception fe) {
                    // Write failures are only printed and not rethrown, so the call to the earlier
                    // handler below is still reached.
                    fe.printStackTrace();
                } finally {
                    // Closing again here covers the path where an exception skipped the close in
                    // the try block; a second close of a BufferedWriter does nothing.
                    try {
                        if(writer != null){
                            writer.close();
                        }
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                
                // Delegating keeps the platform's normal crash handling once the record has been
                // written.
                orgUncaughtExceptionHandler.uncaughtException(thread, e);
            }
        });
    }
    
    
    /**
     * printStackTrace into a PrintWriter over a StringWriter captures the same text as console
     * output, including any chained causes.
     */
    private static String getStackTrace(Throwable th) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        th.printStackTrace(printWriter);
        return result.toString();
    }
}
