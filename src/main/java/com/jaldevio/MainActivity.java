/*
 * Receives Dart's method calls on a channel that is created in onCreate. Only "scanQRCode" is
 * handled; any other method is answered with notImplemented. For a scan, the call's result is kept
 * and handed, along with the channel, to ScannerActivity through its static setChannel. The
 * options in a map argument are then copied into intent extras by type, and the scanner is
 * started. The camera permission is requested once, at creation, before any scan can arrive.
 */
package com.jaldevio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

/**
 * The app's start. It holds the method channel to the Dart side; a "scanQRCode" call opens the
 * scanner with the call's options as extras, and the scanner's one result answers that call.
 */
public class MainActivity extends Activity {

    MethodChannel methodChannel;
    /**
     * Result of the latest scanQRCode call. A second call made before the first is answered
     * overwrites it here.
     */
    MethodChannel.Result pendingResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Request code 0. The answer is not awaited, so the channel is set up right after the
        // request.
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
        methodChannel = new MethodChannel();
        methodChannel.setMethodCallHandler(this::onMethodCall);
    }

    private void onMethodCall(String method, Object arguments, MethodChannel.Result result) {
        if (!"scanQRCode".equals(method)) {
            result.notImplemented();
            return;
        }
        pendingResult = result;
        // The scanner gets this call's channel and result before it starts, so it can answer this
        // exact call.
        ScannerActivity.setChannel(this, methodChannel, result);
        Intent intent = new Intent(this, ScannerActivity.class);
        // A null or non-map argument starts the scanner with no extras at all.
        if (arguments instanceof Map) {
            for (Map.Entry<?, ?> option : ((Map<?, ?>) arguments).entrySet()) {
                String key = option.getKey().toString();
                Object value = option.getValue();
                // Only Boolean, Integer, String and List values become extras; any other value
                // type is skipped. List items are turned into strings, so a list [1, "a"] arrives
                // as the string list ["1", "a"].
                if (value instanceof Boolean) {
                    intent.putExtra(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    intent.putExtra(key, (Integer) value);
                } else if (value instanceof String) {
                    intent.putExtra(key, (String) value);
                } else if (value instanceof List) {
                    ArrayList<String> list = new ArrayList<>();
                    for (Object item : (List<?>) value) {
                        list.add(item.toString());
                    }
                    intent.putStringArrayListExtra(key, list);
                }
            }
        }
        startActivity(intent);
    }
}
