/*
 * A JUnit test used as a command-line runner. It turns two system properties into scan options and
 * texts, opens a harness, and shows each text to the camera. Then it prints every call made to
 * Dart and the first scan result.
 */
package com.jaldevio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start command's example: mvn -q test -Dtest=ScanExample -Dscan.args="isEpk=true,sn=AB12"
 * -Dscan.texts="first|second". MainActivity is asked over its channel for a scan with the options,
 * the scanner it opens is shown a QR code of each text in turn, and the calls the scanner made to
 * the Dart side and the result are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

    @Test
    public void scan() throws Exception {
        List<Object> options = new ArrayList<>();
        // Example: "isEpk=true,sn=AB12,n=-3" gives isEpk as Boolean true, sn as "AB12" and n as
        // Integer -3. Pieces without "=" are skipped, and the split at the first "=" lets a value
        // contain "=".
        for (String option : System.getProperty("scan.args", "").split(",")) {
            if (option.contains("=")) {
                String value = option.substring(option.indexOf('=') + 1);
                options.add(option.substring(0, option.indexOf('=')));
                options.add(value.matches("true|false") ? (Object) Boolean.valueOf(value)
                        : value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : value);
            }
        }
        ScanHarness harness = new ScanHarness();
        harness.open(options.toArray());
        // Texts are split on a literal "|"; with no property set, the default is the single text
        // "hello".
        for (String text : System.getProperty("scan.texts", "hello").split("\\|")) {
            System.out.println("camera shows: " + text);
            harness.showCode(text);
        }
        harness.calls.forEach(call -> System.out.println("to Dart: " + call));
        // Prints "(none yet)" when the scanner has not answered scanQRCode.
        System.out.println("result: " + (harness.results.isEmpty() ? "(none yet)" : harness.results.get(0)));
    }
}
