/*
 * Tests ScannerActivity against Robolectric's shadow camera, first firing the surface callbacks by
 * hand so the activity opens the camera, then pushing synthetic preview frames through its
 * callback. The companion helpers are shared with MainActivityTest, which uses showBarcode to get
 * a genuine scanner result.
 */
package com.example.barcodevalidation

import android.app.Activity
import android.hardware.Camera
import android.view.SurfaceView
import android.view.ViewGroup
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScannerActivityTest {

    @Test
    fun skipsFramesWithoutBarcodeThenReturnsTheFirstDecoded() {
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        val camera = createSurface(scanner)

        // The frame is sized for 640x480 NV21, which is 460800 bytes, the same size the QR frame's
        // 640-byte rows assume; because it is all zero, it holds no code.
        shadowOf(camera).invokePreviewCallback(ByteArray(640 * 480 * 3 / 2))
        assertFalse(scanner.isFinishing)

        shadowOf(camera).invokePreviewCallback(qrCodeFrame("TICKET-1001"))
        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        val result = shadowOf(scanner).resultIntent
        assertEquals("TICKET-1001", result.getStringExtra("BARCODE_DATA"))
        assertFalse(result.getBooleanExtra("IS_BINARY", true))
    }

    @Test
    fun onlyControlCharactersOtherThanWhiteSpaceMakeThePayloadBinary() {
        for ((text, isBinary) in listOf("TICKET\u0001" to true, "TICKET\t1\n" to false)) {
            val scanner = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
            showBarcode(scanner, text)
            val result = shadowOf(scanner).resultIntent
            assertEquals(text, result.getStringExtra("BARCODE_DATA"))
            // The default passed here is the opposite of the expected value, so a missing extra
            // cannot pass the check.
            assertEquals(isBinary, result.getBooleanExtra("IS_BINARY", !isBinary))
        }
    }

    companion object {
        fun createSurface(scanner: ScannerActivity): Camera {
            // The content view's only child is the SurfaceView that ScannerActivity set in
            // onCreate.
            val preview = scanner.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
            val holder = shadowOf(preview as SurfaceView).fakeSurfaceHolder
            // Calling every registered surfaceCreated is what opens the camera and attaches the
            // preview callback.
            holder.callbacks.forEach { it.surfaceCreated(holder) }
            // The field is read by reflection because it is private.
            return ReflectionHelpers.getField(scanner, "camera")
        }

        fun showBarcode(scanner: ScannerActivity, text: String) {
            shadowOf(createSurface(scanner)).invokePreviewCallback(qrCodeFrame(text))
        }

        private fun qrCodeFrame(text: String): ByteArray {
            // Every byte starts at -1 (0xFF, full brightness), and dark modules are written as 0
            // into the top-left 400x400 of the luma plane. Each row is 640 bytes, so module (10,
            // 2) lands at 2 * 640 + 10 = 1290.
            val frame = ByteArray(640 * 480 * 3 / 2) { -1 }
            val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
            for (y in 0 until 400) for (x in 0 until 400) if (code[x, y]) frame[y * 640 + x] = 0
            return frame
        }
    }
}
