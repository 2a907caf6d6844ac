/*
 * Wraps java.io.File and commons-io calls to write, read, copy and delete paths, and adds
 * null-tolerant File checks for existence and permissions. isReadableFile, isReadableDir and
 * isWritableDir build on isReadable or isWritable, so their non-null assertions run only after a
 * null check. efTmpDir uses these checks to choose a temporary directory.
 */
package com.raldanor.util

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.charset.Charset
import java.nio.file.Files
import org.apache.commons.io.FileUtils

object FileSystem {
    fun appendLine(toFile: String, line: String, encoding: Charset = Charsets.UTF_8) {
        val file = File(toFile)
        // Creates missing parent directories first; parentFile is null for a bare file name, so
        // nothing is created then.
        file.parentFile?.mkdirs()
        file.appendText(line + "\n", encoding)
    }

    fun writeText(toFile: String, contents: String, encoding: Charset = Charsets.UTF_8) {
        val file = File(toFile)
        file.parentFile?.mkdirs()
        file.writeText(contents, encoding)
    }

    /**
     * A null content type, returned when probing cannot tell, counts as not binary; text types
     * plus YAML, JSON and XML also count as text.
     */
    private fun isBinary(file: File): Boolean =
        Files.probeContentType(file.toPath())
            ?.run {
                !startsWith("text") && this != "application/x-yaml" &&
                    this != "application/json" && this != "application/xml"
            }
            ?: false

    fun readText(path: String, file: String, encoding: Charset = Charsets.UTF_8): String {
        val f = File(path, file)
        require(!isBinary(f)) { "File $path/$file should be a text file but it is binary." }
        return f.readText(encoding)
    }

    fun copyDir(from: String, to: String) {
        FileUtils.copyDirectory(File(from), File(to))
    }

    fun exists(path: String): Boolean = File(path).exists()

    fun delete(path: String): Boolean = File(path).deleteRecursively()

    /**
     * A non-blank property naming an existing path wins, else efRoot/tmp is picked; if the pick is
     * not a writable directory, java.io.tmpdir or /tmp is used without further checks. For
     * example, a blank property and a read-only efRoot/tmp give java.io.tmpdir.
     */
    fun efTmpDir(efRoot: String, efTmpDirProperty: String?): File =
        (efTmpDirProperty
            ?.takeIf { it.isNotBlank() }
            ?.let { file(it) }
            ?.takeIf { it.exists() }
            ?: file(efRoot, "tmp"))
            .let { f ->
                if (f.isWritableDir()) {
                    f
                } else {
                    file(
                        getSystemProperty("java.io.tmpdir")
                            ?.takeIf { it.isNotBlank() } ?: "/tmp"
                    )
                }
            }

    fun file(pathname: String) = File(pathname)

    fun file(base: String, pathname: String) = File(base, pathname)

    fun File.child(child: String) = File(this, child)

    fun File.inputStream(): InputStream = FileInputStream(this)

    fun File?.isReadable(): Boolean =
        this != null && exists() && canRead()

    fun File?.isWritable(): Boolean =
        this != null && exists() && canWrite()

    /**
     * The !! cannot throw, because isReadable already returned false for null.
     */
    fun File?.isReadableFile(): Boolean =
        isReadable() && this!!.isFile

    fun File?.isReadableDir(): Boolean =
        isReadable() && this!!.isDirectory

    fun File?.isWritableDir(): Boolean =
        isWritable() && this!!.isDirectory

    fun File?.readNotEmptyLines(
        charset: Charset = Charset.defaultCharset(), fallback: List<String> = emptyList()
    ): List<String> =
        if (isReadableFile())
            this!!.readLines(charset).filter { it.isNotBlank() }
        else
            fallback

    private fun getSystemProperty(key: String): String? = System.getProperty(key)

    /**
     * listFiles returns null when dir is not a directory or cannot be listed, and that case yields
     * an empty list.
     */
    fun filterFiles(fileFilter: (File) -> Boolean, dir: File): List<File> =
        dir.listFiles { p0 ->
            fileFilter(p0)
        }?.toList() ?: listOf()
}
