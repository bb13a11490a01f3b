// Stand-in for the Cruzr robot SDK (com.ubtrobot): a task's promise. Callbacks are kept and told
// when the task reports its progress, its end or its cancelling; no task here fails.
package com.ubtrobot.async

class ProgressivePromise<D, F, P>(private val onCancel: () -> Unit = {}) {
    private val progressCallbacks = mutableListOf<(P) -> Unit>()
    private val cancelledCallbacks = mutableListOf<() -> Unit>()
    private val doneCallbacks = mutableListOf<(D?) -> Unit>()

    var isDone = false
        private set

    fun progress(callback: (P) -> Unit) = apply { progressCallbacks += callback }
    fun cancelled(callback: () -> Unit) = apply { cancelledCallbacks += callback }
    fun done(callback: (D?) -> Unit) = apply { doneCallbacks += callback }
    fun fail(callback: (F) -> Unit) = this

    fun reportProgress(progress: P) {
        if (!isDone) progressCallbacks.toList().forEach { it(progress) }
    }

    fun resolve(result: D?) = finish { doneCallbacks.toList().forEach { it(result) } }

    /** Ends the task at once: cancelled is reported before this returns. */
    fun cancel() = finish {
        onCancel()
        cancelledCallbacks.toList().forEach { it() }
    }

    private fun finish(report: () -> Unit) {
        if (isDone) return
        isDone = true
        report()
    }
}
