/*
 * Turns directory "moved into" events into a Flow that fires when a given file name arrives in its
 * parent directory. The companion keeps one FileObserver per canonical directory path in a map
 * guarded by a lock. addObserver attaches a listener and starts watching on the first one. The
 * handle it returns detaches that listener, and once none remain it stops the observer and drops
 * it. observeAsFlow emits once at start, then once per matching event.
 */
package app.filewatch

import android.os.FileObserver
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

// One observer per canonical directory path, shared by all of its listeners
class FileWatcher private constructor(val path: String): android.os.FileObserver(path, FileObserver.MOVED_TO){
    /**
     * Copy-on-write lets onEvent iterate on the observer's thread while the registry adds or
     * removes listeners under its lock.
     */
    private val listeners = CopyOnWriteArrayList<(fileName: String?) -> Unit>()
    override fun onEvent(event: Int, fileName: String?) {
        listeners.forEach{
            it.invoke(fileName)
        }
    }
    companion object WatcherRegistry{
        private val lock = Any()
        private val watchers = LinkedHashMap<String, FileWatcher>()
        private fun removeObserver(path: String, listener: (String?) -> Unit){
            synchronized(lock){
                watchers[path]?.let { watcher ->
                    watcher.listeners.remove(listener)
                    if(watcher.listeners.isEmpty()){
                        watchers.remove(path)
                        watcher.stopWatching()
                    }
                }
            }
        }
        private fun addObserver(file: File, listener: (String?) -> Unit): DisposableHandle{
            // The canonical path makes different spellings of one directory, such as "a/../b" and
            // "b", share a single watcher.
            val path = file.canonicalFile.path
            synchronized(lock){
                val watcher = watchers.getOrPut(path){
                    FileWatcher(path)
                }
                watcher.listeners.add(listener)
                if(watcher.listeners.size == 1) watcher.startWatching()
            }
            return DisposableHandle {
                removeObserver(path, listener)
            }
        }

        fun observeAsFlow(file: File): Flow<Unit> = callbackFlow {
            val parent = file.parentFile!!
            val selfHandle = addObserver(parent){ fileName ->
                if(fileName == file.name){
                    // trySendBlocking holds the observer's event thread until the flow's buffer
                    // accepts the value.
                    this.trySendBlocking(Unit)
                }
            }
            // The listener is registered before this first emission, so a move that lands after
            // the collector's first read is still reported.
            send(Unit)
            awaitClose {
                selfHandle.dispose()
            }
        }
    }
}
