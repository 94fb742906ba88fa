/*
 * Checks how the scanner screen changes with its open options (epk serial mode, adding a wallet
 * online or offline, numbered scan types) and which scanned texts it turns into results. Each test
 * opens the screen through a ScanHarness, feeds decoded text with showCode, then reads views,
 * label texts, localization calls and the results list.
 */
package com.jaldevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

/**
 * Native graphics mode makes Canvas drawing fill real pixels, which cornerColor needs in order to
 * read the corner colour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanModesTest {

    /**
     * JUnit builds a new instance for each test method, so every test starts with a fresh harness,
     * and a second screen in one test needs its own harness.
     */
    private final ScanHarness h = new ScanHarness();

    @Test
    public void epkModeShowsSerialAndAcceptsOnly6PText() throws Exception {
        // Options go in as alternating keys and values: epk mode on, with serial AB12 shown in
        // tv_sn.
        h.open("isEpk", true, "sn", "AB12");
        assertTrue(h.shown(R.id.tv_sn));
        assertEquals("AB12", h.text(R.id.tv_sn));

        // A text that is not an epk is refused: the corners turn red and the tip asks for a valid
        // address.
        h.showCode("not-an-epk");
        assertEquals(h.scanner.getColor(R.color.red), cornerColor());
        assertEquals("Please verify that you scanned a valid address.", h.tip());
        // A second bad scan while the corners are still red must not fetch the epk error text
        // again, so the count stays at 1.
        h.showCode("still-not-an-epk");
        assertEquals(1, h.callsTo("getLocalization route_send_epk_error"));
        // 1100 ms of real time passes the delay after which the corners go back to white, and
        // idle() lets the screen catch up before they are read.
        Thread.sleep(1100);
        ScanHarness.idle();
        assertEquals(Color.WHITE, cornerColor());
        assertTrue(h.results.isEmpty());

        h.showCode("6PYepk");
        assertEquals(Collections.singletonList("6PYepk"), h.results);
    }

    @Test
    public void addingWalletOfflineUsesOfflineViewAndOnlineRefusesFrames() throws Exception {
        // Online, the add-wallet screen offers the album and refuses an AirGap frame with the
        // turn-off-network prompt, showing no progress bar and sending no result.
        h.open("addWallet", true);
        assertTrue(h.shown(R.id.layout_album));
        h.showCode("AirGap:0/2:D:ab");
        assertEquals(1, h.callsTo("getLocalization route_offline_turn_off_network"));
        assertFalse(h.shown(R.id.layout_progress_bar));
        assertTrue(h.results.isEmpty());

        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device reads as offline, and a new harness opens the screen
        // under that state.
        shadowOf(manager).setActiveNetworkInfo(null);
        ScanHarness offline = new ScanHarness();
        offline.open("addWallet", true);
        assertTrue(offline.shown(R.id.scanner_view_offline));
        assertFalse(offline.shown(R.id.scanner_view));
        assertFalse(offline.shown(R.id.layout_album));
        assertEquals(Color.WHITE, ((TextView) offline.scanner.findViewById(R.id.tv_scan_title)).getCurrentTextColor());
        offline.showCode("AirGap:0/2:D:ab");
        // Frame index 0 of 2 shows as 1/2, so the count is the index plus one over the total.
        assertEquals("1/2", offline.text(R.id.tv_progress));
    }

    @Test
    public void scanTypesShowTheirTipsAndWalletConnectTakesOnlyWcText() throws Exception {
        h.open("scanType", 7);
        assertTrue(h.shown(R.id.scan_shadow));
        h.showCode("https://example.org");
        assertEquals("Please verify that you scanned a valid address.", h.tip());
        assertTrue(h.results.isEmpty());
        h.showCode("WC:session@2");
        assertEquals(Collections.singletonList("WC:session@2"), h.results);

        ScanHarness offline = new ScanHarness();
        // Scan type 8 shows the tip layout but hides both the album and the close button.
        offline.open("scanType", 8);
        assertTrue(offline.shown(R.id.layout_scan_tip));
        assertFalse(offline.shown(R.id.layout_album));
        assertFalse(offline.shown(R.id.close_button));

        ScanHarness nftMint = new ScanHarness();
        nftMint.open("scanType", 9, "isDarkTheme", true);
        assertTrue(nftMint.shown(R.id.layout_scan_tip));
        assertEquals("You can also scan to check the balance of any supported cryptocurrency wallet.", nftMint.text(R.id.tv_scan_content));
    }

    /** Draws the scan box and returns the colour of its corners. */
    private int cornerColor() {
        // The box must already be laid out, since Bitmap.createBitmap throws for a zero width or
        // height.
        View box = h.scannerView().getScanBoxView();
        Bitmap bitmap = Bitmap.createBitmap(box.getWidth(), box.getHeight(), Bitmap.Config.ARGB_8888);
        box.draw(new Canvas(bitmap));
        int[] pixels = new int[box.getWidth() * box.getHeight()];
        bitmap.getPixels(pixels, 0, box.getWidth(), 0, 0, box.getWidth(), box.getHeight());
        // Pixels run row by row from the top left, so the first fully opaque one is taken as a
        // corner; pixels with any transparency are skipped.
        for (int pixel : pixels) {
            if (Color.alpha(pixel) == 255) {
                return pixel;
            }
        }
        // With no opaque pixel the result is TRANSPARENT, which matches neither the red nor the
        // white the tests expect.
        return Color.TRANSPARENT;
    }
}
