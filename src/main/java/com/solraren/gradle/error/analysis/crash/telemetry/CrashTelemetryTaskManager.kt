/*
 * Registers one telemetry resource task per Android variant and fills it with the Gradle version,
 * the Android Gradle Plugin version and the OkHttp version taken from the project's declared
 * dependencies. registerTask checks the extension created by createExtension so users can opt out.
 * It then guards against repeat registration twice: with a marker in the project's extra
 * properties and with the caller-supplied provider map. Because registration is lazy, the task is
 * configured only when Gradle realises it.
 */
package com.solraren.gradle.error.analysis.crash.telemetry

import com.android.Version
import com.solraren.gradle.error.analysis.crash.telemetry.extension.CrashTelemetryExtension
import com.solraren.gradle.error.analysis.crash.telemetry.tasks.CrashTelemetryResourceTask
import java.util.Locale
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

internal object CrashTelemetryTaskManager {

    private const val TASK_NAME = "generateCrashTelemetryResource"
    private const val TASK_GROUP = "acme"
    private const val TASK_DESCRIPTION = "Generate the resource files for Acme telemetry report"
    private const val CRASH_TELEMETRY_EXTENSION_NAME = "CrashTelemetryExtension"
    private const val TELEMETRY_MARKER_PREFIX = "com.solraren.telemetry.registered."

    fun registerTask(
        project: Project,
        variantName: String,
        taskProviders: MutableMap<String, TaskProvider<CrashTelemetryResourceTask>>
    ): TaskProvider<CrashTelemetryResourceTask>? {
        // Capitalises only the first character, independent of locale; for example, "freeDebug"
        // yields "generateCrashTelemetryResourceFreeDebug".
        val name = variantName.replaceFirstChar { it.titlecase(Locale.ROOT) }
        val crashTelemetryResourceTaskName = TASK_NAME + name

        // If the user explicitly disabled it, skip
        if (project.extensions.findByType(CrashTelemetryExtension::class.java)?.enabled == false) {
            return null
        }

        // Guard: Only register once per variant, tracked with a marker in the project's extra properties
        val markerName = TELEMETRY_MARKER_PREFIX + variantName
        val extraProperties = project.extensions.extraProperties
        // A second call for the same variant returns null rather than the existing provider,
        // because the marker is set before the task is registered.
        if (extraProperties.has(markerName)) {
            return null
        }
        extraProperties.set(markerName, true)

        // getOrPut reuses a provider already in the map rather than registering again, and the
        // configure block runs only when the task is first realised.
        return taskProviders.getOrPut(variantName) {
            project.tasks.register(
                crashTelemetryResourceTaskName,
                CrashTelemetryResourceTask::class.java
            ) { task ->
                configureTelemetryResourceTask(task, project)
            }
        }
    }

    fun createExtension(project: Project) {
        project.extensions.create(CRASH_TELEMETRY_EXTENSION_NAME, CrashTelemetryExtension::class.java)
    }

    private fun configureTelemetryResourceTask(
        task: CrashTelemetryResourceTask,
        project: Project
    ) {
        task.group = TASK_GROUP
        task.description = TASK_DESCRIPTION

        // These values are read once, when the task is configured.
        task.gradleVersion = project.gradle.gradleVersion
        task.agpVersion = Version.ANDROID_GRADLE_PLUGIN_VERSION
        // Extract OkHttp version from project dependencies
        task.okHttpVersion = resolveOkHttpVersion(project)
    }

    /**
     * Scans the declared dependencies of every configuration in iteration order and takes the
     * first okhttp3 artifact that has a version. Entries without a version are skipped, and
     * "unknown" is returned when nothing matches; versions that arrive transitively are not seen.
     */
    private fun resolveOkHttpVersion(project: Project): String {
        return project.configurations
            .flatMap { it.dependencies }
            .filter { dependency ->
                dependency.group == "com.squareup.okhttp3" &&
                    dependency.name.contains("okhttp")
            }
            .mapNotNull { it.version }
            .firstOrNull() ?: "unknown"
    }
}
