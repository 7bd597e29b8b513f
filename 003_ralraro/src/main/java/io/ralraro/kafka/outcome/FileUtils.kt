/*
 * Loads resources through the current thread's context class loader, then reads them as text or
 * copies them to disk.
 */
package io.ralraro.kafka.outcome

import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

fun readResourceText(resource: String): String =
    openResource(resource).bufferedReader().use { it.readText() }

fun copyResource(resource: String, target: String = ".") {
    openResource(resource).use { input ->
        val path = if (File(target).isDirectory) Paths.get(target, resource) else Paths.get(target)
        val parent = path.parent
        if (parent != null) parent.toFile()?.mkdirs()
        Files.copy(input, path, StandardCopyOption.REPLACE_EXISTING)
    }
}

fun openResource(resource: String): InputStream {
    val classloader = Thread.currentThread().contextClassLoader
    val stream = classloader.getResourceAsStream(resource)
    // A missing resource throws here rather than handing null to callers.
    if (stream == null) throw IllegalArgumentException("File not found in Classpath: $resource")
    return stream
}

fun deleteFileIfExists(path: String) { val f = File(path); if (f.exists()) f.delete() }
