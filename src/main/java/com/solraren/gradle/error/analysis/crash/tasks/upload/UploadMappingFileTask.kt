/*
 * Uploads a mapping file for one build variant. The task action checks the enabled flag and
 * validates the credentials. It then reads the mapping ID from an injected XML resource file,
 * requests an access token through OauthHelper, and passes the mapping file, the ID and the token
 * data to FileUploadHelper. Every UploadError raised along this path is turned into a
 * GradleException that carries the error's user message.
 */
package com.solraren.gradle.error.analysis.crash.tasks.upload

import com.solraren.gradle.error.analysis.crash.extensions.UploadMappingFileCredentials
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Its inputs are Gradle properties set before execution. Only uploadCredentials,
 * uploadMappingFileEnabled and variantName are declared inputs; the two file properties are marked
 * internal, so Gradle does not track them as inputs.
 */
internal open class UploadMappingFileTask : DefaultTask() {

    /**
     * Optional lets the task be configured without credentials, so a missing value is reported
     * when the task runs, by validateCredentials, rather than by Gradle's input validation.
     */
    @field:Optional
    @get:Input
    val uploadCredentials: Property<UploadMappingFileCredentials> =
        project.objects.property(UploadMappingFileCredentials::class.java)

    /**
     * The convention makes the upload run unless a build sets this to false.
     */
    @get:Input
    val uploadMappingFileEnabled: Property<Boolean> =
        project.objects.property(Boolean::class.java).convention(true)

    /**
     * XML resource file that getMappingId reads the mapping ID from; it must exist when the task
     * runs.
     */
    @get:Internal
    val injectedResourceFile: RegularFileProperty = project.objects.fileProperty()

    @get:Internal
    val mappingFile: RegularFileProperty = project.objects.fileProperty()

    @get:Input
    val variantName: Property<String> = project.objects.property(String::class.java)

    /**
     * Uses a fixed logger name instead of the task's own Gradle logger, and every message in this
     * class is logged at debug level.
     */
    private val logger: Logger =
        LoggerFactory.getLogger("ErrorAnalysisCrashPlugin")

    @TaskAction
    fun uploadMappingFile() {
        // This check runs before credential validation, so a disabled variant never fails because
        // credentials are missing.
        if (!uploadMappingFileEnabled.get()) {
            logger.debug("${this.name}: disabled for ${variantName.get()}")
            return
        }

        // Only UploadError is caught; any other exception, such as an XML parse failure in
        // getMappingId, propagates unchanged.
        try {
            validateCredentials(uploadCredentials.orNull)
            processUpload()
        } catch (error: UploadError) {
            val message = error.userMessage()
            logger.debug("${this.name}: $message")
            throw GradleException(message, error)
        }
    }

    private fun processUpload() {
        // get() cannot fail here, because validateCredentials has already rejected an absent
        // value.
        val credentials = uploadCredentials.get()

        // The checks run in order: injected file set, injected file exists, ID found, then mapping
        // file set and existing. The first one that fails decides which UploadError is raised.
        val injectedFile = injectedResourceFile.asFile.orNull
            ?: throw UploadError.MissingMappingId("<missing injected resource file>")

        if (!injectedFile.exists()) {
            throw UploadError.MissingMappingId(injectedFile.path)
        }

        val mappingId = getMappingId(injectedFile)
            ?: throw UploadError.MissingMappingId(injectedFile.path)

        val mappingFileValue = mappingFile.asFile.orNull

        if (mappingFileValue == null || !mappingFileValue.exists()) {
            throw UploadError.MissingMappingFile(mappingFileValue?.path ?: "<missing mapping file>")
        }

        // A null uploadUrl falls back to DEFAULT_PROD_ENDPOINT, and the token request uses that
        // same endpoint.
        val endpointUrl = credentials.uploadUrl ?: DEFAULT_PROD_ENDPOINT
        logger.debug("${this.name}: Uploading file ${mappingFile.get().asFile.path} with ID $mappingId to $endpointUrl")
        logger.debug("${this.name}: Credentials validated, requesting access token")

        // orEmpty() and the 0 default only satisfy the nullable types, since validateCredentials
        // has already ensured non-blank strings and a non-null projectId.
        val oauthData = OauthHelper.requestAccessToken(
            credentials.clientId.orEmpty(),
            credentials.clientSecret.orEmpty(),
            credentials.projectId ?: 0,
            endpointUrl
        )

        logger.debug("${this.name}: Access token retrieved, starting upload")
        FileUploadHelper.upload(mappingFileValue, mappingId, oauthData)
        logger.debug("${this.name}: File uploaded successfully")
    }

    /**
     * Fields are checked in a fixed order and only the first missing one is reported; for example,
     * if clientId and clientSecret are both blank, the error is MissingOption("clientId").
     * Whitespace-only strings count as missing.
     */
    private fun validateCredentials(credentials: UploadMappingFileCredentials?) {
        if (credentials == null) {
            throw UploadError.MissingOption("uploadCredentials")
        }
        if (credentials.clientId.isNullOrBlank()) {
            throw UploadError.MissingOption("clientId")
        }
        if (credentials.clientSecret.isNullOrBlank()) {
            throw UploadError.MissingOption("clientSecret")
        }
        if (credentials.projectId == null) {
            throw UploadError.MissingOption("projectId")
        }
    }

    companion object {
        const val DEFAULT_PROD_ENDPOINT = "https://authentication.acme.example"
        private const val XML_STRING_TYPE = "string"
        private const val XML_STRING_NAME = "name"

        /**
         * Parse a XML file in order to find the mappingId. The file structure is:
         * ```
         *   <xml>
         *       <string name='xxx'>xxxx</string>
         *       <string name='solraren_mapping_id'>MAPPING_ID</string>
         *       <string name='yyy'>yyy</string>
         *   </xml>
         * ```
         *
         * @return The MAPPING_ID if exists, else null
         */
        fun getMappingId(file: File?): String? {
            if (file == null) {
                return null
            }
            val dbFactory = DocumentBuilderFactory.newInstance()
            // Reject DOCTYPE declarations so external entities are never resolved
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            dbFactory.isExpandEntityReferences = false
            val dBuilder = dbFactory.newDocumentBuilder()
            val doc = dBuilder.parse(file)

            // Matches string elements at any depth in the document, not only direct children of
            // the root.
            val nodeList = doc.getElementsByTagName(XML_STRING_TYPE)

            // The first string element named solraren_mapping_id wins; later duplicates are
            // ignored.
            for (i in 0 until nodeList.length) {
                val node = nodeList.item(i)
                val name = node.attributes.getNamedItem(XML_STRING_NAME).nodeValue
                // The name comparison is exact and case-sensitive, and textContent is returned
                // untrimmed, so any surrounding whitespace becomes part of the ID.
                if (name == "solraren_mapping_id") {
                    return node.textContent
                }
            }
            return null
        }
    }
}
