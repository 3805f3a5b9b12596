package com.solraren.gradle.error.analysis.crash.tasks.upload

import java.io.IOException
import org.slf4j.LoggerFactory

/**
 * Retries network operations on transient failures (5xx and I/O errors) with
 * exponential backoff. 4xx responses are permanent and are never retried.
 *
 * [withRetry] runs the [operation] and:
 * - returns its result on success,
 * - rethrows the last [UploadError] once attempts are exhausted, the same error
 * the operation would have thrown without retrying,
 * - retries when the operation throws a [RetryableUploadException] (a marker for
 * 5xx) or an [IOException] (converted into [UploadError]).
 */
internal object HttpRetry {
    private val logger = LoggerFactory.getLogger("ErrorAnalysisCrashPlugin")

    private const val MAX_ATTEMPTS = 3
    private const val INITIAL_BACKOFF_MS = 500L
    private const val BACKOFF_FACTOR = 2

    /**
     * Wraps an [UploadError] that is safe to retry (e.g. an HTTP 5xx). On
     * exhausted retries, the wrapper is replaced by its [UploadError] so the
     * caller sees the exact same exception as a non-retried failure.
     */
    class RetryableUploadException(
        val finalError: UploadError,
    ) : RuntimeException()

    fun <T> withRetry(
        context: String,
        operation: () -> T,
    ): T {
        // Doubles after each failed attempt: waits are 500 ms, then 1000 ms, so at most two sleeps
        // and 1500 ms in total over three attempts.
        var backoffMs = INITIAL_BACKOFF_MS

        @Suppress("LoopWithTooManyJumpStatements")
        for (attempt in 0 until MAX_ATTEMPTS) {
            val isLastAttempt = attempt == MAX_ATTEMPTS - 1

            try {
                return operation()
            } catch (e: RetryableUploadException) {
                // Unwraps the marker so the caller gets the same UploadError a single unretried
                // call would have thrown.
                if (isLastAttempt) throw e.finalError
                // Retry
            } catch (e: IOException) {
                // A null IOException message becomes "Unknown error" so the UploadError always
                // carries some text.
                if (isLastAttempt) throw UploadError.IoError(context, e.message ?: "Unknown error")
                // Retry
            }

            logger.info("$context failed (attempt ${attempt + 1}/$MAX_ATTEMPTS), retrying in ${backoffMs}ms")
            sleep(backoffMs)
            backoffMs *= BACKOFF_FACTOR
        }
        // Never reached: on the last attempt every path either returns or throws, and any other
        // exception escapes the loop immediately.
        error("unreachable: the last attempt always returns or throws")
    }

    private fun sleep(millis: Long) {
        try {
            Thread.sleep(millis)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag so the caller can still see the interruption; the retry
            // loop itself carries on.
            Thread.currentThread().interrupt()
        }
    }
}
