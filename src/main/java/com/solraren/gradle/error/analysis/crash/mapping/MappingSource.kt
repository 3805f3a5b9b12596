package com.solraren.gradle.error.analysis.crash.mapping

import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

/**
 * Description of a mapping file source discovered for a particular build variant.
 *
 * One [MappingFileResolver] emits one [MappingSource] per mapping file found.
 */
data class MappingSource(
    val mappingFile: Provider<RegularFile>,
    val tool: ObfuscationTool,
    /** Producing task name for this mapping, or `null` if there's no such task. */
    val producingTaskName: String?,
    /** How to wire the upload to the producing task. See [WireMode]. */
    val wireMode: WireMode,
    /**
     * Per-artifact identifier used to tell multiple mappings of one variant apart.
     * Empty when this mapping is the single artifact of its variant.
     */
    val artifactQualifier: String = "",
) {
    /**
     * Obfuscation tool that produced this mapping, with the value reported in telemetry.
     */
    enum class ObfuscationTool(
        val telemetryValue: String,
    ) {
        /**
         * Each constant passes its own name as the telemetry value, so renaming a constant does
         * not change what telemetry receives unless the argument changes too.
         */
        R8("R8"),
        DexGuard("DexGuard"),
        Custom("Custom"),
    }

    /**
     * How the upload task must be wired to its producer:
     *  - [DependsOn]: upload depends on the producing task.
     *  - [FinalizedBy]: the producing task is finalized by the upload.
     *  - [None]: no producer, no wiring needed.
     */
    enum class WireMode { DependsOn, FinalizedBy, None }
}
