// Stand-in for the validation server at https://validation.example, which can't be had here: it
// serves /gng/index.php?action=check_barcode over HTTPS on 127.0.0.1:443 with stubs/keystore.p12,
// checking each payload against the tickets in stubs/tickets.txt. Tests start it with start().
package com.example.barcodevalidation

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object ValidationServer {

    // Payload to event name, a ticket a line: "<payload>\t<event>"
    private val events = File("stubs/tickets.txt").readLines()
        .associate { it.substringBefore('\t') to it.substringAfter('\t') }
    private val usedTickets = mutableSetOf<String>()

    private val server: HttpsServer by lazy {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File("stubs/keystore.p12").inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keys.keyManagers, null, null)

        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/gng/index.php", ::checkBarcode)
            start()
        }
    }

    fun start() {
        server
    }

    private fun checkBarcode(exchange: HttpExchange) {
        val form = exchange.requestBody.reader().readText().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val payload = form["p"].orEmpty()
        if (payload.isEmpty()) {
            exchange.sendResponseHeaders(400, -1)
            exchange.close()
            return
        }

        // A known ticket is admitted once and denied after that; an unknown one gives no row
        val rows = JSONArray()
        events[payload]?.let { event ->
            val valid = usedTickets.add(payload)
            rows.put(
                JSONObject().put("e", event)
                    .put("s", if (valid) "VALID" else "USED")
                    .put("a", if (valid) "ADMIT" else "DENY")
            )
        }

        val body = JSONObject().put("r1", rows).toString().toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
