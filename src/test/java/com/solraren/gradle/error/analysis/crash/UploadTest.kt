/*
 * Exercises uploading at three levels. The example app's release mapping is sent to
 * SolrarenApiStub through the real tasks. FileUploadHelper runs against a bare JDK server that
 * answers every request with one fixed status. sanitizeResponseBody is checked on its own. Each
 * uploadExample call prepares a fresh copy of the app and takes its credentials as project
 * properties.
 */
package com.solraren.gradle.error.analysis.crash

import com.solraren.gradle.error.analysis.crash.tasks.upload.FileUploadHelper
import com.solraren.gradle.error.analysis.crash.tasks.upload.OauthHelper
import com.solraren.gradle.error.analysis.crash.tasks.upload.UploadError
import com.solraren.gradle.error.analysis.crash.tasks.upload.UploadMappingFileTask
import com.solraren.gradle.error.analysis.crash.tasks.upload.sanitizeResponseBody
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.SolrarenApiStub

class UploadTest {
    /** The example app in [dir] with its release mapping where R8 writes it; runs inject, then upload. */
    private fun uploadExample(dir: File, properties: Map<String, String>): Project {
        // Any build folder that came along with the copy is deleted, so no earlier id or mapping
        // carries into the case.
        File("example").copyRecursively(dir)
        File(dir, "build").deleteRecursively()
        val project = loadProject(dir, properties)
        // The mapping is written after evaluation at the path where R8 writes it, since no R8 task
        // runs. Because runTask calls actions only, inject has to be run before upload here.
        File(dir, "build/outputs/mapping/release/mapping.txt").apply { parentFile.mkdirs() }.writeText("a.B -> c:\n")
        runTask(project, "injectSolrarenMappingIdRelease")
        runTask(project, "uploadSolrarenMappingFileRelease")
        return project
    }

    @Test
    fun `release mapping is uploaded under the injected id, unless denied, incomplete or disabled`(@TempDir dir: File) {
        val uploads = File(dir, "uploads")
        // Port 0 lets the system pick a free port, and url reports the port actually bound.
        val server = SolrarenApiStub(0, "client", "secret", 7, uploads).start()
        val properties = mapOf(
            "solrarenClientId" to "client",
            "solrarenClientSecret" to "secret",
            "solrarenProjectId" to "7",
            "solrarenUploadUrl" to server.url,
        )
        // The server is stopped in finally so that a failed assertion does not leave it listening.
        try {
            val project = uploadExample(File(dir, "app"), properties)
            val id = UploadMappingFileTask.getMappingId(injectedFile(project, "Release"))
            // The stub stores each unzipped upload as <id>.txt, so its text must equal the mapping
            // written in uploadExample.
            assertEquals("a.B -> c:\n", File(uploads, "$id.txt").readText())
            // A second upload of the same id gets a 409 from the stub, and the task must not throw
            // for it.
            runTask(project, "uploadSolrarenMappingFileRelease") // 409: already uploaded

            val denied = assertThrows<GradleException> {
                // A wrong secret makes the token request fail with 401, which surfaces as a
                // GradleException.
                uploadExample(File(dir, "denied"), properties + ("solrarenClientSecret" to "wrong"))
            }
            assertTrue(denied.message!!.startsWith("Access denied during OAuth token request (HTTP 401)"))
            val missing = assertThrows<GradleException> { uploadExample(File(dir, "missing"), properties - "solrarenClientId") }
            assertEquals("Missing option: clientId", missing.message)

            // With upload disabled nothing is sent, so the uploads folder still holds only the
            // first app's file.
            uploadExample(File(dir, "off"), properties + ("errorAnalysisCrashMappingFileUploadEnabled" to "false"))
            assertEquals(1, uploads.list()!!.size)
        } finally {
            server.stop()
        }
    }

    @Test
    fun `upload retries server errors only, and a 3xx is no success`(@TempDir dir: File) {
        val mapping = File(dir, "mapping.txt").apply { writeText("a.B -> c:\n") }
        // A 503 is tried three times in all, while a 300 is tried once and is still reported as an
        // HttpError.
        for ((status, attempts) in listOf(503 to 3, 300 to 1)) {
            var requests = 0
            // A new server for each status keeps the request count separate for each case.
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/") { exchange ->
                exchange.requestBody.readBytes()
                requests++
                exchange.sendResponseHeaders(status, -1)
                exchange.close()
            }
            server.start()
            try {
                val host = "http://127.0.0.1:${server.address.port}"
                val error = assertThrows<UploadError.HttpError> {
                    // The OauthData is built directly, so no token request is made and the upload
                    // goes straight to host.
                    FileUploadHelper.upload(mapping, "id", OauthHelper.OauthData("token", host, 0))
                }
                assertEquals(status, error.statusCode)
                assertEquals(attempts, requests)
            } finally {
                server.stop(0)
            }
        }
    }

    @Test
    fun `response bodies lose their secrets and are bounded`() {
        // Secrets appear as JSON values with and without spaces around the colon, after Bearer,
        // and as a query parameter. Each must be removed.
        val body = sanitizeResponseBody("""{"access_token" : "abc", "client_secret":"xyz"} Bearer qrs token=tuv&x=1""")
        listOf("abc", "xyz", "qrs", "tuv").forEach { assertFalse(body.contains(it), body) }
        // A body of 1001 characters is cut to its first 1000, followed by three dots.
        assertEquals("a".repeat(1000) + "...", sanitizeResponseBody("a".repeat(1001)))
    }
}
