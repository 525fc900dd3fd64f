// Stand-in for the maker's REST backend (not to be had): an HTTP server on 127.0.0.1 holding an
// in-memory warehouse, answering the calls the app makes (see shared/PROJECT.md) from what it
// holds. Filled through addLocation, addLoadCarrier and addStock.
package com.belratro.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class WarehouseBackend(private val token: String) {
    data class Location(val id: UUID, val code: String, val warehouse: String)
    data class Lot(val productCode: String, val batchCode: String?, val serialNumber: String?, val expirationDate: String?)
    class LoadCarrier(val id: UUID, val code: String) {
        val locations = mutableListOf<Location>()
        val stock = linkedMapOf<Lot, Double>()
    }

    private val locations = mutableListOf<Location>()
    private val loadCarriers = mutableListOf<LoadCarrier>()
    private val productNames = mutableMapOf<String, Pair<String, String>?>()
    private var generated = 0
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): WarehouseBackend {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    @Synchronized
    fun addLocation(code: String, warehouse: String = "WH1"): Location =
        Location(UUID.randomUUID(), code, warehouse).also { locations.add(it) }

    @Synchronized
    fun addLoadCarrier(code: String, vararg locationCodes: String): LoadCarrier =
        LoadCarrier(UUID.randomUUID(), code).also { carrier ->
            locationCodes.forEach { code -> carrier.locations.add(locations.first { it.code == code }) }
            loadCarriers.add(carrier)
        }

    /** A product without a name has no translation. */
    @Synchronized
    fun addStock(carrierCode: String, lot: Lot, quantity: Double, name: String? = "Product ${lot.productCode}", description: String = "") {
        productNames[lot.productCode] = name?.let { it to description }
        carrier(carrierCode)!!.stock.merge(lot, quantity, Double::plus)
    }

    @Synchronized
    fun carrier(code: String): LoadCarrier? = loadCarriers.firstOrNull { it.code == code }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            if (exchange.requestHeaders.getFirst("Authorization") != "Token $token") {
                401 to JSONObject().put("detail", "Invalid token.")
            } else {
                route(exchange)
            }
        } catch (e: Exception) {
            400 to JSONObject().put("detail", e.toString())
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Pair<Int, JSONObject> {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val carrierById = Regex("/api/v1/inventory/loadcarrier/([^/]+)/").matchEntire(path)
        return when {
            exchange.requestMethod == "POST" -> {
                val data = JSONObject(exchange.requestBody.readBytes().decodeToString())
                when (path) {
                    "/api/v1/inventory/loadcarrier/generate/" -> 200 to generate(data)
                    "/api/v1/inventory/loadcarrier/translocate/" -> 200 to translocate(data)
                    else -> notFound()
                }
            }
            path == "/api/v1/inventory/loadcarrier/" && query.containsKey("code") ->
                200 to results(loadCarriers.filter { it.code == query["code"] }.map { it.id to it.code })
            path == "/api/v1/inventory/loadcarrier/" && query.containsKey("on_locations") ->
                200 to results(loadCarriers.filter { carrier -> carrier.locations.any { it.id.toString() == query["on_locations"] } }
                    .take(query["limit"]?.toInt() ?: Int.MAX_VALUE).map { it.id to it.code })
            path == "/api/v1/warehousing/warehouselocation/" ->
                200 to results(locations.filter { it.code == query["code"] }.map { it.id to it.code })
            carrierById != null -> loadCarriers.firstOrNull { it.id.toString() == carrierById.groupValues[1] }
                ?.let { 200 to detail(it) } ?: notFound()
            else -> notFound()
        }
    }

    private fun notFound() = 404 to JSONObject().put("detail", "Not found.")

    private fun results(items: List<Pair<UUID, String>>) =
        JSONObject().put("results", JSONArray(items.map { JSONObject().put("id", it.first.toString()).put("code", it.second) }))

    private fun detail(carrier: LoadCarrier): JSONObject {
        val stock = carrier.stock.filter { it.value > 0 }.map { (lot, quantity) ->
            val translations = JSONArray()
            productNames[lot.productCode]?.let { (name, description) ->
                translations.put(JSONObject().put("Language_code", "EN").put("name", name).put("description", description))
            }
            JSONObject().put("id", UUID.nameUUIDFromBytes("${carrier.id}$lot".toByteArray()).toString())
                .put("code", lot.productCode).put("quantity__sum", quantity)
                .put("available", quantity).put("unavailable", 0.0)
                .put("batch_code", lot.batchCode).put("serial_number", lot.serialNumber)
                .put("expiration_date", lot.expirationDate).put("translations", translations)
        }
        return JSONObject().put("id", carrier.id.toString()).put("code", carrier.code)
            .put("on_locations", JSONArray(carrier.locations.map { JSONObject().put("id", it.id.toString()).put("code", it.code) }))
            .put("available_stock", JSONArray(stock))
    }

    private fun generate(data: JSONObject): JSONObject {
        val location = locations.firstOrNull { it.id.toString() == data.optString("location") }
            ?: return JSONObject().put("error", "Location does not exist")
        var code: String
        do { code = "LC%05d".format(++generated) } while (carrier(code) != null)
        addLoadCarrier(code).locations.add(location)
        return JSONObject().put("label", code)
    }

    private fun translocate(data: JSONObject): JSONObject {
        val from = carrier(data.optString("load_carrier_from"))
            ?: return JSONObject().put("error", "Load carrier ${data.optString("load_carrier_from")} does not exist")
        if (!data.has("product_code")) {
            val warehouse = data.optString("warehouse_to").ifEmpty { null }
            val location = locations.firstOrNull { it.code == data.optString("location_to") && (warehouse == null || it.warehouse == warehouse) }
                ?: return JSONObject().put("error", "Location ${data.optString("location_to")} does not exist")
            from.locations.clear()
            from.locations.add(location)
            return JSONObject().put("status", "ok")
        }
        val to = carrier(data.optString("load_carrier_to"))
            ?: return JSONObject().put("error", "Load carrier ${data.optString("load_carrier_to")} does not exist")
        val lot = Lot(data.getString("product_code"), text(data, "batch_code"), text(data, "serial_number"), text(data, "expiration_date"))
        val quantity = data.getDouble("quantity")
        val available = from.stock[lot] ?: 0.0
        if (quantity <= 0 || available < quantity) return JSONObject().put("error", "Not enough stock")
        from.stock[lot] = available - quantity
        to.stock.merge(lot, quantity, Double::plus)
        return JSONObject().put("status", "ok")
    }

    private fun text(data: JSONObject, key: String): String? =
        if (data.isNull(key)) null else data.getString(key).ifEmpty { null }
}
