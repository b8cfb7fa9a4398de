/*
 * Handles a thread's uncaught exception by passing its text to Util.toastErrorLong and exiting the
 * process with status 0. If either call throws, it prints the trace and forwards the exception to
 * the handler given at construction, if any.
 */
package de.lorbelio.nfobrowser.util;

/**
 * Default exception handler.
 *
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    // Previously installed handler, called after this one
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * Constructor.
     *
     */
    public DefaultExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler) {
        defaultExceptionHandler = pDefaultExceptionHandler;
    }

    /**
     * Constructor.
     *
     */
    public DefaultExceptionHandler() {
    }

    @Override
    public void uncaughtException(Thread pThread, Throwable pException) {
        try {
        	Util.toastErrorLong(null, "Uncaught Err: " + pException );
        	// System.exit does not return, so the code after this try block runs only when the
        	// toast call or exit throws.
        	System.exit(0);
        } catch (Exception ex) {
        	System.err.println("2.Uncaught Err: " + ex );
        	pException.printStackTrace();
        }
        if (defaultExceptionHandler != null) {
            defaultExceptionHandler.uncaughtException(pThread, pException); // forwards the current message to Android
        }
    	System.out.println("Uncaugt fertig");
   	
    }


}
