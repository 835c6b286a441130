/*
 * One running instance per machine and user: an OS file lock in the user's home, held until the
 * process ends.
 */
package myra.state

import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

object InstanceLock {
    /** Kept so the lock lives as long as the process. */
    private var held: FileLock? = null

    /** True for the first instance, false while another holds the lock. */
    @Synchronized
    fun acquire(): Boolean {
        val file = Path.of(System.getProperty("user.home"), ".myra", "instance.lock")
        Files.createDirectories(file.parent)
        val channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        val lock = try {
            channel.tryLock()
        } catch (_: OverlappingFileLockException) {
            null
        }
        if (lock == null) {
            channel.close()
            return false
        }
        held = lock
        return true
    }
}

/** The environment variable's value, or null when it is unset or blank. */
fun devEnv(name: String): String? = System.getenv(name)?.takeIf { it.isNotBlank() }
