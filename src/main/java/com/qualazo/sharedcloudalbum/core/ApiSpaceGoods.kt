/*
 * Reads an offer from JSON: a size in KB, a duration in days, and an original and a present price
 * in cents. A display price is derived from the present price.
 */
package com.qualazo.sharedcloudalbum.core

import org.json.JSONObject
import java.util.Locale

data class ApiSpaceGoods(
    val id: Int,
    val title: String,
    val sizeKB: Long,
    val origiPrice: Int,    // cents
    val presPrice: Int,     // cents
    val longTime: Int,      // days
    val appleProductId: String,
) {
    /**
     * Whole amounts drop the decimals, so 1200 shows as 12 and 1299 shows as 12.99. Locale.US
     * keeps the dot as the separator.
     */
    val priceText: String get() = if (presPrice % 100 == 0) (presPrice / 100).toString() else "%.2f".format(Locale.US, presPrice / 100.0)

    companion object {
        fun from(c: JSONObject) = ApiSpaceGoods(
            id = c.flexInt("id") ?: 0,
            title = c.flexString("title") ?: "",
            sizeKB = c.flexString("size")?.toLongOrNull() ?: 0L,
            origiPrice = c.flexInt("origi_price") ?: 0,
            presPrice = c.flexInt("pres_price") ?: 0,
            longTime = c.flexInt("long_time") ?: 365,
            appleProductId = c.flexString("apple_product_id") ?: "",
        )
    }
}
