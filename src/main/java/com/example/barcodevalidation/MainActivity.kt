/*
 * Checks for camera permission and opens a separate scanner activity, then sends the scanned text
 * to a validation server as a form POST off the main thread. The server's verdict, or an error, is
 * shown in five text views. Control runs from the scan button through checkPermissionAndScan, and
 * through the permission launcher if needed, to launchScanner and then scannerLauncher's callback.
 * From there it goes to validateBarcode, then postBarcodeValidation on the IO dispatcher, and
 * finally handleResponse or handleError on the main thread. The scan button works as a busy flag:
 * launchScanner disables it, and both launchers' failure branches, handleResponse's finally block
 * and handleError turn it back on.
 */
package com.example.barcodevalidation

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class MainActivity : AppCompatActivity() {

    /**
     * Disabled while a scan or validation is in progress, and enabled again by the result and
     * error handlers.
     */
    private lateinit var scanButton: Button
    private lateinit var eventText: TextView
    private lateinit var statusText: TextView
    private lateinit var actionText: TextView
    private lateinit var payloadText: TextView
    private lateinit var errorText: TextView

    // Initialize ActivityResultLauncher for scanner
    private val scannerLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The result Intent may be null even with RESULT_OK, so both extras are read through
            // safe calls, and a missing IS_BINARY flag counts as false.
            val data = result.data
            val barcodeData = data?.getStringExtra("BARCODE_DATA")
            val isBinary = data?.getBooleanExtra("IS_BINARY", false) ?: false

            if (barcodeData != null) {
                // The scanned text goes on unchanged; isBinary only sets the t field of the POST
                // body.
                validateBarcode(barcodeData, isBinary)
            }
        } else {
            // Scanner was closed or failed, re-enable button
            scanButton.isEnabled = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Initialize views
        scanButton = findViewById(R.id.scanButton)
        eventText = findViewById(R.id.eventText)
        statusText = findViewById(R.id.statusText)
        actionText = findViewById(R.id.actionText)
        payloadText = findViewById(R.id.payloadText)
        errorText = findViewById(R.id.errorText)

        // Set up scan button click listener
        scanButton.setOnClickListener {
            checkPermissionAndScan()
        }
    }

    private fun checkPermissionAndScan() {
        when {
            // If the permission is already held, the scanner opens at once; otherwise the system
            // dialog is shown and requestPermissionLauncher continues the flow.
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED -> {
                launchScanner()
            }
            else -> {
                requestPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    /**
     * Registered as a property initializer, so it exists before the activity starts, as
     * registerForActivityResult requires.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            launchScanner()
        } else {
            Toast.makeText(this, "Camera permission required", Toast.LENGTH_SHORT).show()
            scanButton.isEnabled = true
        }
    }

    private fun launchScanner() {
        // Disabled before launching, so a second tap cannot open another scanner while one is
        // running.
        scanButton.isEnabled = false
        val intent = Intent(this, ScannerActivity::class.java)
        scannerLauncher.launch(intent)
    }

    private fun validateBarcode(payload: String, isBinary: Boolean) {
        // Resets the views first, so text from the previous scan never mixes with the new result.
        clearResults()

        // Show loading indication
        statusText.text = "Validating..."
        statusText.visibility = View.VISIBLE

        // Perform network request in background thread
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = postBarcodeValidation(payload, isBinary)
                
                // Views may only be touched on the main thread, so the result is handled only
                // after switching back.
                withContext(Dispatchers.Main) {
                    handleResponse(response, payload)
                }
            } catch (e: Exception) {
                // Network, timeout and non-200 failures all arrive here with their original
                // message, which handleError matches on.
                withContext(Dispatchers.Main) {
                    handleError(e, payload)
                }
            }
        }
    }

    private fun postBarcodeValidation(payload: String, isBinary: Boolean): String {
        val url = URL("https://validation.example/gng/index.php?action=check_barcode")
        val connection = url.openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Both timeouts are in milliseconds, so a connect or read stall longer than ten
            // seconds throws.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            // The payload is URL-encoded as UTF-8 and the flag is a bare digit; for example,
            // payload A&B scanned as binary gives p=A%26B&t=1.
            val postData = "p=" + URLEncoder.encode(payload, "UTF-8") + 
                          "&t=" + (if (isBinary) "1" else "0")

            // Write POST data
            OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write(postData)
                // Leaving the use block closes the request body stream before the response code is
                // read.
                writer.flush()
            }

            // Read response
            val responseCode = connection.responseCode
            // Only exactly 200 is accepted, so other success codes such as 204 are also treated as
            // errors.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // No case in handleError matches this message, so it is shown verbatim through
                // the else branch, e.g. "Server returned error code: 500".
                throw Exception("Server returned error code: $responseCode")
            }

            // Reads the whole body into one UTF-8 string; use closes the reader, and the finally
            // block below releases the connection.
            return BufferedReader(
                InputStreamReader(connection.inputStream, "UTF-8")
            ).use { reader ->
                reader.readText()
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Expects a JSON object whose r1 array holds at least one object. Only the first element is
     * read, using the keys e, s and a.
     */
    private fun handleResponse(jsonResponse: String, payload: String) {
        try {
            val json = JSONObject(jsonResponse)
            // getJSONArray throws when r1 is missing or is not an array, so the catch below
            // reports that case.
            val r1Array = json.getJSONArray("r1")
            
            if (r1Array.length() > 0) {
                val firstElement = r1Array.getJSONObject(0)
                
                // Parse response fields (single character keys)
                val event = firstElement.optString("e", "")
                // optString with an empty default means a missing key hides or skips its view
                // instead of failing the parse.
                val status = firstElement.optString("s", "")
                val action = firstElement.optString("a", "")

                // Display event if present
                if (event.isNotEmpty()) {
                    eventText.text = event
                    eventText.visibility = View.VISIBLE
                }

                // Display status
                if (status.isNotEmpty()) {
                    statusText.text = status
                    statusText.visibility = View.VISIBLE
                } else {
                    // Hides the Validating... text left by validateBarcode when the server sent no
                    // status.
                    statusText.visibility = View.GONE
                }

                // Display action
                if (action.isNotEmpty()) {
                    // Event and action stay hidden from clearResults when empty, so only fields
                    // the server filled appear.
                    actionText.text = action
                    actionText.visibility = View.VISIBLE
                }

                // Always display payload
                payloadText.text = "Barcode Payload: $payload"
                payloadText.visibility = View.VISIBLE

                // Ensure error text is hidden
                errorText.visibility = View.GONE

            } else {
                // Reported here, not thrown, so the catch below does not turn an empty r1 into
                // malformed data.
                handleError(Exception("Empty response from server"), payload)
            }
        } catch (e: Exception) {
            // Malformed JSON or parsing error
            handleError(Exception("Malformed response from server"), payload)
        } finally {
            // Re-enable scan button
            scanButton.isEnabled = true
        }
    }

    /**
     * Runs on the main thread, both from the coroutine's catch and from handleResponse. The
     * payload is still shown so the user can see what was scanned.
     */
    private fun handleError(error: Exception, payload: String) {
        // Hide all result fields
        eventText.visibility = View.GONE
        statusText.visibility = View.GONE
        actionText.visibility = View.GONE

        // Determine error message based on exception message
        val errorMessage = when {
            // Only the message text is checked, not the exception type, and contains is
            // case-sensitive, so a message with Timeout in capitals falls through to the
            // raw-message branch.
            error.message?.contains("Unable to resolve host") == true -> 
                "Device is offline or server did not respond"
            error.message?.contains("timeout") == true -> 
                "Device is offline or server did not respond"
            // Matches the message built in handleResponse's catch, so invalid JSON and a missing
            // r1 end up here; an empty r1 keeps its own message.
            error.message?.contains("Malformed") == true -> 
                "Server returned malformed data"
            else -> 
                error.message ?: "Error validating barcode"
        }

        // Show error message
        errorText.text = errorMessage
        errorText.visibility = View.VISIBLE

        // Still display the payload
        payloadText.text = "Barcode Payload: $payload"
        payloadText.visibility = View.VISIBLE

        // Re-enable scan button after error
        scanButton.isEnabled = true
    }

    /**
     * Hides and empties all five result views, so each validation starts from a blank screen.
     */
    private fun clearResults() {
        // Hide all result fields
        eventText.visibility = View.GONE
        statusText.visibility = View.GONE
        actionText.visibility = View.GONE
        payloadText.visibility = View.GONE
        errorText.visibility = View.GONE

        // Clear text
        eventText.text = ""
        statusText.text = ""
        actionText.text = ""
        payloadText.text = ""
        errorText.text = ""
    }
}
