// Stand-in for Anko's doAsync (org.jetbrains.anko), which no registry here serves: only the member
// that the app calls. It runs each block on one background thread, in the order they are given.
package org.jetbrains.anko

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private val executor: ExecutorService = Executors.newSingleThreadExecutor { task ->
    Thread(task, "doAsync").apply { isDaemon = true }
}

fun <T> T.doAsync(task: T.() -> Unit) {
    executor.execute { task() }
}
