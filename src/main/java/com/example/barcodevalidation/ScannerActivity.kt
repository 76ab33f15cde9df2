/*
 * Opens the camera only once the preview surface exists, sends each preview frame's luminance to a
 * ZXing reader, and drops any frame that holds no code. On the first frame that decodes, it
 * detaches the frame callback and finishes, putting the text and a binary flag in the result. When
 * the surface is destroyed, the camera is released.
 */
package com.example.barcodevalidation

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

/** Decodes the back camera's preview frames until one holds a barcode and returns it. */
class ScannerActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    private var camera: Camera? = null
    private val reader = MultiFormatReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preview = SurfaceView(this)
        // The camera is opened in surfaceCreated rather than here, because setPreviewDisplay needs
        // a holder whose surface already exists.
        preview.holder.addCallback(this)
        setContentView(preview)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Camera.open() with no id opens the first back-facing camera
        camera = Camera.open().apply {
            setPreviewDisplay(holder)
            setPreviewCallback(this@ScannerActivity)
            startPreview()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.apply {
            // The callback is cleared before release so that onPreviewFrame can no longer run
            // against a released camera.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // Preview frames are NV21: the first width * height bytes are the luminance plane
        val size = camera.parameters.previewSize
        // The crop covers the whole frame from the top-left corner, so a 640x480 preview reads
        // bytes 0 to 307199 and ignores the chroma bytes after them. The final false means the
        // image is not mirrored horizontally.
        val source = PlanarYUVLuminanceSource(
            data, size.width, size.height, 0, 0, size.width, size.height, false
        )
        val text = try {
            reader.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            // No barcode in this frame, keep scanning
            return
        }

        // Only the first barcode is returned
        camera.setPreviewCallback(null)
        // Binary when the text holds a control character other than white space
        val isBinary = text.any { Character.isISOControl(it) && !Character.isWhitespace(it) }
        setResult(RESULT_OK, Intent().putExtra("BARCODE_DATA", text).putExtra("IS_BINARY", isBinary))
        finish()
    }
}
