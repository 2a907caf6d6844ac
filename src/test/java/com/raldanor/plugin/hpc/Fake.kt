package com.raldanor.plugin.hpc

import java.lang.reflect.Proxy

/**
 * An implementation of the interface T whose calls, by method name and arguments, are answered by answer.
 */
inline fun <reified T> fake(crossinline answer: (String, List<Any?>) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a ->
        answer(m.name, a?.toList() ?: emptyList())
    } as T
