package com.solraren.gradle.error.analysis.crash.tasks.upload

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.zip.GZIPOutputStream

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Responsible for uploading the mapping file to the symbols API
 */
object FileUploadHelper {
    private val logger: Logger = LoggerFactory.getLogger("ErrorAnalysisCrashPlugin")
    private const val CONNECT_TIMEOUT = 10000 // 10 seconds
    private const val READ_TIMEOUT = 30000 // 30 seconds

    const val LOG_ALREADY_UPLOADED = "The mapping file for this build has already been uploaded"

    internal fun upload(
        mappingFile: File,
        mappingId: String,
        oauthData: OauthHelper.OauthData,
    ) {
        // Each attempt opens a fresh connection through uploadOnce, so a retry re-sends the whole
        // compressed file.
        HttpRetry.withRetry("Mapping upload") {
            uploadOnce(mappingFile, mappingId, oauthData)
        }
    }

    private fun uploadOnce(
        mappingFile: File,
        mappingId: String,
        oauthData: OauthHelper.OauthData,
    ) {
        var httpUrlConnection: HttpURLConnection? = null
        try {
            val url = getUrl(oauthData.host, mappingId)
            logger.debug("Uploading mapping file")
            val auth = "Bearer ${oauthData.accessToken}"
            httpUrlConnection =
                (url.openConnection() as? HttpURLConnection)
                    ?: throw UploadError.IoError("Mapping upload", "Unable to open connection for URL: $url")
            httpUrlConnection.apply {
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = READ_TIMEOUT
                useCaches = false
                doOutput = true
                requestMethod = "POST"
                setRequestProperty("Authorization", auth)
                setRequestProperty("Connection", "Keep-Alive")
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("Content-Encoding", "gzip")
                setRequestProperty("Content-Type", "application/gzip")
            }

            // The body is the gzipped file, matching the Content-Encoding and Content-Type headers
            // set above. The stream must be closed before responseCode is read, which sends the
            // request.
            val request = DataOutputStream(httpUrlConnection.outputStream)
            request.write(compressFile(mappingFile))
            request.flush()
            request.close()

            // 409 Conflict means this mapping id already has a file on the server, so it is logged
            // and treated as success.
            val responseCode = httpUrlConnection.responseCode
            if (responseCode == HttpURLConnection.HTTP_CONFLICT) {
                logger.debug(LOG_ALREADY_UPLOADED)
            } else if (responseCode !in 200..299) {
                // The error body is read before choosing the exception so every failure path
                // carries the server's message when one exists.
                val body = readErrorBody(httpUrlConnection)

                when (responseCode) {
                    HttpURLConnection.HTTP_UNAUTHORIZED,
                    HttpURLConnection.HTTP_FORBIDDEN,
                    -> throw UploadError.Unauthorized("mapping upload", responseCode, body)
                    else -> {
                        val error =
                            UploadError.HttpError(
                                context = "Mapping upload",
                                statusCode = responseCode,
                                responseBody = body,
                                responseMessage = httpUrlConnection.responseMessage,
                            )
                        // Retry only on 5xx server errors; fail fast on other HTTP errors.
                        if (responseCode in 500..599) {
                            // Only 5xx responses are wrapped as retryable, so HttpRetry.withRetry
                            // runs uploadOnce again; 4xx and other codes escape on the first
                            // attempt.
                            throw HttpRetry.RetryableUploadException(error)
                        }
                        throw error
                    }
                }
            }
        } finally {
            // Runs on success, on any thrown UploadError and on IO failure, so each attempt
            // releases its connection.
            httpUrlConnection?.disconnect()
        }
    }

    /**
     * Compress a file into a ByteArray
     *
     * @param file the file content to compress
     * @return a ByteArray
     */
    private fun compressFile(file: File): ByteArray {
        val os = ByteArrayOutputStream()
        // finish() writes the gzip trailer before the buffer is copied; without it the bytes would
        // be an incomplete gzip stream. The whole file is held in memory twice, raw and
        // compressed.
        return GZIPOutputStream(os).use { gos ->
            gos.write(file.readBytes())
            gos.finish()
            os.toByteArray()
        }
    }

    /**
     * Get the URL to upload the mapping file.
     *
     * @param host the host to upload the mapping file to
     * @param uploadId the uploadId to associate with the mapping file
     * @return a URL
     */
    private fun getUrl(
        host: String,
        uploadId: String,
    ): URL {
        val path = "/v1/android-symbols/$uploadId"
        val urlHost = if (host.startsWith("http")) host else "https://$host"

        return try {
            URL(urlHost + path)
        } catch (exception: MalformedURLException) {
            throw UploadError.InvalidEndpoint(urlHost, exception.message)
        }
    }

    /**
     * Read the server's error body, if any; returns null when it is blank or cannot be read.
     */
    private fun readErrorBody(connection: HttpURLConnection): String? =
        try {
            // errorStream is null when the server sent no body; a blank body also maps to null,
            // and a read failure is swallowed so it cannot hide the HTTP status.
            connection.errorStream?.use { stream ->
                val raw = stream.readBytes().toString(Charsets.UTF_8)
                raw.takeIf { it.isNotBlank() }?.let { sanitizeResponseBody(it) }
            }
        } catch (exception: IOException) {
            null
        }
}
