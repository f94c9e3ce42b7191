/*
 * Decodes a JSON object of image request options and turns it into an
 * InternetImageProvider.ImageRequestOptions. fromJson serializes the JSONObject back to text and
 * decodes it with a lenient Json instance. toRequestOptions then maps the cache period name to a
 * key and wraps the size and timeout in anonymous implementations. Every field defaults to null,
 * so an empty object gives options whose timeout, key and size are all null.
 */
package com.evridex.core.image

import app.image.InternetImageProvider
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * Serializable representation of image request options, decoded from a JSON object.
 *
 * Example JSON:
 * {
 *   "timeout": 5000,
 *   "cacheVersion": "daily",
 *   "resize": { "width": 100, "height": 100 }
 * }
 */
@Serializable
private class GetImageOptions(
    val cacheVersion: String? = null,
    val resize: ResizeOptions? = null,
    val timeout: Long? = null
) {
    /**
     * Height and width have no defaults, so a resize object missing either one fails decoding.
     */
    @Serializable
    class ResizeOptions(
        val height: Int,
        val width: Int
    ) {
        fun toSizeSpec(): InternetImageProvider.ImageRequestOptions.ImageSize {
            return object : InternetImageProvider.ImageRequestOptions.ImageSize {
                override val height: Int = this@ResizeOptions.height
                override val width: Int = this@ResizeOptions.width
            }
        }
    }

    companion object {
        /**
         * Ignoring unknown keys lets callers send extra fields without making decoding fail.
         */
        private val json: Json = Json {
            ignoreUnknownKeys = true
        }

        fun fromJson(jsonObject: JSONObject): GetImageOptions {
            val serialized = jsonObject.toString()
            return json.decodeFromString<GetImageOptions>(serialized)
        }
    }

    /**
     * Values are computed once here, so the returned object holds fixed values rather than reading
     * this instance later.
     */
    fun toRequestOptions(): InternetImageProvider.ImageRequestOptions {
        // Named periods map to their cache keys; any other value is used as the key itself
        val cacheVersionKey = when (cacheVersion) {
            "never" -> InternetImageProvider.PeriodCacheKey.NullCacheKey.key
            "daily" -> InternetImageProvider.PeriodCacheKey.DailyCacheKey.key
            "weekly" -> InternetImageProvider.PeriodCacheKey.WeeklyCacheKey.key
            "monthly" -> InternetImageProvider.PeriodCacheKey.MonthlyCacheKey.key
            else -> cacheVersion
        }
        val sizeSpec = resize?.toSizeSpec()
        val timeout = timeout

        return object : InternetImageProvider.ImageRequestOptions {
            override val timeoutMillis: Long? = timeout
            override val key: String? = cacheVersionKey
            override val size: InternetImageProvider.ImageRequestOptions.ImageSize? = sizeSpec
        }
    }
}
