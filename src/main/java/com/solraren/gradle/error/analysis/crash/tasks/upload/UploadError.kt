/*
 * Models failures of an upload that involves a mapping file as one sealed exception hierarchy,
 * where each case keeps the values that built its exception message. userMessage maps any case to
 * user-facing text and adds hints and any response body to the HTTP cases. sanitizeResponseBody is
 * a separate helper that removes credential values from a body and then caps its length.
 */
package com.solraren.gradle.error.analysis.crash.tasks.upload

/**
 * Each case passes its text to RuntimeException, so that message is what appears when the
 * exception is thrown or logged.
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
     * The exception message leaves out responseBody, and only userMessage appends it.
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

    data class InvalidResponse(
        val context: String,
        val detail: String,
    ) : UploadError("$context failed: $detail")
}

/**
 * No else branch is needed because the class is sealed, so adding a new case forces a branch to be
 * added here.
 */
internal fun UploadError.userMessage(): String =
    when (this) {
        is UploadError.MissingOption -> "Missing option: $option"
        is UploadError.InvalidEndpoint -> "Invalid endpoint: $endpoint" + detail?.let { ": $it" }.orEmpty()
        is UploadError.Unauthorized ->
            "Access denied during $context (HTTP $statusCode). Check credentials/permissions." +
                responseBody?.let { " Response: $it" }.orEmpty()
        is UploadError.HttpError ->
            "$context failed with HTTP $statusCode${responseMessage?.let { " ($it)" }.orEmpty()}. Check endpoint/permissions." +
                responseBody?.let { " Response: $it" }.orEmpty()
        is UploadError.MissingMappingFile -> "Unable to find mapping file at $path"
        is UploadError.MissingMappingId -> "Unable to read mapping ID from $path"
        is UploadError.IoError -> "$context failed: $detail"
        is UploadError.InvalidResponse -> "$context failed: $detail"
    }

/** Redacts tokens and secrets from a response body and truncates it to a bounded length. */
internal fun sanitizeResponseBody(body: String): String {
    // The body is trimmed first, so surrounding whitespace is not counted against the length cap.
    val trimmed = body.trim()
    // Matching ignores case, the JSON patterns only match non-empty quoted string values, and
    // "x=1&token=abc" becomes "x=1&token=[REDACTED]".
    val sanitized =
        trimmed
            .replace(
                Regex("(?i)\\\"access_token\\\"\\s*:\\s*\\\"[^\\\"]+\\\""),
                "\"access_token\":\"[REDACTED]\"",
            ).replace(
                Regex("(?i)\\\"refresh_token\\\"\\s*:\\s*\\\"[^\\\"]+\\\""),
                "\"refresh_token\":\"[REDACTED]\"",
            ).replace(
                Regex("(?i)\\\"client_secret\\\"\\s*:\\s*\\\"[^\\\"]+\\\""),
                "\"client_secret\":\"[REDACTED]\"",
            ).replace(Regex("(?i)token=([^&\\s]+)"), "token=[REDACTED]")
            .replace(Regex("(?i)secret=([^&\\s]+)"), "secret=[REDACTED]")
            .replace(Regex("(?i)bearer\\s+\\S+"), "Bearer [REDACTED]")
    val maxLength = 1000
    // A 1500-character result becomes its first 1000 characters plus "...", while exactly 1000
    // characters are returned unchanged.
    return if (sanitized.length > maxLength) {
        sanitized.take(maxLength) + "..."
    } else {
        sanitized
    }
}
