/*
 * Plays both the Dart side and the camera. open registers the scan sound, builds MainActivity, and
 * installs a Dart handler on its channel that logs every call and answers from dart. It then
 * invokes scanQRCode with the options and builds ScannerActivity from the intent MainActivity
 * started. showCode renders a QR code into a synthetic NV21 frame and feeds it to the shadow
 * camera's preview callback. After each step idle drains the main looper, so UI changes and
 * replies are visible to the tests.
 */
package com.jaldevio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jaldevio.zxing.ZXingView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

/**
 * Plays the Dart side and the camera: starts MainActivity, asks it for a scan over its channel,
 * opens the scanner it starts, and shows QR codes to that scanner's camera.
 */
class ScanHarness {

    interface Answer {
        /**
         * Receives the call's arguments and must answer through reply with success, error or
         * notImplemented.
         */
        void answer(Object arguments, MethodChannel.Result reply);
    }

    /** The Dart side's answers by method; a method without one is not implemented. */
    final Map<String, Answer> dart = new HashMap<>();
    /** Every call the app made to the Dart side, as "method arguments". */
    final List<String> calls = new ArrayList<>();
    /** What came back for scanQRCode. */
    final List<Object> results = new ArrayList<>();
    MainActivity main;
    ScannerActivity scanner;
    ActivityController<ScannerActivity> controller;

    ScannerActivity open(Object... options) throws InterruptedException {
        // Registers the raw scan sound with Robolectric's media player, with a 100 ms duration and
        // no preparation delay, so that playing it works under test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.jaldevio/" + R.raw.scan),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        Map<String, Object> args = map(options);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.methodChannel.setDartHandler((method, arguments, reply) -> {
            // Logged as method, a space, and the arguments' toString, for example "getLocalization
            // route_nft_mint_wallet_warning".
            calls.add(method + " " + arguments);
            Answer answer = dart.get(method);
            if (answer == null) {
                reply.notImplemented();
            } else {
                answer.answer(arguments, reply);
            }
        });
        main.methodChannel.invokeFromDart("scanQRCode", args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                results.add(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Errors and notImplemented are stored as strings, so tests compare a single list
                // of outcomes.
                results.add("error " + errorCode);
            }

            @Override
            public void notImplemented() {
                results.add("notImplemented");
            }
        });
        // The intent carrying the extras that MainActivity built; setup then runs create, start
        // and resume.
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(ScannerActivity.class, intent).setup();
        scanner = controller.get();
        // onStart lets the camera decode from a thread of its own.
        Thread.sleep(100);
        idle();
        return scanner;
    }

    ZXingView scannerView() {
        ZXingView view = scanner.findViewById(R.id.scanner_view);
        // Falls back to the offline scanner view when the main one is not visible.
        return view.getVisibility() == View.VISIBLE ? view : scanner.findViewById(R.id.scanner_view_offline);
    }

    Camera camera() {
        // Read by reflection from QRCodeView's private field; it is null while no camera is open.
        return ReflectionHelpers.getField(scannerView(), "camera");
    }

    /** Shows the camera one 640x480 preview frame holding a QR code of the text. */
    void showCode(String text) throws Exception {
        // The 400x400 code is placed at 120,40 in a 640x480 frame, which centres it: 120+400+120
        // is 640 and 40+400+40 is 480.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // 640*480 luminance bytes plus half as many again for interleaved chroma makes 460800.
        // Filling with 128 leaves the chroma neutral, and the loop then overwrites each luminance
        // byte with black or white.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                boolean dark = x >= 120 && x < 520 && y >= 40 && y < 440 && matrix.get(x - 120, y - 40);
                nv21[y * 640 + x] = (byte) (dark ? 0 : 255);
            }
        }
        ((ShadowCamera) Shadow.extract(camera())).invokePreviewCallback(nv21);
        idle();
    }

    void click(int id) {
        scanner.findViewById(id).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) scanner.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return scanner.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The tip NotifyTip shows over the screen, or null. */
    String tip() {
        ViewGroup content = scanner.findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        // The content frame holds the layout's root, so a second child is taken to be the tip. The
        // child read when only one exists is never used.
        return content.getChildCount() > 1 ? ((TextView) last).getText().toString() : null;
    }

    long callsTo(String method) {
        // Prefix match: "isValidAddress" counts every such call, and a method plus argument counts
        // only matching calls.
        return calls.stream().filter(call -> call.startsWith(method)).count();
    }

    /** A map of alternating keys and values, as the Dart side sends them. */
    static Map<String, Object> map(Object... entries) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < entries.length; i += 2) {
            // Expects alternating String keys and values; an odd count throws on the missing
            // value.
            map.put((String) entries[i], entries[i + 1]);
        }
        return map;
    }

    static void idle() {
        // Runs the main-looper tasks that are due now; delayed tasks, such as a tip's removal,
        // wait until the clock is advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
