/*
 * Checks the round trip between the main activity's channel and the scanner screen: how scan
 * options travel as intent extras, what each way of cancelling sends back, how a picked photo is
 * decoded like a live scan, and how labels take Dart localization answers with built-in fallbacks.
 * Each test drives a ScanHarness that opens the screen, collects the results it sends and lets a
 * test answer Dart-side calls by method name. Photos are built in memory with ImageIO and ZXing
 * and handed over through Robolectric's content resolver.
 */
package com.jaldevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    private final ScanHarness h = new ScanHarness();

    @Test
    public void scanRequestOpensScannerWithOptionsAndItsResultAnswersTheCall() throws Exception {
        // Option values keep their types in the extras: a Boolean, an Integer, a String and a
        // string list read back with getStringArrayList.
        h.open("isDarkTheme", true, "scanType", 8, "currency", "btc", "scannedList", Arrays.asList("a1"));
        Bundle extras = h.scanner.getIntent().getExtras();
        assertEquals(true, extras.get("isDarkTheme"));
        assertEquals(8, extras.get("scanType"));
        assertEquals("btc", extras.get("currency"));
        assertEquals(Arrays.asList("a1"), extras.getStringArrayList("scannedList"));

        // Back in single mode answers the pending call with an empty string rather than null.
        h.scanner.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(Collections.singletonList(""), h.results);

        // A method the app's handler does not know ends in notImplemented, not in an error or a
        // null success; the list keeps whichever reply comes.
        List<Object> other = new java.util.ArrayList<>();
        h.main.methodChannel.invokeFromDart("somethingElse", null, new MethodChannel.Result() {
            public void success(Object result) { other.add(result); }
            public void error(String code, String message, Object details) { other.add(code); }
            public void notImplemented() { other.add("notImplemented"); }
        });
        assertEquals(Collections.singletonList("notImplemented"), other);
    }

    @Test
    public void cancelReturnsEmptyTextInSingleModeAndNullOrEmptyListInMultiMode() throws Exception {
        // Four harnesses cover the close button and the tip close in single mode, and the close
        // button and the back key in multi mode.
        ScanHarness close = new ScanHarness();
        close.open();
        close.click(R.id.close_button);
        ScanHarness tipCancel = new ScanHarness();
        tipCancel.open("scanType", 7);
        tipCancel.click(R.id.tip_close);
        ScanHarness multiClose = new ScanHarness();
        multiClose.open("multi", true, "isMulti", true);
        multiClose.click(R.id.close_button);
        ScanHarness multiBack = new ScanHarness();
        multiBack.open("multi", true, "isMulti", true);
        multiBack.scanner.onKeyDown(KeyEvent.KEYCODE_BACK, null);

        assertEquals(Collections.singletonList(""), close.results);
        assertTrue(close.scanner.isFinishing());
        // Taking the finished activity through pause, stop and destroy must release the scan
        // sound, and the shadow player reports END only after release().
        close.controller.pause().stop().destroy();
        MediaPlayer sound = ReflectionHelpers.getField(close.scanner, "scanSound");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        assertEquals(Collections.singletonList(""), tipCancel.results);
        // In multi mode the two cancel paths differ: the close button sends null, while the back
        // key sends an empty list.
        assertEquals(Collections.singletonList(null), multiClose.results);
        assertEquals(Collections.singletonList(Collections.emptyList()), multiBack.results);
    }

    @Test
    public void pickedPhotoIsReadLikeAScanAndOneWithoutCodeShowsToast() throws Exception {
        h.open();
        h.click(R.id.layout_album);
        // Tapping the album starts a chooser for a result, and the test keeps that intent so it
        // can answer it with a picked image.
        Intent chooser = shadowOf(h.scanner).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // A new TYPE_INT_RGB image is all black and holds no code, so the screen shows the toast
        // and sends nothing.
        pick(chooser, png(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB)));
        assertEquals("File does not contain a valid QR Code.", ShadowToast.getTextOfLatestToast());
        assertTrue(h.results.isEmpty());

        // Set modules of the 200 by 200 ZXing matrix become black (0) and the rest white, which
        // gives a readable QR picture of photo-text.
        BitMatrix matrix = new QRCodeWriter().encode("photo-text", BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        pick(chooser, png(image));
        assertEquals(Collections.singletonList("photo-text"), h.results);
    }

    @Test
    public void labelsUseTheDartAnswerAndFallBackOnNullErrorOrNotImplemented() throws Exception {
        // The handler goes in before open so the labels fetched while the screen opens get these
        // answers, one reply path per key.
        h.dart.put("getLocalization", (key, reply) -> {
            if (key.equals("route_scan_photo_title")) {
                reply.success("Foto");
            } else if (key.equals("route_scan_flash_off")) {
                reply.success(null);
            } else if (key.equals("common_cancel")) {
                reply.error("failed", null, null);
            } else {
                reply.notImplemented();
            }
        });
        h.open("scanType", 7);
        assertEquals("Foto", h.text(R.id.album_label));
        // A null success falls back to the built-in Flash Off, an error to Cancel, and
        // notImplemented to the default title.
        assertEquals("Flash Off", h.text(R.id.flash_label));
        assertEquals("Cancel", h.text(R.id.tip_close));
        assertEquals("Please scan the QR code to connect your Nimbus wallet", h.text(R.id.tv_scan_title));
    }

    /**
     * Encodes the image as PNG bytes in memory, the form in which the content resolver hands it to
     * the screen.
     */
    private byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private void pick(Intent chooser, byte[] png) {
        // The uri carries the byte count, so images of different size get different uris.
        Uri uri = Uri.parse("content://media/picked/" + png.length);
        // close is overridden to record that the screen closed the stream after reading it; the
        // one-slot array lets the anonymous class set the flag.
        boolean[] closed = {false};
        shadowOf(h.scanner.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        // Answers the chooser as if the user had picked the uri; idle() lets the screen read and
        // decode before the stream check.
        shadowOf(h.scanner).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        ScanHarness.idle();
        assertTrue(closed[0]);
    }
}
