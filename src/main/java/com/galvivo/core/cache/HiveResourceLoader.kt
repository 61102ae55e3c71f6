/*
 * Caches fetched resources as byte arrays at two levels, keyed by the SHA-256 hex of their URL: an
 * in-memory LRU capped at one eighth of the heap limit, and a directory of files under the app
 * cache dir capped at 128 MiB. Load requests are wrapped in HiveResourceRequestData and put on a
 * shared deque, at the tail or the head, and doWork then calls work on every entry of the fixed
 * worker array. readCache checks memory before disk and copies disk hits into memory, while
 * writeCache stores into both. Each read raises a per-file access count, and once the disk total
 * passes the cap the least-read files are deleted until it falls below 60%.
 */
package com.galvivo.core.cache

import android.os.Handler
import android.os.Looper
import android.util.LruCache
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Logger
import java.io.File
import java.security.MessageDigest
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal object HiveResourceLoader {
    /**
     * First puts a request at the head of the queue and starts the workers, OfferWork adds it at
     * the tail and starts them, and OfferOnly adds it at the tail without calling doWork.
     */
    private enum class Offer { First, OfferWork, OfferOnly }
    /**
     * 128 * 1024 * 1024 = 134,217,728 bytes.
     */
    private const val DISK_CACHE_MAX_SIZE = 1024 * 1024 * 128L
    private const val MEMORY_CACHE_MAX_SIZE_DIV: Long = 8

    private val AVAILABLE_THREAD_COUNT = Runtime.getRuntime().availableProcessors()
    private val dispatcher: ExecutorCoroutineDispatcher = Executors.newFixedThreadPool(AVAILABLE_THREAD_COUNT).asCoroutineDispatcher()

    /**
     * Example: a 256 MiB heap limit gives 32 MiB, so memoryCache holds up to 33,554,432 bytes.
     */
    private val MEMORY_CACHE_MAX_SIZE = Runtime.getRuntime().maxMemory() / MEMORY_CACHE_MAX_SIZE_DIV
    private val memoryCache = HiveLruCache(MEMORY_CACHE_MAX_SIZE.toInt())

    /**
     * When the init context is not yet set, the prefix is empty and the path becomes
     * "/hiveresourceloader".
     */
    private val DISK_CACHE_PATH = StringBuilder().append(
        if (HiveCoreInitializer.isInitContextInitialized())
            HiveCoreInitializer.initContext.cacheDir.path else ""
    ).append("/hiveresourceloader").toString()
    private val diskCacheDir = File(DISK_CACHE_PATH)
    private var diskCacheSize = 0L
    /**
     * Keyed by the hashed file name; values rank files for deletion in diskCacheRecycle, so lower
     * counts are deleted first.
     */
    internal val diskCacheAccessCount = ConcurrentHashMap<String, Int>()

    /**
     * One worker per available processor, all sharing the same fixed pool as every coroutine
     * launched here.
     */
    private val workers = Array(AVAILABLE_THREAD_COUNT) {
        HiveResourceWorker(HiveResourceLoader, dispatcher)
    }

    internal val delayCount = AtomicInteger()
    private var isDelayed = false

    init {
        Logger.d("""
            
            [HiveResourceLoader] Created.
            Available Thread Count: $AVAILABLE_THREAD_COUNT
            / Memory Cache Available: ${MEMORY_CACHE_MAX_SIZE / (1024 * 1024)} MB
            
        """.trimIndent())

        try {
            if (diskCacheDir.exists()) {
                // Measuring an existing directory also seeds a zero access count for files left
                // from earlier runs, so they can be recycled.
                diskCacheSize = diskCacheSize(diskCacheDir)
            } else {
                diskCacheDir.mkdirs()
            }
            Logger.d("[HiveResourceLoader] Make disk cache dir success: " + DISK_CACHE_PATH)
        } catch (e: Exception) {
            Logger.e("[HiveResourceLoader] Make disk cache dir failed: " + e)
        }

    }

    private class HiveLruCache(maxSize: Int) : LruCache<String, ByteArray>(maxSize) {
        /**
         * Measures entries in bytes, so the LRU limit passed in is a byte budget, not an entry
         * count.
         */
        override fun sizeOf(key: String, value: ByteArray): Int {
            return value.size
        }
    }

    private val taskQueue: Queue<HiveResourceRequestData> by lazy {
        ConcurrentLinkedDeque<HiveResourceRequestData>()
    }

    private fun diskCacheRecycle() {
        Logger.d("[HiveResourceLoader] Disk cache size overflow. Now delete cache files.")
        // Sorts a snapshot of the counts in ascending order, and toMap keeps that order, so the
        // least-read files go first; files already deleted keep count 0 and sort to the front,
        // where the exists check skips them.
        for ((fileName, _) in diskCacheAccessCount.toList().sortedBy {
            (_, value) -> value
        }.toMap()) {
            try {
                val cachedFile = File(DISK_CACHE_PATH + "/$fileName")
                if (cachedFile.exists()) {
                    val fileLength = cachedFile.length()
                    cachedFile.delete()
                    // The count is reset to 0 rather than removed, so the name stays in the map.
                    diskCacheAccessCount[fileName] = 0
                    diskCacheSize -= fileLength
                    Logger.d("[HiveResourceLoader] Disk cache recycling. : " + fileLength)
                }
            } catch (e: Exception) {
                Logger.w("[HiveResourceLoader] DiskCacheRecycle failed: " + e)
                // A failed entry skips the threshold check below and moves on to the next file.
                continue
            }

            // Stop deleting once the cache is below 60% of its maximum size.
            if (diskCacheSize < DISK_CACHE_MAX_SIZE * 0.6) {
                break
            }
        }
        Logger.d("[HiveResourceLoader] Disk cache recycled. cache size: $diskCacheSize Byte")
        // Replaces the running estimate with the size measured on disk, since the subtractions
        // above only cover files this loop deleted.
        diskCacheSize = diskCacheSize(diskCacheDir)
    }

    private fun diskCacheSize(fileDir: File): Long {
        var diskCacheSize = 0L
        if (fileDir.isDirectory) {
            try {
                // Recurses into subdirectories; access counts are keyed by bare file name,
                // whatever the depth.
                fileDir.listFiles()?.forEach { file -> // 디렉토리 내의 모든 파일을 가져옵니다.
                    diskCacheSize += if (file.isDirectory) { // 재귀 함수를 통해 하위 디렉토리 내의 파일 크기를 계산합니다.
                        diskCacheSize(file)
                    } else {
                        if (!diskCacheAccessCount.containsKey(file.name)) {
                            diskCacheAccessCount[file.name] = 0
                        }
                        file.length()
                    }
                }
            } catch (e: Exception) {
                Logger.e("[HiveResourceLoader] Disk cache size error: " + e)
            }
        }
        Logger.d("[HiveResourceLoader] Disk cache size: "
                + "$diskCacheSize (${diskCacheSize / (1024 * 1024)} MB)")
        return diskCacheSize
    }

    internal fun doWork() {
        // Calls work on every worker, whether or not a delay is active.
        workers.forEach {
            it.work()
        }
    }

    private fun sha256Hex(str: String): String? {
        var result: String? = ""
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(str.toByteArray())
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
            // name; a negative byte such as -1 prints as "ff".
            digest.digest().forEach {
                result += String.format("%02x", it)
            }
        } catch (e: Exception) {
            Logger.w("[HiveResourceLoader] sha256Hex()" + "\ne: ${e.message}")
            // Callers treat null or blank as an unusable hash and stop.
            result = null
        }

        return result
    }

    private fun offerTaskQueue(
        offer: Offer = Offer.OfferWork,
        url: String,
        listener: HiveResourceLoadingListener?,
        handler: Handler = Handler(Looper.getMainLooper())
    ) {
        // Enqueueing happens on the pool, so the request reaches the queue some time after this
        // call returns.
        CoroutineScope(dispatcher).launch {
            if (url.isBlank()) {
                // A blank URL never reaches the queue; the failure goes to the listener on the
                // request's handler thread.
                handler.post {
                    listener?.onLoadingFailed(
                        url, "loadImage url is empty"
                    )
                    Logger.w("[HiveResourceLoader] loadImage url is empty")
                }
            } else if (offer == Offer.First) {
                // The lazy queue is built as a ConcurrentLinkedDeque, so the head-insert branch is
                // the one taken here.
                if (taskQueue is ConcurrentLinkedDeque) {
                    Logger.d("[HiveResourceLoader] loadImage first: " + url)
                    (taskQueue as ConcurrentLinkedDeque)
                        .offerFirst(HiveResourceRequestData(handler, url, listener))
                } else {
                    Logger.d("[HiveResourceLoader] loadImage: " + url)
                    taskQueue.offer(HiveResourceRequestData(handler, url, listener))
                }
                doWork()
            } else if (offer == Offer.OfferWork) {
                Logger.d("[HiveResourceLoader] loadImage: " + url)
                offerTaskQueue(HiveResourceRequestData(handler, url, listener))
                doWork()
            } else {
                Logger.d("[HiveResourceLoader] loadImage OfferOnly: " + url)
                // Without doWork, this request waits until something else starts the workers.
                offerTaskQueue(HiveResourceRequestData(handler, url, listener))
            }
        }
    }

    // 동기 작업
    private fun readDiskCache(hashUrl: String, url: String): ByteArray? {
        val cachedFile = File(DISK_CACHE_PATH + "/$hashUrl")
        if (!cachedFile.exists()) {
            Logger.d("[HiveResourceLoader] not found disk cache file (not exception) : " + url)
            return null
        }

        var data: ByteArray? = null
        try {
            data = cachedFile.readBytes()
            writeMemoryCache(hashUrl, data)
        } catch (e: Exception) {
            Logger.w("[HiveResourceLoader] read file failed: " + e)
        }
        return data
    }

    private fun readMemoryCache(hashUrl: String): ByteArray? = memoryCache.get(hashUrl)

    // 비동기 작업
    internal fun writeDiskCache(url: String, hashUrl: String, data: ByteArray) {
        val cachedFile = File(DISK_CACHE_PATH + "/$hashUrl")
        try {
            cachedFile.parentFile?.let { dir ->
                if (!dir.exists()) dir.mkdirs()
            }
            // If the file cannot be created, the data is not written to disk, and nothing is added
            // to diskCacheSize.
            if (!cachedFile.exists()) cachedFile.createNewFile()
        } catch (e: Exception) {
            Logger.w("[HiveResourceLoader] create file failed: " + e)
            return
        }

        // The size check runs before this write, so the cache can exceed its maximum by one file
        // until the next write. Writes run on several pool threads, so the check and the count's
        // update each hold the loader's lock.
        synchronized(this) { if (diskCacheSize > DISK_CACHE_MAX_SIZE) { diskCacheRecycle() } }

        try {
            cachedFile.writeBytes(data)
            // The size grows by the new data's length even when it overwrites an existing file of
            // the same name.
            synchronized(this) { diskCacheSize += data.size }
            Logger.d("[HiveResourceLoader] write file cached: " + url)
        } catch (e: Exception) {
            Logger.w("[HiveResourceLoader] write file failed: " + e)
        }
    }

    internal fun writeMemoryCache(hashUrl: String, data: ByteArray) {
        memoryCache.put(hashUrl, data)
    }

    /**
     * `delayCount` tracks overlapping delays, counted atomically across the pool's threads. Workers
     * are restarted only when the last outstanding delay ends.
     */
    fun delayed(delayMillis: Long = Configuration.connectTimeoutSeconds * 1000L) {
        // The count is raised before this returns, so isDelayed is true at once.
        Logger.d("[HiveResourceLoader] delayed. ($delayMillis millis) / Count: ${delayCount.incrementAndGet()}")
        CoroutineScope(dispatcher).launch {
            delay(delayMillis)
            // Example: two overlapping delays raise the count to 2; the first to end leaves 1 and
            // does nothing, the second leaves 0 and restarts the workers.
            val count = delayCount.decrementAndGet()
            Logger.d("[HiveResourceLoader] delay end. / Count: $count")
            if (count <= 0) {
                doWork()
            }
        }

    }

    internal fun isDelayed() = delayCount.get() > 0

    fun loadResource(
        url: String, listener: HiveResourceLoadingListener?,
        handler: Handler = Handler(Looper.getMainLooper())
    ) = offerTaskQueue(Offer.OfferWork, url, listener, handler)

    fun loadResourceFirst(
        url: String, listener: HiveResourceLoadingListener?,
        handler: Handler = Handler(Looper.getMainLooper())
    ) = offerTaskQueue(Offer.First, url, listener, handler)

    /**
     * Reads both cache levels on the caller's thread; on a miss, it queues a fetch with no
     * listener and returns null without starting the workers.
     */
    fun loadResourceImmediately(url: String): ByteArray? {
        val data = readCache(url)
        if (data == null) offerTaskQueue(Offer.OfferOnly, url, null)
        return data
    }

    internal fun offerTaskQueue(requestData: HiveResourceRequestData) {
        taskQueue.offer(requestData)
    }

    /**
     * Exposed so callers outside this object can inspect and take queued requests.
     */
    internal fun peekTaskQueue(): HiveResourceRequestData? = taskQueue.peek()

    internal fun pollTaskQueue(): HiveResourceRequestData? = taskQueue.poll()

    internal fun readCache(url: String): ByteArray? {
        if (url.isBlank()) return null

        val hashUrl = sha256Hex(url)
        if (hashUrl == null || hashUrl.isBlank()) {
            Logger.w("[HiveResourceLoader] readDiskCache invalid hash string: " + hashUrl)
            return null
        }

        // The access count is raised asynchronously, so it may land after this read has returned.
        CoroutineScope(dispatcher).launch {
            diskCacheAccessCount.merge(hashUrl, 1, Int::plus)
        }

        return readMemoryCache(hashUrl) ?: (readDiskCache(hashUrl, url))
    }

    internal fun writeCache(url: String, data: ByteArray?) {
        CoroutineScope(dispatcher).launch {
            // A blank URL or null data is dropped with no log.
            if (url.isBlank() || data == null) return@launch
            val hashUrl = sha256Hex(url)
            if (hashUrl == null || hashUrl.isBlank()) {
                Logger
                    .w("[HiveResourceLoader] writeDiskCache invalid hash string: " + hashUrl)
                return@launch
            }
            // Memory is filled first so reads can hit before the slower disk write finishes.
            writeMemoryCache(hashUrl, data)
            writeDiskCache(url, hashUrl, data)
        }
    }

}
