/*
 * Loads remote images as bitmaps through Glide, optionally tying the cache entry to a calendar
 * period and asking for a target size. loadImage maps the URL and adds a signature via
 * applyCacheKey. It then submits through submitSized and waits on the future on the IO dispatcher.
 * Finally it returns a mutable copy, clearing the Glide target whether the wait succeeds or fails.
 * loadImageWithOptions builds the options from a PeriodCacheKey, and loadImageBlocking wraps
 * loadImage for callers outside coroutines.
 */
package app.image

import android.content.Context
import android.graphics.Bitmap
import app.device.Clock
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.signature.ObjectKey
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * 互联网图片加载提供者
 *
 * 封装 Glide 图片加载逻辑
 */
object InternetImageProvider {

    /**
     * 图片缓存时段
     */
    sealed class PeriodCacheKey {
        /**
         * A null key means applyCacheKey adds no signature, so Glide keys the cache on the URL
         * alone.
         */
        abstract val key: String?

        object DailyCacheKey : PeriodCacheKey() {
            override val key: String
                get() {
                    // Recomputed on every read, so a new day yields a new key, such as
                    // "daily_2024_45" for day 45 of 2024, and images cached under the previous
                    // day's key stop matching.
                    val today = Clock.INSTANCE.fromMillis(Clock.INSTANCE.now())
                    return "daily_${today.year}_${today.dayOfYear}"
                }
        }

        object WeeklyCacheKey : PeriodCacheKey() {
            override val key: String
                get() {
                    val today = Clock.INSTANCE.fromMillis(Clock.INSTANCE.now())
                    return "weekly_${today.year}_${today.weekOfYear}"
                }
        }

        object MonthlyCacheKey : PeriodCacheKey() {
            override val key: String
                get() {
                    val today = Clock.INSTANCE.fromMillis(Clock.INSTANCE.now())
                    return "monthly_${today.year}_${today.month}"
                }
        }

        object NullCacheKey : PeriodCacheKey() {
            override val key: String?
                get() = null
        }

    }

    /**
     * 图片请求选项
     */
    interface ImageRequestOptions {
        val key: String?
        val timeoutMillis: Long?
        val size: ImageSize?

        interface ImageSize {
            val width: Int
            val height: Int
        }
    }

    /**
     * 加载图片
     *
     * @param context Android 上下文
     * @param url 图片 URL
     * @return 加载完成的 Bitmap
     */
    suspend fun loadImage(
        context: Context,
        url: String,
        options: ImageRequestOptions?
    ): Bitmap = withContext(Dispatchers.IO) {
        // Only the mapped URL is passed to Glide, so the cache is keyed on it rather than on the
        // caller's url.
        val mappedUrl = UrlMapperSelector.INSTANCE.mapperFor(url).map(url)

        // 发起加载请求
        val futureTarget = InternetImageProvider.submitSized(
            request = InternetImageProvider.applyCacheKey(
                request = Glide.with(context)
                    .asBitmap()
                    .load(mappedUrl),
                options = options
            ),
            options = options
        )

        // 设置超时
        try {
            // Waits up to the given timeout, or 5000 ms when options or its timeout is null. get
            // throws TimeoutException when that time runs out, and finally still runs.
            val sourceBitmap = futureTarget.get(options?.timeoutMillis ?: 5000L, TimeUnit.MILLISECONDS)
            // The copy is returned because the source bitmap stays with Glide and is released by
            // clear below. The copy is mutable and uses ARGB_8888 when the source has no config.
            sourceBitmap.copy(sourceBitmap.config ?: Bitmap.Config.ARGB_8888, true)
        } finally {
            // Also on a timeout or failure, so the request and its resources are released.
            Glide.with(context).clear(futureTarget)
        }
    }

    /**
     * 加载图片（带周期缓存）
     *
     * @param context Android 上下文
     * @param url 图片 URL
     * @param period 缓存时段（DAILY/WEEKLY/MONTHLY）
     * @param timeoutMillis 可选超时
     * @return 加载完成的 Bitmap
     */
    suspend fun loadImageWithOptions(
        context: Context,
        url: String,
        period: PeriodCacheKey,
        targetSize: ImageRequestOptions.ImageSize? = null,
        timeoutMillis: Long? = null,
    ): Bitmap {
        return loadImage(
            context = context,
            url = url,
            options = object : ImageRequestOptions {
                // period.key is read once, when this object is built, so one request keeps a
                // single key even if the period rolls over during the load.
                override val key: String? = period.key
                override val timeoutMillis: Long? = timeoutMillis
                override val size: ImageRequestOptions.ImageSize? = targetSize
            }
        )
    }

    /**
     * 同步加载图片（阻塞）
     *
     * @param context Android 上下文
     * @param url 图片 URL
     * @return 加载完成的 Bitmap
     */
    @JvmStatic
    @Throws(TimeoutException::class)
    fun loadImageBlocking(
        context: Context,
        url: String,
        options: ImageRequestOptions?
    ): Bitmap {
        // Blocks the calling thread until loadImage returns or throws, including the full timeout
        // wait.
        return runBlocking {
            loadImage(context, url, options)
        }
    }

    private fun <T> applyCacheKey(
        request: RequestBuilder<T>,
        options: ImageRequestOptions?
    ): RequestBuilder<T> {
        // ObjectKey compares by the key string, so every load within the same period shares one
        // cache entry.
        return options?.key
            ?.let { request.signature(ObjectKey(it)) }
            ?: request
    }

    private fun <T> submitSized(
        request: RequestBuilder<T>,
        options: ImageRequestOptions?
    ): FutureTarget<T> {
        // With a size, Glide loads at width by height; without one, submit() loads at the image's
        // original size.
        return options?.size
            ?.let { request.submit(it.width, it.height) }
            ?: request.submit()
    }
}
