package com.lannora.businesslogic.base;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lannora.fanly.QRScanner;

import java.io.IOException;

import net.sourceforge.zbar.ImageScanner;

/**
 * Camera, preview surface, torch and ZBar scanner for the QR scanner screen; the frames go to the
 * scanner screen's preview callback.
 */
public class QRHelper implements SurfaceHolder.Callback {
    public SurfaceView mPreview;
    public ImageScanner mScanner;
    public Camera mCamera;

    private final Context context;
    private final Camera.PreviewCallback previewCallback;
    private SurfaceHolder holder;
    private boolean torchOn = false;

    public QRHelper(Context context, QRScanner scanner) {
        this.context = context;
        previewCallback = scanner;
    }

    public void setupQRScanner() {
        mScanner = new ImageScanner();
        mPreview = new SurfaceView(context);
        mPreview.getHolder().addCallback(this);
    }

    /**
     * Opens the back camera and starts its preview; frames are shown once the preview surface
     * exists.
     */
    public void OpenCamera() {
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (mCamera == null)
            return;
        mCamera.setPreviewCallback(previewCallback);
        if (holder != null)
            surfaceCreated(holder);
        mCamera.startPreview();
    }

    /**
     * Switches the torch; returns true when it is on.
     */
    public boolean toggleFlash() {
        if (mCamera == null)
            return false;
        torchOn = !torchOn;
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(parameters);
        return torchOn;
    }

    public void ReleaseCamera() {
        if (mCamera == null)
            return;
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
        torchOn = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        if (mCamera != null)
            try {
                mCamera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
    }
}
