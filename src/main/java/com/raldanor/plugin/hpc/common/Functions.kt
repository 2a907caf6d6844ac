package com.raldanor.plugin.hpc.common

import java.util.Base64
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Maps the elements concurrently, one coroutine each, and returns the results in the elements' order
 */
suspend fun <A, B> Iterable<A>.pmap(f: suspend (A) -> B): List<B> =
    coroutineScope { map { async { f(it) } }.awaitAll() }

/**
 * Decodes a base64 string, whose lines may be wrapped (as the base64 command wraps them)
 */
fun String.base64decode(): ByteArray = Base64.getMimeDecoder().decode(trim())

/**
 * Uncompresses gzip data into UTF-8 text
 */
fun ByteArray.gunzip(): String = GZIPInputStream(inputStream()).bufferedReader().use { it.readText() }
