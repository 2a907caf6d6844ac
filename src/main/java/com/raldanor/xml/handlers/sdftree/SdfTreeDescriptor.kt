/*
 * Describes one directory for the sdftree connection. Construction fails unless the directory
 * exists, is a directory and is readable. Optional ".effolder" properties supply name, id, hidden,
 * class and directoryFirst, with defaults otherwise. The children list is built on first use:
 * readable, non-hidden subdirectories and .xml files that no ".efignore" regex matches, sorted by
 * FileComparator. FileSystem and Helper are parameters so they can be replaced.
 */
package com.raldanor.xml.handlers.sdftree

import com.raldanor.util.FileSystem
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.math.BigInteger
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.Charset
import java.text.Collator
import java.util.Properties
import java.util.Random
import kotlin.io.use

class SdfTreeDescriptor(private val directory: File, private val fileSystem: FileSystem = FileSystem, private val helper: Helper = Helper) {

    /**
     * The init block comes before the property initializers, so a bad directory throws before
     * ".effolder" is read.
     */
    init {
        when {
            !directory.exists() -> throw IOException("Unable to include (${directory.path}): it does not exists.")
            !directory.isDirectory -> throw IOException("Unable to include (${directory.path}): it is not a directory.")
            !directory.canRead() -> throw IOException("Unable to include (${directory.path}): it is not a readable.")
        }
    }

    /**
     * If the ".effolder" check fails, properties stays empty and every getProperty below falls
     * back to its default.
     */
    private val properties = helper.properties().apply {
        fileSystem.run { directory.child(".effolder") }.takeIf {
            fileSystem.run { it.isReadableFile() }
        }?.let {
            fileSystem.run { it.inputStream() }.use { stream -> load(stream) }
        }
    }

    val name: String = properties.getProperty("name", directory.name)
    /**
     * defaultFolderId() is evaluated even when "id" is set, because it is an ordinary argument.
     */
    val id: String = properties.getProperty("id", defaultFolderId())
    val hidden: String = properties.getProperty("hidden", "false")
    val cssClass: String? = properties.getProperty("class")

    /**
     * Computed once, on first access. If listFiles returns null, the result is an empty list.
     */
    val children by lazy {
        directory.listFiles(fileFilter(ignores()))?.sortedWith(comparator())?.toList() ?: emptyList()
    }

    /**
     * parseBoolean treats any value other than a case-insensitive "true" as false.
     */
    private fun comparator(): Comparator<File> = comparator(
            java.lang.Boolean.parseBoolean(properties.getProperty("directoryFirst", "true")))

    private fun comparator(directoryFirst: Boolean): Comparator<File> = FileComparator(directoryFirst)

    private class FileComparator(private val directoryFirst: Boolean) : Comparator<File> {
        override fun compare(o1: File, o2: File): Int {
            // Example with directoryFirst: directory "b" against file "a.xml" gives -1, so the
            // directory comes first. Otherwise names are compared with the default-locale
            // Collator.
            if (directoryFirst && (o1.isDirectory != o2.isDirectory)) {
                return if (o1.isDirectory) -1 else 1
            } else {
                return COLLATOR.compare(o1.name, o2.name)
            }
        }

        companion object {
            private val COLLATOR = Collator.getInstance()
        }
    }

    /**
     * The raw path is used if it exists, and is URL-decoded otherwise. Turning "+" into "%2B"
     * first keeps literal plus signs, since URLDecoder would make them spaces: "/a%20b+c" decodes
     * to "/a b+c".
     */
    constructor(url: URL) : this(directory = File(url.path).takeIf { it.exists() } ?: File(URLDecoder.decode(url.path.replace("+", "%2B"), Charset.defaultCharset().name())))

    private fun defaultFolderId(): String {
        val name = directory.name
        // The URL-encoded name is followed directly by a random non-negative number of up to 64
        // bits, so each instance gets a different default id.
        return "efautofolder_${xmlSafe(unsafe = name)}${BigInteger(64, Random())}"
    }

    private fun xmlSafe(unsafe: String) = URLEncoder.encode(unsafe, Charset.defaultCharset().name())

    private fun ignores() = fileSystem.run { directory.child(".efignore").readNotEmptyLines() }

    /**
     * Directories pass whatever their extension. Files must end in ".xml".
     */
    private fun fileFilter(ignores: List<String>) = FileFilter { file ->
        file.canRead() && !file.isHidden && !with(helper) { file.isIgnored(ignores) }
                && (file.isDirectory || file.name.endsWith(".xml"))
    }

    object Helper {
        fun properties() = Properties()
        /**
         * matches needs the whole file name to match. The pattern "draft.*" excludes "draft1.xml",
         * but "old" does not exclude "old.xml". Each pattern is compiled again for every file.
         */
        fun File.isIgnored(patterns: List<String>) =
                patterns.any { Regex(it) matches name }
    }
}
