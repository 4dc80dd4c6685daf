/*
 * Checks that FileWatcher.observeAsFlow emits once when collection starts, then once for each file
 * moved in under the watched name, ignores other names, and stays silent after its collector is
 * cancelled. Robolectric's FileObserver is swapped for a shadow that also listens for creates.
 */
package app.filewatch

import android.os.FileObserver
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowFileObserver

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FileWatcherTest.MoveAwareFileObserver::class])
class FileWatcherTest {
    /** Robolectric watches through the JDK's watch service, which reports a file moved into a folder as created. */
    @Implements(FileObserver::class)
    class MoveAwareFileObserver : ShadowFileObserver() {
        @Implementation
        override fun __constructor__(path: String, mask: Int) =
            super.__constructor__(path, if (mask and FileObserver.MOVED_TO != 0) mask or FileObserver.CREATE else mask)
    }

    @get:Rule val tmp = TemporaryFolder()

    private fun moveInto(dir: File, name: String) {
        val source = tmp.newFile()
        source.writeText(name)
        // The atomic move makes the file appear under its name in one step, as a rename does,
        // instead of being written in place; REPLACE_EXISTING lets the same name be moved in
        // again.
        Files.move(source.toPath(), File(dir, name).toPath(), ATOMIC_MOVE, REPLACE_EXISTING)
    }

    @Test
    fun emitsWhenCollectedAndForEachMoveOfItsNameUntilCancelled() = runBlocking {
        val dir = tmp.newFolder("watched")
        // Unlimited capacity, so send never suspends the collector.
        val events = Channel<Unit>(Channel.UNLIMITED)
        val collector = launch(Dispatchers.IO) { FileWatcher.observeAsFlow(File(dir, "config.json")).collect { events.send(it) } }
        // This first event comes from collection starting, before any file changes.
        withTimeout(5_000) { events.receive() }

        moveInto(dir, "other.json")
        moveInto(dir, "config.json")
        withTimeout(5_000) { events.receive() }
        // 700 ms of silence shows that other.json raised nothing and config.json raised only one
        // event.
        assertNull(withTimeoutOrNull(700) { events.receive() })

        collector.cancelAndJoin()
        moveInto(dir, "config.json")
        // After cancelAndJoin, the same move must raise no event.
        assertNull(withTimeoutOrNull(700) { events.receive() })
    }
}
