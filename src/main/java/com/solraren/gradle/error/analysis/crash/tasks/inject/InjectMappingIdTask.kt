package com.solraren.gradle.error.analysis.crash.tasks.inject

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Injects the mapping file id into a variant-specific
 * `solraren_mapping_id.xml` resource.
 */
public open class InjectMappingIdTask : DefaultTask() {
    /**
     * Being an input, a changed id makes the task rerun rather than be skipped as up to date.
     */
    @get:Input
    public val mappingFileId: Property<String> = project.objects.property(String::class.java)

    // Optional: when absent, the obfuscation tool resource is not written.
    // See [InjectMappingIdWriter.OBFUSCATION_TOOL_RESOURCE_NAME].
    @get:Input
    @get:Optional
    public val obfuscationTool: Property<String> = project.objects.property(String::class.java)

    /**
     * The whole directory is the task output, so the generated values resource follows it wherever
     * it is registered.
     */
    @get:OutputDirectory
    public val resourcesDir: DirectoryProperty = project.objects.directoryProperty()

    private val logger: Logger = LoggerFactory.getLogger("ErrorAnalysisCrashPlugin")

    @TaskAction
    public fun injectMappingId() {
        val id = mappingFileId.get()
        // The path fixes a values resource folder, so every variant's directory holds the same
        // file name.
        val outputFile = resourcesDir.file("values/solraren_mapping_id.xml").get().asFile

        logger.debug("Executing $name: Injecting [$id] into file [${outputFile.path}]")

        // Ensure the directory exists before calling injectMappingId
        outputFile.parentFile?.mkdirs()

        InjectMappingIdWriter.injectMappingId(id, outputFile, obfuscationTool.orNull)
    }
}
