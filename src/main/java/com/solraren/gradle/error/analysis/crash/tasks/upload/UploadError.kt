package com.solraren.gradle.error.analysis.crash.tasks.upload

/**
 * Sealed so that the when in userMessage must cover every subclass with no else branch; a new
 * subclass will not compile until it gets a message there.
 */
internal sealed class UploadError(message: String) : RuntimeException(message) {
    data class MissingOption(val option: String) : UploadError("Missing option: $option")

    data class InvalidEndpoint(
        val endpoint: String,
        val detail: String? = null,
    ) : UploadError(
        "Invalid endpoint: $endpoint" +
            detail?.let { ": $it" }.orEmpty(),
    )

    /**
     * The exception message leaves out responseBody; only userMessage appends it.
     */
    data class Unauthorized(
        val context: String,
        val statusCode: Int,
        val responseBody: String?,
    ) : UploadError("Unauthorized during $context (HTTP $statusCode)")

    data class HttpError(
        val context: String,
        val statusCode: Int,
        val responseBody: String?,
        val responseMessage: String?,
    ) : UploadError("$context failed with HTTP $statusCode")

    data class MissingMappingFile(val path: String) : UploadError("Unable to find mapping file at $path")

    data class MissingMappingId(val path: String) : UploadError("Unable to read mapping ID from $path")

    data class IoError(
        val context: String,
        val detail: String,
    ) : UploadError("$context failed: $detail")

    /**
     * Has the same message format as IoError; the type is what separates a bad response from a
     * failed read or write.
     */
    data class InvalidResponse(
        val context: String,
        val detail: String,
    ) : UploadError("$context failed: $detail")
}
