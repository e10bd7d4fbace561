/*
 * Static logging front end that writes to Android's Log under the default or a given tag and
 * copies each written message to an optional shared sink. Every method except error() does nothing
 * unless enabled is true.
 */
package cn.gardario.utils;

import android.util.Log;

/** Used to control logging both on and off in the code */

public class UscLogger {
    /**
     * Static default is false, so until a caller sets it, only error() produces output.
     */
    public static boolean enabled;
    
    public static final String TAG = "USC";
    
    /**
     * Levels count up by one from 0 (verbose) to 4 (error).
     */
    public static final int LOG_VERBOSE = 0;
    public static final int LOG_INFO = LOG_VERBOSE + 1;
    public static final int LOG_DEBUG = LOG_INFO +1;
    public static final int LOG_WARN = LOG_DEBUG +1;
    public static final int LOG_ERROR = LOG_WARN + 1;
    public static int logLevel = LOG_VERBOSE;
    
    /**
     * Sent as the first argument of every forwarded sink call.
     */
    public static final int LEVEL_FORWARD= 5;
    
    public static final int SINK_CONSOLE = 0;
    public static final int SINK_FILE = SINK_CONSOLE + 1;
    public static final int SINK_REMOTE = SINK_FILE + 1;
    public static final int SINK_MEMORY = SINK_REMOTE + 1;
    /**
     * Shared by all callers; while it is null, messages go only to Log.
     */
    private static LogSink sink = null;
    
    public static void setSink(LogSink s) {
    	sink = s;
    }
    
    public static void verbose(String message) {
        if (enabled) {
        	Log.v(TAG, message);
        	forwardToSink(message);
        }
    }    

    public static void verboseWithTag(String tag, String message) {
        if (enabled) {
        	Log.v(tag, message);
        	forwardToSink(message);
        }
    }
    
    public static void info(String message) {       
        if (enabled) {
           Log.i(TAG, message);
           forwardToSink(message);
        }
    }

    public static void infoWithTag(String tag, String message) {       
        if (enabled) {
           Log.i(tag, message);
           forwardToSink(message);
        }
    }
    
    public static void debug(String message) {           
        if (enabled) {
            Log.d(TAG, message);
            forwardToSink(message);
        }    		
    } 

    public static void debugWithTag(String tag, String message) {           
        if (enabled) {
            Log.d(tag, message);
            forwardToSink(message);
        }    		
    } 
    
    public static void warn(String message) {  
        if (enabled) {
            Log.w(TAG, message);         
            forwardToSink(message);
        }    
    }
    
    public static void warnWithTag(String tag, String message) {  
        if (enabled) {
            Log.w(tag, message);         
            forwardToSink(message);
        }    
    }

    /**
     * Unlike every other method here, errorWithTag included, this one ignores enabled and always
     * logs and forwards.
     */
    public static void error(String message) {
        Log.e(TAG, message);        
        forwardToSink(message);      		
    }
    
    public static void errorWithTag(String tag, String message) {
        if (enabled) {
            Log.e(tag, message);        
            forwardToSink(message);   
        }
    }
    
    /**
     * Each message is forwarded with the same pair, LEVEL_FORWARD (5) then LOG_DEBUG (2),
     * whichever Log level wrote it, and without its tag. With no sink set it does nothing.
     */
    private static void forwardToSink(String message) {
    	if (null != sink)
    		sink.log(LEVEL_FORWARD, LOG_DEBUG, message);
    }
}
