/*
 * Checks the model classes outside the UI. Each Parcelable is written and read back field by
 * field, and LoadCarrier.fromJson turns backend JSON into locations and stock. Converters picks a
 * translation by language, and ScannedPair round-trips through kotlinx JSON with its UUID as a
 * string.
 */
package com.belratro.translocation

import android.os.Parcel
import android.os.Parcelable
import com.belratro.translocation.data.ScannedPair
import com.belratro.translocation.models.LoadCarrier
import com.belratro.translocation.models.Location
import com.belratro.translocation.models.Product
import com.belratro.translocation.models.StockItem
import com.belratro.translocation.models.StockMutation
import com.belratro.translocation.utils.Converters
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    private val id = UUID.fromString("0b7f3c1e-2a4d-4c55-9e1f-6a7b8c9d0e1f")

    /**
     * Writes the value, rewinds the parcel to position 0 so the creator reads from the start, and
     * recycles the parcel once the copy is made.
     */
    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    /**
     * One entry of a translations array, with an upper-case language code as used in the tests
     * below.
     */
    private fun translation(language: String, name: String) =
        JSONObject().put("Language_code", language).put("name", name)

    @Test
    fun modelsSurviveAParcel() {
        val full = StockItem(id, "P1", 2.5, 2.0, 0.5, "Bolt", "M8", "SN1", "2027-01-01", "B1")
        // Every nullable field is null, to show that nulls come back from the parcel as nulls
        // rather than defaults.
        val empty = StockItem(id, null, null, null, null, null, null, null, null, null)
        val carrier = roundTrip(LoadCarrier(id, "LC1", arrayListOf(Location(id, "A-01")), arrayListOf(full, empty)), LoadCarrier.CREATOR)
        assertEquals(listOf("A-01"), carrier.locations.map { it.code })
        // Destructuring takes the first two stock items, in the order they were written.
        val (first, second) = carrier.available_stock
        assertEquals(listOf<Any?>("P1", 2.5, 2.0, 0.5, "Bolt", "M8", "SN1", "2027-01-01", "B1"), listOf(first.code,
            first.quantity__sum, first.available, first.unavailable, first.name, first.description, first.serialNumber,
            first.expirationDate, first.batchCode))
        assertEquals(listOf(null, null, null), listOf(second.code, second.quantity__sum, second.batchCode))

        val mutation = roundTrip(StockMutation("LC1", "P1", null, "SN1", null), StockMutation.CREATOR)
        assertEquals(listOf("LC1", "P1", null, "SN1", null), listOf(mutation.loadCarrier, mutation.productCode,
            mutation.batchCode, mutation.serialNumber, mutation.expirationDate))
        val product = roundTrip(Product(id, "P1", 3), Product.CREATOR)
        assertEquals(Triple(id, "P1", 3), Triple(product.id, product.code, product.quantity))
    }

    @Test
    fun loadCarrierParsesAndDropsStockWithoutTranslation() {
        // P1 has an English translation and an integer quantity; P2 has an empty translations
        // array.
        val json = JSONObject().put("id", id.toString()).put("code", "LC1")
            .put("on_locations", JSONArray().put(JSONObject().put("id", id.toString()).put("code", "A-01")))
            .put("available_stock", JSONArray()
                .put(JSONObject().put("id", id.toString()).put("code", "P1").put("quantity__sum", 4)
                    .put("translations", JSONArray().put(translation("EN", "Bolt"))))
                .put(JSONObject().put("id", id.toString()).put("code", "P2").put("translations", JSONArray())))
        val carrier = LoadCarrier.fromJson(json)
        assertEquals(listOf("A-01"), carrier.locations.map { it.code })
        // P2 is dropped for lacking a translation, and P1's name comes from its translation.
        assertEquals(listOf("P1"), carrier.available_stock.map { it.code })
        // The integer 4 in the JSON reads back as the Double 4.0.
        assertEquals("Bolt" to 4.0, carrier.available_stock[0].name to carrier.available_stock[0].quantity__sum)
        // JSON with only an id still parses, giving an empty location list.
        assertEquals(0, LoadCarrier.fromJson(JSONObject().put("id", id.toString())).locations.size)
    }

    @Test
    fun translationPrefersDeviceLanguageThenEnglishThenFirst() {
        val saved = Locale.getDefault()
        try {
            // With French as the default locale, the FR entry is picked. Without it English wins,
            // then the first entry, and an empty array gives null.
            Locale.setDefault(Locale.FRENCH)
            val all = JSONArray().put(translation("DE", "de")).put(translation("FR", "fr")).put(translation("EN", "en"))
            assertEquals("fr", Converters.getTranslationFromJson(all)!!.getString("name"))
            val noFrench = JSONArray().put(translation("DE", "de")).put(translation("EN", "en"))
            assertEquals("en", Converters.getTranslationFromJson(noFrench)!!.getString("name"))
            val neither = JSONArray().put(translation("DE", "de")).put(translation("NL", "nl"))
            assertEquals("de", Converters.getTranslationFromJson(neither)!!.getString("name"))
            assertNull(Converters.getTranslationFromJson(JSONArray()))
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun scannedPairSerializesUuidAsString() {
        val text = Json.encodeToString(ScannedPair.serializer(), ScannedPair(id, 1.5))
        // Keys appear in declaration order, and the UUID appears as its string form.
        assertEquals("{\"uuid\":\"$id\",\"scannedQuantity\":1.5}", text)
        assertEquals(ScannedPair(id, 1.5), Json.decodeFromString(ScannedPair.serializer(), text))
    }
}
