/*
 * Runs posted Runnables in order on its own looper thread; postTask throws until the looper is
 * prepared, because the handler is lateinit.
 */
package com.zalvotor.instantsave

import android.os.Handler
import android.os.HandlerThread

class DbWorkerThread(threadName:String):HandlerThread(threadName) {
    private lateinit var mWorkerHandler: Handler
    override fun onLooperPrepared() {
        super.onLooperPrepared()
        mWorkerHandler = Handler(looper)
    }

    public fun postTask(task: Runnable) {
        mWorkerHandler.post(task)
    }
}
