package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's method channel, which no served registry has.
 * The real channel carries calls between the app and its Dart side; here both ends live in this
 * process. The app answers calls through setMethodCallHandler; whoever plays the Dart side
 * answers through setDartHandler. A call whose other side has no handler ends in
 * notImplemented(), as on a Flutter channel; the stand-in answers nothing itself.
 */
public class MethodChannel {

    /** The reply to one call. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(String method, Object arguments, Result result);
    }

    private MethodCallHandler appHandler;
    private MethodCallHandler dartHandler;

    public void setMethodCallHandler(MethodCallHandler handler) {
        appHandler = handler;
    }

    public void setDartHandler(MethodCallHandler handler) {
        dartHandler = handler;
    }

    /** Sends a call from the app to the Dart side. */
    public void invokeMethod(String method, Object arguments, Result result) {
        deliver(dartHandler, method, arguments, result);
    }

    /** Sends a call from the Dart side to the app. */
    public void invokeFromDart(String method, Object arguments, Result result) {
        deliver(appHandler, method, arguments, result);
    }

    /**
     * Delivery is synchronous, the handler running inside the caller's call, whereas a Flutter
     * channel passes calls and replies as asynchronous messages.
     */
    private static void deliver(MethodCallHandler handler, String method, Object arguments, Result result) {
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(method, arguments, result);
        }
    }
}
