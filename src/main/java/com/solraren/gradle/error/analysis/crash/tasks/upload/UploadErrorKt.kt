@file:JvmName("UploadErrorKt")

package com.solraren.gradle.error.analysis.crash.tasks.upload

/**
 * Builds a fuller text than the exception message: access and HTTP errors add a hint and any
 * response body, which is appended as given.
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
    val trimmed = body.trim()
    // JSON token fields are rewritten as whole key-value pairs with the spacing removed. The
    // query-style and bearer patterns then catch values outside JSON. Matching ignores case.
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
    // The limit counts characters after trimming and redaction. A longer body comes back as 1003
    // characters: 1000 plus "...".
    return if (sanitized.length > maxLength) {
        sanitized.take(maxLength) + "..."
    } else {
        sanitized
    }
}
