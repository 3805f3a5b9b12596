/*
 * Gradle task that writes an XML values resource holding the Gradle, AGP and OkHttp version
 * strings into its output directory, handing the XML building to CrashTelemetryResourceWriter. All
 * three version properties must be assigned before the action runs, or it writes nothing.
 */
package com.solraren.gradle.error.analysis.crash.telemetry.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * Model accommodating the creation of the Solraren telemetry that will communicate the Gradle version, AGP
 * version and OkHttp version.
 */
open class CrashTelemetryResourceTask : DefaultTask() {

    @Input
    lateinit var gradleVersion: String

    @Input
    lateinit var agpVersion: String

    @Input
    lateinit var okHttpVersion: String

    @get:OutputDirectory
    val resourcesDir: DirectoryProperty = project.objects.directoryProperty()

    @TaskAction
    fun generateResourceFile() {
        // If any version is still unset, the action returns without writing a file and without
        // failing the build.
        if (this::gradleVersion.isInitialized && this::agpVersion.isInitialized && this::okHttpVersion.isInitialized) {
            // Resolves to <resourcesDir>/values/solraren_telemetry_resources.xml.
            val file = resourcesDir.file("$VALUES_DIR/$TELEMETRY_RESOURCE_FILE").get().asFile

            file.parentFile?.mkdirs()

            CrashTelemetryResourceWriter.createTelemetryResourceFile(
                resourcesFile = file,
                gradleVersion = gradleVersion,
                agpVersion = agpVersion,
                okHttpVersion = okHttpVersion
            )
        }
    }

    companion object {
        const val VALUES_DIR = "values"
        const val TELEMETRY_RESOURCE_FILE = "solraren_telemetry_resources.xml"
    }
}
