/*
 * Owns the camera and a SurfaceView for its preview, with a ScanBoxView stacked on top.
 * startCamera opens the camera and registers this view for preview frames. The preview starts once
 * both the camera is open and the surface exists, whichever happens second. Frames reach the
 * subclass's processData only while the spotting flag is set, and a hit clears the flag before the
 * delegate hears of it. Any camera failure releases the camera and calls onOpenCameraError.
 */
package com.jaldevio.zxing;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * The scanner area: the back camera's preview with the scan box drawn over it. Preview frames are
 * decoded only after startSpot(); the first text found goes to the delegate, and decoding then
 * waits for the next startSpot().
 */
public abstract class QRCodeView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface Delegate {
        void onScanSuccess(String result);

        void onAmbientBrightnessChanged(boolean isDark);

        void onOpenCameraError();
    }

    private final SurfaceView preview;
    private final ScanBoxView scanBoxView;
    private Delegate delegate;
    private Camera camera;
    private Camera.Size previewSize;
    private boolean surfaceReady;
    /**
     * Volatile because startSpot may run on any thread, while frames arrive through the camera
     * callback.
     */
    private volatile boolean spotting;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        scanBoxView = new ScanBoxView(context);
        addView(preview);
        addView(scanBoxView);
    }

    /** Returns the decoded text of an NV21 frame, or null when it holds no code. */
    protected abstract String processData(byte[] data, int width, int height);

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public ScanBoxView getScanBoxView() {
        return scanBoxView;
    }

    public void startCamera() {
        // Returns at once if a camera is already open, so repeated calls are harmless.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            // Rotates only the on-screen preview. The frame bytes passed to processData keep the
            // camera's own orientation and previewSize.
            camera.setDisplayOrientation(90);
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewCallback(this);
            // If the surface is not ready yet, surfaceCreated will start the preview later.
            if (surfaceReady) {
                showPreview();
            }
        } catch (Exception e) {
            cameraFailed();
        }
    }

    /** May be called from any thread. */
    public void startSpot() {
        spotting = true;
    }

    public void stopCamera() {
        if (camera == null) {
            return;
        }
        // The callback is cleared before release, so no frame reaches onPreviewFrame after the
        // camera is gone.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    public void onDestroy() {
        stopCamera();
        // With the delegate cleared, later frames or failures report nothing.
        delegate = null;
    }

    public void openFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void closeFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String mode) {
        // Does nothing without an open camera. Otherwise it reads the parameters, changes the
        // flash mode and writes them back.
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
    }

    private void showPreview() {
        try {
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            cameraFailed();
        }
    }

    private void cameraFailed() {
        stopCamera();
        if (delegate != null) {
            delegate.onOpenCameraError();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!spotting || delegate == null) {
            return;
        }
        // Uses the size read when the camera was opened; the frame is in the camera's preview
        // format.
        String text = processData(data, previewSize.width, previewSize.height);
        if (text != null) {
            // Cleared before the callback, so a frame arriving during delivery is ignored until
            // the next startSpot.
            spotting = false;
            delegate.onScanSuccess(text);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            showPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the preview stops and the camera stays open. surfaceCreated restarts the preview if
        // the camera is still held.
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
