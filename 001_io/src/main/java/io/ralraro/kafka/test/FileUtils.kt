/*
 * Reads classpath resources via the thread's context class loader, either as text or copied to
 * disk, and deletes files by path.
 */
package io.ralraro.kafka.test

import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

fun loadFileFromClasspathAsString(fileName: String): String {
    return loadFileFromClasspath(fileName).bufferedReader().use { it.readText() }
}

fun loadFileFromClasspathAndSaveIt(fileName: String, outputPath: String = ".") {
    loadFileFromClasspath(fileName).use { input ->
        val destinationPath = if (File(outputPath).isDirectory) {
            Paths.get(outputPath, fileName)
        } else {
            // Treat outputPath as a file path if it doesn't point to an existing directory
            Paths.get(outputPath)
        }

        // Ensure any necessary parent directories are created
        destinationPath.parent?.toFile()?.mkdirs()

        // Overwrites any existing target instead of failing.
        Files.copy(input, destinationPath, StandardCopyOption.REPLACE_EXISTING)
    }
}

fun loadFileFromClasspath(fileName: String): InputStream {
    // A missing resource throws instead of returning null.
    return Thread.currentThread().contextClassLoader.getResourceAsStream(fileName)
        ?: throw IllegalArgumentException("File not found in Classpath: $fileName")
}

fun deleteFile(filePath: String) {
    val file = File(filePath)
    if (file.exists()) {
        file.delete()
    }
}
