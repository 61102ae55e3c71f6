/*
 * Drains the loader's task queue on a coroutine, answering each request from the cache when
 * possible and otherwise fetching it synchronously over the network. Successful non-empty bodies
 * are written to the cache. Each result is posted to the request's handler as a completion or a
 * failure. While the loader reports a delay, uncached requests are set aside and re-queued once
 * the queue is empty. An atomic idle flag lets work() be called repeatedly while only one drain
 * loop per worker runs at a time.
 */
package com.galvivo.core.cache

import com.galvivo.core.Logger
import com.galvivo.core.Network
import com.galvivo.core.Request
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HiveResourceWorker(private val loader: HiveResourceLoader, private val dispatcher: CoroutineDispatcher) {

    /**
     * True while no drain loop is running; each work() call must flip it from true to false before
     * it may launch one.
     */
    private var isIdle = AtomicBoolean(true)

    private val hashCode = this.hashCode()

    fun work() {
        // Only the caller that wins this swap starts a loop; concurrent or repeated calls return
        // at once and rely on the running loop to pick up their tasks.
        if (isIdle.compareAndSet(true, false)) {
            Logger.d("[HiveResourceWorker]($hashCode) worker state: working")
            // Launches the queue processing on a scope bound to the given dispatcher
            CoroutineScope(dispatcher).launch {
                // Holds tasks that were not in the cache while the loader was delayed, so the loop
                // can keep serving cache hits without fetching anything.
                val delayedTasks = mutableListOf<HiveResourceRequestData>()
                while (true) {
                    // An empty queue ends the loop; a null poll right after a non-null peek means
                    // another consumer took the task, so the loop checks again.
                    loader.peekTaskQueue() ?: break
                    val data = loader.pollTaskQueue() ?: continue
                    val content = loader.readCache(data.url)
                    if (content != null) {
                        Logger.d("[HiveResourceWorker]($hashCode) cache data exist: ${data.url}")
                        data.listener?.let { listener ->
                            data.handler.post {
                                Logger.d("[HiveResourceWorker]($hashCode) onLoadingComplete: ${data.url}")
                                listener.onLoadingComplete(data.url, content)
                            }
                        }
                        continue
                    }
                    if (loader.isDelayed()) {
                        delayedTasks.add(data)
                        continue
                    }
                    val response = Network.sync(Request(data.url, Request.MethodType.GET))
                    val body = response.content
                    val errorMessage = response.result.message
                    // A failed result, a null body or an empty body all count as failure, and
                    // nothing is cached; for example, a 0-byte body reports errorMessage instead.
                    if (response.result.isSuccess && body != null && body.isNotEmpty()) {
                        loader.writeCache(data.url, body)
                        data.listener?.let { listener ->
                            data.handler.post {
                                Logger.d("[HiveResourceWorker]($hashCode) onLoadingComplete: ${data.url}")
                                listener.onLoadingComplete(data.url, body)
                            }
                        }
                    } else {
                        data.listener?.let { listener ->
                            data.handler.post {
                                Logger.w("[HiveResourceWorker]($hashCode) onLoadingFailed: $errorMessage, url: ${data.url}")
                                listener.onLoadingFailed(data.url, errorMessage)
                            }
                        }
                    }
                }
                for (task in delayedTasks) {
                    loader.offerTaskQueue(task)
                }
                // Idle is set only after re-queuing, so a work() call in between still finds the
                // worker busy; a task it queued is picked up by the check that follows, and
                // delayed tasks wait for the delay's end to call work().
                isIdle.set(true)
                Logger.d("[HiveResourceWorker]($hashCode) worker state: idle")
                // Restarts draining if tasks arrived after the loop's last empty check and no
                // delay is active.
                if (!loader.isDelayed() && loader.peekTaskQueue() != null) work()
            }
        }
    }

}
