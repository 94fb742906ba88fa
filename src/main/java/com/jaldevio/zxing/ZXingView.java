/*
 * Decodes each preview frame with ZXing's QR reader: luminance source, then hybrid binarizer, then
 * decode. A frame with no readable code gives null, so QRCodeView keeps waiting.
 */
package com.jaldevio.zxing;

import android.content.Context;
import android.util.AttributeSet;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** The QRCodeView the layout uses: it reads each preview frame with ZXing's QRCodeReader. */
public class ZXingView extends QRCodeView {

    private final QRCodeReader reader = new QRCodeReader();

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String processData(byte[] data, int width, int height) {
        // The crop starts at 0,0 and covers the whole width and height, without mirroring. Only
        // the luminance plane at the start of the buffer is read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Runs in finally, so state from one decode never carries into the next frame, whether
            // the decode found a code or not.
            reader.reset();
        }
    }
}
