/*
 * Obtains an OAuth access token by POSTing client-credential JSON to the "/v1/oauth/token" path
 * under a base URL, with each attempt run through HttpRetry. requestAccessToken wraps a single
 * attempt, requestAccessTokenOnce, which opens the connection, writes the body and maps the status
 * code. A 2xx response is parsed into OauthData. A 401 or 403 becomes Unauthorized, and a 5xx is
 * wrapped so HttpRetry retries it. The connection is disconnected after every attempt, so retries
 * share no connection state.
 */
package com.solraren.gradle.error.analysis.crash.tasks.upload

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import org.slf4j.LoggerFactory

internal object OauthHelper {
    private val logger = LoggerFactory.getLogger("ErrorAnalysisCrashPlugin")

    /**
     * Timeout settings
     */
    private const val CONNECT_TIMEOUT = 10_000 // 10 seconds
    private const val READ_TIMEOUT = 30_000 // 30 seconds

    /**
     * expiresIn falls back to 0 when the response has no expires_in or it is not parsed as an Int.
     */
    data class OauthData(
        val accessToken: String,
        val host: String,
        val expiresIn: Int,
    )

    /**
     * With HttpRetry's settings, a 503 on the first two attempts followed by a 200 returns the
     * token after sleeping 500 ms and then 1000 ms. Three 503s in a row throw the unwrapped
     * HttpError from the last attempt.
     */
    @Suppress("ThrowsCount")
    internal fun requestAccessToken(
        clientId: String,
        clientSecret: String,
        projectId: Int,
        url: String,
    ): OauthData =
        HttpRetry.withRetry("Access token request") {
            requestAccessTokenOnce(clientId, clientSecret, projectId, url)
        }

    @Suppress("ThrowsCount")
    private fun requestAccessTokenOnce(
        clientId: String,
        clientSecret: String,
        projectId: Int,
        url: String,
    ): OauthData {
        var urlConnection: HttpURLConnection? = null
        try {
            // A malformed base URL is reported as InvalidEndpoint carrying the caller's url, not
            // the appended endpoint.
            val endpoint =
                try {
                    URL("$url/v1/oauth/token")
                } catch (e: MalformedURLException) {
                    throw UploadError.InvalidEndpoint(url, e.message)
                }

            logger.debug("Requesting access token from $endpoint")

            // openConnection returns a non-HTTP connection for schemes such as file:. The safe
            // cast turns that into an IoError instead of a ClassCastException.
            urlConnection =
                endpoint.openConnection() as? HttpURLConnection
                    ?: throw UploadError.IoError(
                        "Access token request",
                        "Unable to open connection for URL: $endpoint",
                    )

            urlConnection.apply {
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = READ_TIMEOUT
                useCaches = false
                doOutput = true
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
            }

            val jsonInputString =
                JsonOutput.toJson(
                    mapOf(
                        "client_id" to clientId,
                        "client_secret" to clientSecret,
                        "project_id" to projectId,
                        "grant_type" to "client_credentials",
                        "scope" to "symbolicator",
                    ),
                )

            // The body must be written and its stream closed before responseCode is read, because
            // reading the status sends the request.
            urlConnection.outputStream.use { os ->
                val input = jsonInputString.toByteArray(Charsets.UTF_8)
                os.write(input, 0, input.size)
            }

            val statusCode = urlConnection.responseCode

            if (statusCode in 200..299) {
                return urlConnection.inputStream.buffered().use { inputStream ->
                    val responseBody = inputStream.readBytes().toString(Charsets.UTF_8)

                    val jsonMap =
                        try {
                            // A JSON array or scalar fails the Map cast with a ClassCastException,
                            // which is also caught here. Either way the caller gets
                            // InvalidResponse, with the sanitized body appended only when it is
                            // not blank.
                            JsonSlurper().parseText(responseBody) as Map<*, *>
                        } catch (e: RuntimeException) {
                            val sanitizedBody = sanitizeResponseBody(responseBody)
                            throw UploadError.InvalidResponse(
                                "OAuth token request",
                                "Invalid JSON response" + (if (sanitizedBody.isNotBlank()) ": $sanitizedBody" else ""),
                            )
                        }

                    val accessToken =
                        jsonMap["access_token"] as? String
                            ?: throw UploadError.InvalidResponse(
                                "OAuth token request",
                                "No access_token found in the response",
                            )

                    val host =
                        jsonMap["endpoint"] as? String
                            ?: throw UploadError.InvalidResponse(
                                "OAuth token request",
                                "No endpoint found in the response",
                            )

                    val expiresIn = jsonMap["expires_in"] as? Int ?: 0
                    logger.debug("Access token retrieved")
                    OauthData(accessToken, host, expiresIn)
                }
            } else {
                val errorBody = readErrorBody(urlConnection)
                // The when expression builds the exception and the single throw raises it, so
                // every branch leaves through this throw.
                throw when (statusCode) {
                    HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN ->
                        UploadError.Unauthorized("OAuth token request", statusCode, errorBody)
                    else -> {
                        val error = UploadError.HttpError(
                            "OAuth token request", statusCode, errorBody, urlConnection.responseMessage
                        )
                        // Only 5xx codes are wrapped as retryable. A 404, for example, produces a
                        // plain HttpError.
                        if (statusCode in 500..599) {
                            HttpRetry.RetryableUploadException(error)
                        } else {
                            error
                        }
                    }
                }
            }
        } finally {
            // This runs on success and on every throw, including the case where urlConnection was
            // never assigned.
            urlConnection?.disconnect()
        }
    }

    /**
     * errorStream can be null when the server sent no body. A missing body, a blank body and a
     * read failure all give null rather than an empty string.
     */
    private fun readErrorBody(connection: HttpURLConnection): String? =
        try {
            connection.errorStream?.use {
                val errorBody = it.readBytes().toString(Charsets.UTF_8)
                if (errorBody.isBlank()) null else sanitizeResponseBody(errorBody)
            }
        } catch (_: IOException) {
            null
        }
}
