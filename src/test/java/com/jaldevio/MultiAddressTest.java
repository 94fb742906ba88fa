/*
 * Tests the scanner's multi-address mode, opened with the "multi" option. The mode switch reveals
 * a label, and valid scans are collected and counted. A repeat is refused with a tip, and Done
 * returns the list. Further tests check that the blurring panel draws the view behind it and that
 * theme and screen size change the controls. The config fixes a 360x780dp screen at xhdpi, which
 * is density 2.
 */
package com.jaldevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class MultiAddressTest {

    private final ScanHarness h = new ScanHarness();

    @Test
    public void validAddressesAreCollectedRepeatsRefusedAndDoneReturnsThem() throws Exception {
        // Every address is reported valid, so only duplicates can be refused here.
        h.dart.put("isValidAddress", (args, reply) -> reply.success(true));
        h.open("multi", true, "isSupportPrimaryAddr", true, "currency", "eth", "scannedList", new ArrayList<String>());
        assertTrue(h.shown(R.id.layout_multi));
        assertFalse(h.shown(R.id.multi_label));
        h.click(R.id.lay_multi);
        assertTrue(h.shown(R.id.multi_label));

        // The first accepted address swaps the mode switch for the multi-mode panel.
        h.showCode("0xfirst");
        assertTrue(h.shown(R.id.layout_multi_mode));
        assertFalse(h.shown(R.id.layout_multi));
        h.showCode("0xsecond");
        assertEquals("2", h.text(R.id.tv_address_num));
        // The repeat is refused with a tip before any Dart validation, which is why isValidAddress
        // is called only twice.
        h.showCode("0xfirst");
        assertEquals("This address is already present in your scanned address list.", h.tip());
        assertEquals(2, h.callsTo("isValidAddress"));

        h.click(R.id.tv_done);
        // Done answers the scanQRCode call once, with the addresses in scan order.
        assertEquals(Collections.singletonList(Arrays.asList("0xfirst", "0xsecond")), h.results);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void blurringViewDrawsItsPanel() throws Exception {
        h.open("multi", true);
        h.scanner.findViewById(R.id.blurred_view).setBackgroundColor(Color.RED);
        View blurring = h.scanner.findViewById(R.id.blurring_view_multi);
        Bitmap bitmap = Bitmap.createBitmap(blurring.getWidth(), blurring.getHeight(), Bitmap.Config.ARGB_8888);
        blurring.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(blurring.getWidth() / 2, blurring.getHeight() / 2));
    }

    @Test
    public void darkThemeAndSmallScreenShrinkControls() throws Exception {
        h.open("multi", true, "isEpk", true, "isDarkTheme", true);
        assertEquals(h.scanner.getColor(R.color.white), ((TextView) h.scanner.findViewById(R.id.tv_scan_title)).getCurrentTextColor());
        float density = h.scanner.getResources().getDisplayMetrics().density;
        // With isEpk on this 780dp-high screen, the close button is expected to be shorter than
        // 50dp.
        assertTrue(h.scanner.findViewById(R.id.close_button).getLayoutParams().height < 50 * density);

        ScanHarness light = new ScanHarness();
        // Without isDarkTheme, the title takes the light theme's grey.
        light.open("isEpk", true);
        assertEquals(light.scanner.getColor(R.color.text_color_gray_dark), ((TextView) light.scanner.findViewById(R.id.tv_scan_title)).getCurrentTextColor());
    }
}
