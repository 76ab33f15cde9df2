/*
 * Drives MainActivity under Robolectric by tapping the scan button, then either answering its
 * permission request or handing it a scanner result, and then waiting until the validation outcome
 * shows. Each test gets a freshly set-up activity from the controller, and the activity getter
 * always reads the controller's current instance, so the helpers keep working after recreate().
 * The validation test starts ValidationServer and depends on its used-ticket state carrying over
 * from one scan to the next.
 */
package com.example.barcodevalidation

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * This is a getter rather than a stored value, so after controller.recreate() it returns the
     * new instance.
     */
    private val activity get() = controller.get()
    private val scanButton: Button get() = activity.findViewById(R.id.scanButton)

    @Test
    fun scanStartsScannerOnlyWithCameraPermission() {
        // With no permission granted, the tap requests the camera permission instead of starting
        // the scanner.
        scanButton.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertEquals("Camera permission required", ShadowToast.getTextOfLatestToast())
        assertTrue(scanButton.isEnabled)

        val scannerIntent = tapScan()
        assertEquals(ScannerActivity::class.java.name, scannerIntent.component?.className)
        // The button stays disabled while a scan is pending, and any result re-enables it, even
        // RESULT_CANCELED.
        assertFalse(scanButton.isEnabled)

        shadowOf(activity).receiveResult(scannerIntent, Activity.RESULT_CANCELED, null)
        assertTrue(scanButton.isEnabled)
    }

    @Test
    fun validatesEachScannedTicketWithTheServer() {
        ValidationServer.start()

        // The first scan runs through ScannerActivity and the camera's preview frame
        val scannerIntent = tapScan()
        // The scanner is built from the intent MainActivity launched and fed a real QR frame, so
        // the result code and intent passed to validate come from ScannerActivity itself.
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java, scannerIntent).setup().get()
        ScannerActivityTest.showBarcode(scanner, "TICKET-1001")
        validate(scannerIntent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertShown("Spring Concert", "VALID", "ADMIT", "Barcode Payload: TICKET-1001", null)

        scan("TICKET-1001")
        assertShown("Spring Concert", "USED", "DENY", "Barcode Payload: TICKET-1001", null)

        scan("TICKET-9999")
        // The server returns an empty row list for an unknown ticket, which shows as an empty
        // response, and an empty payload gets status 400.
        assertShown(null, null, null, "Barcode Payload: TICKET-9999", "Empty response from server")

        scan("")
        assertShown(null, null, null, "Barcode Payload: ", "Server returned error code: 400")

        // A validation running as the activity is recreated leaves the old views alone
        val old = activity
        // Only the old instance receives this result, yet the new instance's scan then shows USED
        // and DENY, so the old request reached the server, while the old status view must stay at
        // Validating....
        shadowOf(old).receiveResult(tapScan(), Activity.RESULT_OK, Intent().putExtra("BARCODE_DATA", "TICKET-2001"))
        controller.recreate()
        scan("TICKET-2001")
        assertShown("City Marathon", "USED", "DENY", "Barcode Payload: TICKET-2001", null)
        assertEquals("Validating...", old.findViewById<TextView>(R.id.statusText).text.toString())
    }

    private fun tapScan(): Intent {
        // Granting the permission before each tap makes the click start ScannerActivity directly,
        // and the returned intent is the one receiveResult must match.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        scanButton.performClick()
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    private fun scan(payload: String) =
        validate(tapScan(), Activity.RESULT_OK, Intent().putExtra("BARCODE_DATA", payload))

    private fun validate(scannerIntent: Intent, resultCode: Int, result: Intent) {
        shadowOf(activity).receiveResult(scannerIntent, resultCode, result)
        val payloadText = activity.findViewById<TextView>(R.id.payloadText)
        // Validation finishes off the main thread, so this loop polls every 10 ms and runs the
        // queued main-looper tasks. It stops once the payload view is visible or after 20 seconds
        // without failing, which leaves any timeout for assertShown to report.
        val deadline = System.currentTimeMillis() + 20000
        while (payloadText.visibility != View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun assertShown(event: String?, status: String?, action: String?, payload: String?, error: String?) {
        val shown = listOf(R.id.eventText, R.id.statusText, R.id.actionText, R.id.payloadText, R.id.errorText)
            .map { activity.findViewById<TextView>(it) }
            .map { if (it.visibility == View.VISIBLE) it.text.toString() else null }
        assertEquals(listOf(event, status, action, payload, error), shown)
        assertTrue(scanButton.isEnabled)
    }
}
