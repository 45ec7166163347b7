package com.samsung.groupcast.application;

import android.util.Log;

import com.samsung.groupcast.utility.StringTools;

public class Logger {

    static {
        // The static block runs before the field initialisers below. This is legal because it only
        // assigns the blank final. FORCE_LOGGING_ENABLED is still reset to false afterwards.
        IS_RUNNING_ON_SHIPPED_PRODUCT = Environment.isRunningOnShippingProduct();
    }

    /**
     * Not final, so setForceLoggingEnabled can switch debug, verbose and info output back on for
     * shipped builds.
     */
    private static           boolean FORCE_LOGGING_ENABLED               = false;

    private static final     String  LOG_PREFIX                          = "GroupCast_";

    private static final     boolean IS_RUNNING_ON_SHIPPED_PRODUCT;

    // Logging override
    public static void setForceLoggingEnabled( boolean enabled ) {
        FORCE_LOGGING_ENABLED = enabled;
    }

    // Generate GroupCast tag from class name
    public static String getTag( Class<?> klass ) {
        return LOG_PREFIX + klass.getSimpleName();
    }
    /*
     * Logging convenience functions
     */

    /**
     * Prints debugging messages.
     *
     * @param tag
     *            Log tag.
     * @param message
     *            Log message.
     */
    public static void d(String tag, String message) {
        // Debug output appears when forced, or whenever the build is not a shipped product.
        if (FORCE_LOGGING_ENABLED) {
            Log.d(tag, message);
        } else if (!IS_RUNNING_ON_SHIPPED_PRODUCT) {
            Log.d(tag, message);
        }
    }

    /**
     * Convenience function, logging debugging information to the local class.
     *
     * @param klass
     *            Current class of the caller.
     * @param contextName
     *            A simple name describing the method using this function.
     */
    public static void dx( Class<?> klass, String contextName ) {
        dx( klass, contextName, null, (Object[]) null );
    }

    /**
     * Convenience function, logging debugging information to the local class.
     *
     * @param klass
     *            Current class of the caller.
     * @param contextName
     *            A simple name describing the method using this function.
     * @param message
     *            A custom message to be displayed alongside the contextName.
     */
    public static void dx( Class<?> klass, String contextName, Object message ) {
        dx( klass, contextName, message, (Object[]) null );
    }

    /**
     * Convenience function, logging debugging information to the local class.
     *
     * @param klass
     *            Current class of the caller.
     * @param contextName
     *            A simple name describing the method using this function.
     * @param message
     *            A custom message to be displayed alongside the contextName.
     * @param keyValuePairs
     *            A list of alternating names and values to be displayed. e.g. "uploadkey", "abc123xyz789"
     */
    public static void dx( Class<?> klass, String contextName, Object message, Object... keyValuePairs ) {
        // Tags use the nearest named class. A call from an anonymous class is logged under its
        // enclosing class.
        String packageName = getSimpleName( klass );

        if ( message != null ) {
            // A null or empty pair list drops the " - " suffix. A null message drops the message
            // part. Either way the context name is always printed.
            if ( keyValuePairs != null && keyValuePairs.length != 0 ) {
                d( LOG_PREFIX + packageName, "[" + contextName + "] " + message + " - " + StringTools.getLogString( keyValuePairs ) );

            } else {
                d( LOG_PREFIX + packageName, "[" + contextName + "] " + message );
            }
        } else {
            if ( keyValuePairs != null && keyValuePairs.length != 0 ) {
                d( LOG_PREFIX + packageName, "[" + contextName + "] " + StringTools.getLogString( keyValuePairs ) );

            } else {
                d( LOG_PREFIX + packageName, "[" + contextName + "]" );
            }
        }
    }

    /**
     * Prints verbose messages.
     *
     * @param tag
     *            Log tag.
     * @param message
     *            Log message.
     */
    public static void v(String tag, String message) {
        if (FORCE_LOGGING_ENABLED || !IS_RUNNING_ON_SHIPPED_PRODUCT) {
            Log.v(tag, message);
        }
    }

    /**
     * Prints info messages.
     *
     * @param tag
     *            Log tag.
     * @param message
     *            Log message.
     */
    public static void i(String tag, String message) {
        if (FORCE_LOGGING_ENABLED || !IS_RUNNING_ON_SHIPPED_PRODUCT) {
            Log.i(tag, message);
        }
    }

    /**
     * Prints warning messages.
     *
     * @param tag
     *            Log tag.
     * @param message
     *            Warning message.
     */
    public static void w(String tag, String message) {
        // Warnings and errors are never gated by the shipped-product or force flags.
        Log.w( tag, message );
    }

    /**
     * Convenience function, logging warnings from the local class.
     *
     * @param klass
     *            Current class of the caller.
     * @param contextName
     *            A simple name describing the method using this function.
     */
    public static void wx( Class<?> klass, String contextName ) {
        wx( klass, contextName, null, (Object[]) null );
    }

    /**
     * Convenience function, logging warnings from the local class.
     *
     * @param klass
     *            Current class of the caller.
     * @param contextName
     *            A simple name describing the method using this function.
     * @param message
     *            A custom message to be displayed alongside the contextName.
     */
    public static void wx( Class<?> klass, String contextName, Object message ) {
        wx( klass, contextName, message, (Object[]) null );
    }

    /**
     * Convenience function, logging warnings from the local class.
     *
     * @param klass
     *            Current class of the caller.
     * @param contextName
     *            A simple name describing the method using this function.
     * @param message
     *            A custom message to be displayed alongside the contextName.
     * @param keyValuePairs
     *            A list of alternating names and values to be displayed. e.g. "uploadkey", "abc123xyz789"
     */
    public static void wx( Class<?> klass, String contextName, Object message, Object... keyValuePairs ) {

        String packageName = getSimpleName( klass );

        if ( message != null ) {
            if ( keyValuePairs != null && keyValuePairs.length != 0 ) {
                w( LOG_PREFIX + packageName, "[" + contextName + "] " + message + " - " + StringTools.getLogString( keyValuePairs ) );
            } else {
                w( LOG_PREFIX + packageName, "[" + contextName + "] " + message );
            }
        } else {
            if ( keyValuePairs != null && keyValuePairs.length != 0 ) {
                w( LOG_PREFIX + packageName, "[" + contextName + "] " + StringTools.getLogString( keyValuePairs ) );
            } else {
                w( LOG_PREFIX + packageName, "[" + contextName + "]" );
            }
        }

    }

    /**
     * Prints error messages.
     *
     * @param tag
     *            Log tag.
     * @param message
     *            Error message.
     */
    public static void e(String tag, String message) {
        Log.e( tag, message );
    }

    /**
     * Anonymous classes have an empty simple name, so the loop walks outward until it finds a
     * named class. If none is found, the empty name is returned.
     */
    private static String getSimpleName( Class<?> klass ) {

        Class<?> currentClass = klass;

        String simpleName = currentClass.getSimpleName();

        while ( simpleName.isEmpty() && currentClass != null ) {
            currentClass = currentClass.getEnclosingClass();
            if ( currentClass != null ) {
                simpleName = currentClass.getSimpleName();
            }
        }

        return simpleName;

    }

    // Logs the message tagged with the caller's class, method and line number
    public static void logCallerInfo(String logInfo){

        try{
            // The exception is thrown only to capture a stack trace. Element 0 is this method and
            // element 1 is the caller, so nothing must be inserted between the caller and this
            // frame.
            throw new Exception("hack :-)");
        }catch(Exception ex){

            // Uses the last segment of the caller's class name, so an inner class keeps its "$"
            // suffix here, unlike getSimpleName.
            String[] className = ex.getStackTrace()[1].getClassName().split("\\.");
            String TAG = LOG_PREFIX + className[className.length-1];
            String methodName = ex.getStackTrace()[1].getMethodName();
            int lineNumber = ex.getStackTrace()[1].getLineNumber();

            // Log.d is called directly, so this output ignores both the shipped-product and force
            // flags.
            Log.d(TAG,"["+methodName +" : "+lineNumber+"] "+ logInfo);
        }
    }

}
