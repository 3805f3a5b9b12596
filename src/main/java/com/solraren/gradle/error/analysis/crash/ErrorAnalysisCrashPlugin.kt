/*
 * Sets up an Android application build so that each variant gets a task that writes a mapping ID
 * into generated resources, plus one upload task for each mapping file source found for that
 * variant. `apply` first checks for the application extension and builds a selector that tries the
 * custom resolver, then DexGuard, then R8. For each variant, the inject task is registered before
 * the upload tasks, because every upload task reads the resource file that the inject task
 * produces. Each upload task is attached to its producing task either as a dependency or as a
 * finalizer. Only in the first case do the variant's assemble and bundle tasks also depend on the
 * upload.
 */
package com.solraren.gradle.error.analysis.crash

import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.android.build.api.variant.ApplicationVariant
import com.solraren.gradle.error.analysis.crash.extensions.ErrorAnalysisCrashExtension
import com.solraren.gradle.error.analysis.crash.mapping.CustomMappingFileResolver
import com.solraren.gradle.error.analysis.crash.mapping.DexGuardMappingFileResolver
import com.solraren.gradle.error.analysis.crash.mapping.MappingFileResolver
import com.solraren.gradle.error.analysis.crash.mapping.MappingSource
import com.solraren.gradle.error.analysis.crash.mapping.MappingSource.WireMode
import com.solraren.gradle.error.analysis.crash.mapping.MappingSourceSelector
import com.solraren.gradle.error.analysis.crash.mapping.R8MappingFileResolver
import com.solraren.gradle.error.analysis.crash.tasks.inject.InjectMappingIdTask
import com.solraren.gradle.error.analysis.crash.tasks.upload.UploadMappingFileTask
import com.solraren.gradle.error.analysis.crash.tasks.upload.getUploadCredentialsForVariant
import com.solraren.gradle.error.analysis.crash.tasks.upload.isMappingUploadEnabledForVariant
import com.solraren.gradle.error.analysis.crash.telemetry.CrashTelemetryTaskManager
import com.solraren.gradle.error.analysis.crash.telemetry.tasks.CrashTelemetryResourceTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.UnknownDomainObjectException
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.tasks.TaskProvider
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.UUID

class ErrorAnalysisCrashPlugin : Plugin<Project> {
    private val logger: Logger = LoggerFactory.getLogger(ERROR_ANALYSIS_CRASH_PLUGIN)
    /**
     * Assigned in `apply` before any `onVariants` callback runs, and read inside that callback.
     */
    private lateinit var mappingSourceSelector: MappingSourceSelector

    override fun apply(project: Project) {
        // When no `ApplicationExtension` exists, this only logs and returns, so no extension,
        // selector or task is set up.
        val androidExt = try {
            project.extensions.getByType(ApplicationExtension::class.java)
        } catch (e: UnknownDomainObjectException) {
            logger.error("ErrorAnalysisCrash Plugin should only be applied in an Android application")
            return
        }

        // Order matters: CustomMapping > DexGuard > R8
        mappingSourceSelector = MappingSourceSelector(
            listOf<MappingFileResolver>(
                CustomMappingFileResolver(androidExt),
                DexGuardMappingFileResolver(),
                R8MappingFileResolver(),
            )
        )

        // `withPlugin` runs the action at once if the Android application plugin is already
        // applied, or later when it is applied.
        project.pluginManager.withPlugin(ANDROID_APP_PLUGIN) {
            registerExtensions(androidExt)
        }

        CrashTelemetryTaskManager.createExtension(project)

        // This is checked when `apply` runs, so the Android application plugin has to be applied
        // before this plugin.
        if (project.plugins.hasPlugin(ANDROID_APP_PLUGIN)) {
            val androidComponents =
                project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java)

            // One map is shared by every variant callback and passed into each telemetry
            // registration.
            val telemetryTaskProviders = mutableMapOf<String, TaskProvider<CrashTelemetryResourceTask>>()
            androidComponents.onVariants { variant ->
                val injectTaskProvider = registerInjectMappingIdTask(project, variant.name)
                // If the variant has no `res` sources, the safe call skips the registration and
                // the inject output is not added to resources.
                variant.sources.res?.addGeneratedSourceDirectory(injectTaskProvider) { it.resourcesDir }

                // A null return means no telemetry task for this variant, so no directory is added
                // for it.
                CrashTelemetryTaskManager.registerTask(
                    project,
                    variant.name,
                    telemetryTaskProviders
                )?.let { telemetryTaskProvider ->
                    variant.sources.res?.addGeneratedSourceDirectory(telemetryTaskProvider) { it.resourcesDir }
                }

                val mappingSources = mappingSourceSelector.select(project, variant)
                // A new random ID is made for each variant every time the build is configured.
                // When no mapping source is found, the ID is an empty string.
                val injectMappingId = if (mappingSources.isNotEmpty()) UUID.randomUUID().toString() else ""

                // Use the first available mapping file for telemetry
                val primaryMapping = mappingSources.firstOrNull()

                injectTaskProvider.configure {
                    it.mappingFileId.set(injectMappingId)
                    primaryMapping?.tool?.telemetryValue?.let { tool ->
                        it.obfuscationTool.set(tool)
                    }
                }

                // Each selected source gets its own upload task, and all of them share the same
                // inject task and ID.
                for (mapping in mappingSources) {
                    registerUploadMappingTask(
                        project,
                        androidExt,
                        variant,
                        injectTaskProvider,
                        mapping
                    )
                }
            }
        } else {
            throw IllegalStateException(
                "ErrorAnalysisCrashPlugin must only be used with Android application projects. Applying the 'com.android.application' plugin is a requirement with this plugin."
            )
        }
    }

    /**
     * `all` applies the action to the build types and flavors that exist now and to any added
     * later. Each of them gets an `errorAnalysisCrash` extension.
     */
    private fun registerExtensions(androidExt: ApplicationExtension) {
        val registerExtension: (ExtensionAware) -> Unit = { extAware ->
            extAware.extensions.add(
                "errorAnalysisCrash",
                ErrorAnalysisCrashExtension::class.java
            )
        }

        androidExt.buildTypes.all { registerExtension(it) }
        androidExt.productFlavors.all { registerExtension(it) }
    }

    private fun registerInjectMappingIdTask(
        project: Project,
        variantName: String,
    ): TaskProvider<InjectMappingIdTask> {
        // Only the first character is changed, so `freeDebug` becomes
        // `injectSolrarenMappingIdFreeDebug`.
        val taskName =
            INJECT_MAPPING_ID_TASK_NAME + variantName.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        return project
            .tasks
            .register(taskName, InjectMappingIdTask::class.java) {
                it.group = TASK_GROUP_NAME
                it.description = INJECT_MAPPING_ID_TASK_DESCRIPTION
            }
    }

    private fun registerUploadMappingTask(
        project: Project,
        androidExt: ApplicationExtension,
        variant: ApplicationVariant,
        injectTaskProvider: TaskProvider<InjectMappingIdTask>,
        mappingSource: MappingSource,
    ): TaskProvider<UploadMappingFileTask> {
        // Variant `release` gives `uploadSolrarenMappingFileRelease` followed by the source's
        // `artifactQualifier`. Sources for the same variant need different qualifiers, because
        // Gradle refuses to register two tasks with the same name.
        val taskName =
            UPLOAD_MAPPING_TASK_NAME +
                    variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() } +
                    mappingSource.artifactQualifier

        // Registration is lazy, so `configureUploadTask` runs only when Gradle creates the task.
        val uploadTaskProvider = project
            .tasks
            .register(taskName, UploadMappingFileTask::class.java) { uploadMappingFileTask ->
                configureUploadTask(
                    uploadMappingFileTask, variant, project, androidExt, injectTaskProvider, mappingSource
                )
            }

        wireMappingProducerTask(project, uploadTaskProvider, mappingSource)

        // Skip lifecycle task wiring when using finalizedBy
        if (mappingSource.wireMode != WireMode.FinalizedBy) {
            wireLifecycleTasks(project, variant.name, uploadTaskProvider)
        }

        return uploadTaskProvider
    }

    private fun configureUploadTask(
        task: UploadMappingFileTask,
        variant: ApplicationVariant,
        project: Project,
        androidExt: ApplicationExtension,
        injectTaskProvider: TaskProvider<InjectMappingIdTask>,
        mappingSource: MappingSource,
    ) {
        // A variant without a build type passes an empty name to the credential and enablement
        // lookups.
        val buildTypeName = variant.buildType ?: ""
        // `productFlavors` holds (dimension, flavor) pairs, and only the flavor names are kept.
        val flavorNames = variant.productFlavors.map { it.second }

        // The helper's result is compared with `true`, so a null result counts as disabled.
        val isEnabled = androidExt.isMappingUploadEnabledForVariant(buildTypeName, flavorNames) == true
        val isEnabledForProject = isMappingUploadEnabledForProject(project)

        task.group = TASK_GROUP_NAME
        task.description = UPLOAD_MAPPING_TASK_DESCRIPTION
        task.variantName.set(variant.name)
        // Upload stays enabled only when both the variant setting and the project property allow
        // it.
        task.uploadMappingFileEnabled.set(isEnabled && isEnabledForProject)
        task.uploadCredentials.set(androidExt.getUploadCredentialsForVariant(buildTypeName, flavorNames))
        // The path is resolved lazily from the inject task's `resourcesDir`, giving
        // `<resourcesDir>/values/solraren_mapping_id.xml`.
        task.injectedResourceFile.set(
            injectTaskProvider.flatMap {
                it.resourcesDir.file(INJECTED_RESOURCE_FILE)
            }
        )

        // With finalizedBy wiring, depend on the inject task explicitly.
        if (mappingSource.wireMode == WireMode.FinalizedBy) {
            task.dependsOn(injectTaskProvider)
        }

        // Run after the variant's compose mapping merge task, if there is one.
        val composeTaskName = "merge${variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }}ComposeMapping"
        // `matching` is a live filter, so a `mergeReleaseComposeMapping` task registered later
        // still counts. If no task has that name, no dependency is added.
        task.dependsOn(project.tasks.matching { it.name == composeTaskName })

        // Which file is uploaded comes entirely from the selected source.
        task.mappingFile.set(mappingSource.mappingFile)
        logger.debug(
            "Configuring ${task.name} to upload ${task.injectedResourceFile} to ${task.mappingFile}"
        )
    }

    /**
     * Wires the producing task (e.g. R8, DexGuard) to the upload task
     * based on the [MappingSource.wireMode].
     */
    private fun wireMappingProducerTask(
        project: Project,
        uploadTaskProvider: TaskProvider<UploadMappingFileTask>,
        mappingSource: MappingSource,
    ) {
        val producingTaskName = mappingSource.producingTaskName
        // Any other wire mode adds no edge here. A null producing task name also adds no edge.
        when (mappingSource.wireMode) {
            WireMode.DependsOn -> {
                // Depend on the producing task by name.
                if (producingTaskName != null) {
                    // A dependency given by name is resolved when the task graph is built, so the
                    // producing task does not need to exist yet.
                    uploadTaskProvider.configure { it.dependsOn(producingTaskName) }
                }
            }
            WireMode.FinalizedBy -> {
                // Attach the finalizedBy edge lazily to each matching producing task.
                if (producingTaskName != null) {
                    // `configureEach` on the live match attaches the finalizer to any matching
                    // task, including ones registered later, and does not force the task to be
                    // created early.
                    project.tasks
                        .matching { it.name == producingTaskName }
                        .configureEach {
                            it.finalizedBy(uploadTaskProvider)
                        }
                }
            }
            else -> {}
        }
    }

    private fun isMappingUploadEnabledForProject(project: Project) =
        ERROR_ANALYSIS_CRASH_UPLOAD_ENABLED_KEY.let {
            // An absent property means enabled; when set, only "true" (ignoring case) keeps upload
            // enabled, and any other value such as "false" or "no" disables it.
            !project.hasProperty(it) || project.property(it)?.toString()?.toBoolean() != false
        }

    /**
     * Makes the variant's `assemble<Variant>` and `bundle<Variant>` tasks depend on
     * [uploadTaskProvider]. Skipped when a help/tasks report is requested.
     */
    private fun wireLifecycleTasks(
        project: Project,
        variantName: String,
        uploadTaskProvider: TaskProvider<UploadMappingFileTask>,
    ) {
        val startParameter = project.gradle.startParameter
        // Any requested name that ends with `tasks` or `help`, or contains `:tasks` or `:help`,
        // skips the wiring. For example, `tasks` and `:app:help` both skip it.
        if (startParameter.taskNames.any {
                it.contains(":tasks") || it.endsWith("tasks") ||
                        it.contains(":help") || it.endsWith("help")
            }
        ) return

        // Variant `freeRelease` gives `assembleFreeRelease` and `bundleFreeRelease`. Both match
        // live, so tasks added later also get the dependency.
        val assembleTaskName = "assemble${variantName.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }}"
        val bundleTaskName = "bundle${variantName.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }}"
        project.tasks
            .matching { it.name == assembleTaskName || it.name == bundleTaskName }
            .configureEach { it.dependsOn(uploadTaskProvider) }
    }

    companion object {
        /**
         * Also used as the name of the plugin's logger.
         */
        const val ERROR_ANALYSIS_CRASH_PLUGIN = "ErrorAnalysisCrashPlugin"

        /**
         * A Gradle project property, so it can be set with `-P` or in `gradle.properties`.
         */
        const val ERROR_ANALYSIS_CRASH_UPLOAD_ENABLED_KEY = "errorAnalysisCrashMappingFileUploadEnabled"
        const val TASK_GROUP_NAME = "solraren"
        const val UPLOAD_MAPPING_TASK_NAME = "uploadSolrarenMappingFile"
        const val UPLOAD_MAPPING_TASK_DESCRIPTION =
            "Uploads mapping files to Solraren for crash deobfuscation"
        const val INJECT_MAPPING_ID_TASK_NAME = "injectSolrarenMappingId"
        const val INJECT_MAPPING_ID_TASK_DESCRIPTION =
            "Injects the mapping ID into the apk resources"
        const val ANDROID_APP_PLUGIN = "com.android.application"
        /**
         * This path is relative to the inject task's resources directory, inside its `values`
         * folder.
         */
        const val INJECTED_RESOURCE_FILE = "values/solraren_mapping_id.xml"
    }
}
