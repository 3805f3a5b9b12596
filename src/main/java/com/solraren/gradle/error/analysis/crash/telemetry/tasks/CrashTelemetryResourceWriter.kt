/*
 * Builds an Android-style values resource document in memory with the JDK DOM API and serializes
 * it to a file. A root resources element that declares the tools namespace gets three string
 * elements, one per version. Each is marked non-translatable and has lint checks suppressed
 * through tools:ignore. The DOM is then written out as indented UTF-8 through a default
 * Transformer.
 */
package com.solraren.gradle.error.analysis.crash.telemetry.tasks

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element

object CrashTelemetryResourceWriter {

    private const val RESOURCES_TAG = "resources"
    private const val TOOLS_NS = "xmlns:tools"
    private const val TOOLS_URI = "http://schemas.android.com/tools"
    private const val STRING_TAG = "string"
    private const val IGNORE_ATTRIBUTE = "tools:ignore"
    private const val NAME_ATTRIBUTE = "name"
    private const val TRANSLATABLE_ATTRIBUTE = "translatable"
    private const val IGNORE_VALUE = "UnusedResources,TypographyDashes"
    private const val TRANSLATABLE_VALUE = "false"
    private const val RESOURCE_NAME_TELEMETRY_GRADLE_VERSION = "solraren_telemetry_gradle_version"
    private const val RESOURCE_NAME_TELEMETRY_AGP_VERSION = "solraren_telemetry_agp_version"
    private const val RESOURCE_NAME_TELEMETRY_OKHTTP_VERSION = "solraren_telemetry_okhttp_version"

    /**
     * Create a file with xml values resource for the provided gradle, agp and okhttp versions.
     */
    fun createTelemetryResourceFile(resourcesFile: File, gradleVersion: String, agpVersion: String, okHttpVersion: String) {
        val factory = DocumentBuilderFactory.newInstance()
        val builder = factory.newDocumentBuilder()
        val doc: Document = builder.newDocument()

        val resources: Element = doc.createElement(RESOURCES_TAG)
        // Sets the namespace declaration as a plain attribute so that the tools: prefix used by
        // the ignore attributes below is declared in the written XML.
        resources.setAttribute(TOOLS_NS, TOOLS_URI)

        resources.appendChild(doc.createElement(STRING_TAG).apply {
            setAttribute(NAME_ATTRIBUTE, RESOURCE_NAME_TELEMETRY_GRADLE_VERSION)
            setAttribute(IGNORE_ATTRIBUTE, IGNORE_VALUE)
            setAttribute(TRANSLATABLE_ATTRIBUTE, TRANSLATABLE_VALUE)
            // textContent stores the version as a text node, so characters such as < or & are
            // escaped on output rather than parsed as markup.
            textContent = gradleVersion
        })
        resources.appendChild(doc.createElement(STRING_TAG).apply {
            setAttribute(NAME_ATTRIBUTE, RESOURCE_NAME_TELEMETRY_AGP_VERSION)
            setAttribute(IGNORE_ATTRIBUTE, IGNORE_VALUE)
            setAttribute(TRANSLATABLE_ATTRIBUTE, TRANSLATABLE_VALUE)
            textContent = agpVersion
        })
        resources.appendChild(doc.createElement(STRING_TAG).apply {
            setAttribute(NAME_ATTRIBUTE, RESOURCE_NAME_TELEMETRY_OKHTTP_VERSION)
            setAttribute(IGNORE_ATTRIBUTE, IGNORE_VALUE)
            setAttribute(TRANSLATABLE_ATTRIBUTE, TRANSLATABLE_VALUE)
            textContent = okHttpVersion
        })

        // The root is attached only after its children are built, and a Document accepts only a
        // single root element.
        doc.appendChild(resources)

        val transformer = TransformerFactory.newInstance().newTransformer()
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8")
        transformer.setOutputProperty(OutputKeys.INDENT, "yes")

        val source = DOMSource(doc)
        // Creates any missing parent directories so the stream can be opened even when this is
        // called without the task's own mkdirs.
        resourcesFile.parentFile?.mkdirs()
        // outputStream truncates any existing file, and use closes the stream even if transform
        // throws.
        resourcesFile.outputStream().use {
            val streamResult = StreamResult(it)
            transformer.transform(source, streamResult)
        }
    }
}
