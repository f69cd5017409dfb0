// Stand-in for Google Play services Tasks (com.google.android.gms.tasks), only as far as Push.kt
// uses it through the Firebase Cloud Messaging stand-in. Not the real library.
package com.google.android.gms.tasks

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

/** A task that has already succeeded with result: success listeners run at once, failure ones never. */
class Task<TResult>(private val result: TResult) {
    fun addOnSuccessListener(l: OnSuccessListener<TResult>): Task<TResult> {
        // Runs at once in this call, while the library posts it to the main thread.
        l.onSuccess(result)
        return this
    }

    fun addOnFailureListener(l: OnFailureListener): Task<TResult> = this
}
