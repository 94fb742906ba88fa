/*
 * Tests the primary-address path. When Dart reports the scanned text is not a valid address and
 * isSupportPrimaryAddr is set, the scanner asks getAddrByPrimaryAddr and shows an AddressDialog. A
 * verified answer comes back as a map marked isSendByPrimary. An unverified answer shows the
 * localized error in the dialog, and a failed call shows a toast. With scanType 9, only answers of
 * type 1 are accepted.
 */
package com.jaldevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PrimaryAddressTest {

    /**
     * A 75-character text, 6 plus 69, used as the primary address carried inside the scanned link.
     */
    private static final String CFRM = "cfrm38" + "x".repeat(69);

    /** The Dart side rejects every address as such and resolves primary addresses with the answer. */
    private ScanHarness lookUp(Object answer, Object... options) throws Exception {
        ScanHarness harness = new ScanHarness();
        harness.dart.put("isValidAddress", (args, reply) -> reply.success(false));
        // Answers only the invalid-address key and gives null for every other key.
        harness.dart.put("getLocalization", (key, reply) -> reply.success("route_scan_invalid_address_label".equals(key) ? "Invalid address" : null));
        harness.dart.put("getAddrByPrimaryAddr", (args, reply) -> {
            if (answer == null) {
                reply.error("failed", null, null);
            } else {
                reply.success(answer);
            }
        });
        harness.open(options);
        return harness;
    }

    @Test
    public void primaryAddressIsResolvedAndReturnedWrapped() throws Exception {
        ScanHarness resolved = lookUp(ScanHarness.map("address", "bc1resolved", "sn", "SN9", "isAddressVerified", true),
                "isSupportPrimaryAddr", true, "currency", "btc");
        resolved.showCode("https://codes.wallet.example/p?a=" + CFRM);
        // Only the part after "a=" is sent, together with the currency option.
        assertTrue(resolved.calls.contains("getAddrByPrimaryAddr {address=" + CFRM + ", currency=btc}"));
        // The result keeps address and sn, adds isSendByPrimary, and drops isAddressVerified.
        assertEquals(Collections.singletonList(ScanHarness.map("address", "bc1resolved", "isSendByPrimary", true, "sn", "SN9")), resolved.results);
    }

    @Test
    public void unverifiedOrFailedLookupShowsItsErrorAndReturnsNothing() throws Exception {
        ScanHarness unverified = lookUp(ScanHarness.map("isAddressVerified", false), "isSupportPrimaryAddr", true);
        unverified.showCode("somebody");
        TextView error = ShadowDialog.getLatestDialog().findViewById(R.id.address_error);
        // The dialog's error line shows the localized text that Dart returned.
        assertEquals("Invalid address", error.getText().toString());
        assertTrue(unverified.results.isEmpty());

        ScanHarness failed = lookUp(null, "isSupportPrimaryAddr", true);
        failed.showCode("somebody");
        // A failed lookup shows a fixed English toast rather than a localized dialog error.
        assertEquals("Validate address failed", ShadowToast.getTextOfLatestToast());
        assertTrue(failed.results.isEmpty());
    }

    @Test
    public void nftMintAcceptsRegisteredTypesOnly() throws Exception {
        ScanHarness registered = lookUp(ScanHarness.map("address", "0xabc", "type", 1), "isSupportPrimaryAddr", true, "scanType", 9);
        registered.showCode("nft-wallet");
        assertEquals(Collections.singletonList(ScanHarness.map("address", "0xabc", "isSendByPrimary", true)), registered.results);

        // Type 3 is refused: the warning text is requested once, the dialog is closed, and nothing
        // is returned.
        ScanHarness other = lookUp(ScanHarness.map("address", "0xabc", "type", 3), "isSupportPrimaryAddr", true, "scanType", 9);
        other.showCode("nft-wallet");
        assertEquals(1, other.callsTo("getLocalization route_nft_mint_wallet_warning"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(other.results.isEmpty());
    }
}
