/*
 * Robolectric tests that drive the scanner through ScanHarness. A single code is returned to the
 * Dart caller, and the scanner finishes and vibrates. The flash control switches both the torch
 * and its label. Numbered multi-part codes are collected with progress and joined, while a
 * malformed one comes back as plain text. QRCodeView reports one decode per startSpot.
 */
package com.jaldevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Vibrator;

import com.jaldevio.zxing.QRCodeView;
import com.jaldevio.zxing.ZXingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraScanTest {

    /**
     * JUnit makes a new instance per test, so each test starts with a fresh harness and a fresh
     * scanner.
     */
    private final ScanHarness h = new ScanHarness();

    @Test
    public void codeShownToCameraComesBackWithVibration() throws Exception {
        h.open();
        h.showCode("hello");
        assertEquals(Collections.singletonList("hello"), h.results);
        assertTrue(h.scanner.isFinishing());
        assertTrue(shadowOf((Vibrator) h.scanner.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void flashButtonSwitchesTorchAndLabel() throws Exception {
        h.open();
        h.click(R.id.layout_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, h.camera().getParameters().getFlashMode());
        assertEquals("Flash On", h.text(R.id.flash_label));
        h.click(R.id.layout_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, h.camera().getParameters().getFlashMode());
        assertEquals("Flash Off", h.text(R.id.flash_label));
    }

    @Test
    public void framesAreCollectedWithProgressAndJoined() throws Exception {
        h.open();
        // Index 0 of 2 shows progress "1/2" and returns nothing yet. The second part completes the
        // set, and the result keeps the prefix and type and joins the payloads: "ab" plus "cd"
        // gives "abcd".
        h.showCode("AirGap:0/2:D:ab");
        assertTrue(h.shown(R.id.layout_progress_bar));
        assertEquals("1/2", h.text(R.id.tv_progress));
        assertTrue(h.results.isEmpty());
        h.showCode("AirGap:1/2:D:cd");
        assertEquals(Collections.singletonList("AirGap:D:abcd"), h.results);

        ScanHarness malformed = new ScanHarness();
        malformed.open();
        // A non-numeric index means the text is not treated as a part, so it is returned whole.
        malformed.showCode("AirGap:x/2:D:ab");
        assertEquals(Collections.singletonList("AirGap:x/2:D:ab"), malformed.results);
    }

    @Test
    public void decodedCodeIsReportedOnceUntilSpottingAgain() throws Exception {
        List<String> reported = new ArrayList<>();
        // A bare view with no activity or surface, so no preview runs. Frames still reach it
        // through the shadow camera's callback.
        ZXingView view = new ZXingView(RuntimeEnvironment.getApplication(), null);
        view.setDelegate(new QRCodeView.Delegate() {
            public void onScanSuccess(String result) { reported.add(result); }
            public void onAmbientBrightnessChanged(boolean isDark) { }
            public void onOpenCameraError() { reported.add("camera error"); }
        });
        view.startCamera();
        // Overrides scannerView so that camera() and showCode reach this view; this harness never
        // opens a scanner.
        ScanHarness camera = new ScanHarness() {
            @Override
            ZXingView scannerView() {
                return view;
            }
        };
        // "one" comes before any startSpot and is dropped. "three" comes after the hit on "two"
        // and is dropped until the next startSpot, hence only "two" and "four".
        camera.showCode("one");
        view.startSpot();
        camera.showCode("two");
        camera.showCode("three");
        view.startSpot();
        camera.showCode("four");
        assertEquals(List.of("two", "four"), reported);
    }
}
