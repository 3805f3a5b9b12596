package com.solraren.gradle.error.analysis.crash.mapping

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.variant.ApplicationVariant
import org.gradle.api.Project

/**
 * Resolves R8's `mapping.txt` from AGP's
 * [SingleArtifact.OBFUSCATION_MAPPING_FILE][com.android.build.api.artifact.SingleArtifact.OBFUSCATION_MAPPING_FILE]
 * artifact, with the `minify<Variant>WithR8` task as the producer.
 *
 * Builds that apply `com.guardsquare.plugin` (DexGuard) are not handled by this resolver.
 */
internal class R8MappingFileResolver : MappingFileResolver {
    @Suppress("ReturnEmptyCollectionInsteadOfNull")
    override fun resolve(
        project: Project,
        variant: ApplicationVariant,
    ): List<MappingSource> {
        if (!variant.isMinifyEnabled) return emptyList()
        // When the DexGuard plugin is applied, R8 does not produce this mapping, so returning a
        // source here would point the upload at the wrong tool.
        @Suppress("DEPRECATION")
        if (project.plugins.hasPlugin(GUARDSQUARE_PLUGIN_ID)) return emptyList()

        // Only the first character is title-cased, e.g. "freeRelease" becomes "FreeRelease",
        // giving "minifyFreeReleaseWithR8"; the rest of the name is kept as is.
        val capitalizedVariant =
            variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        val taskName = "minify${capitalizedVariant}WithR8"
        // A single source with an empty artifact qualifier, since R8 yields one mapping per
        // variant.
        return listOf(
            MappingSource(
                mappingFile = variant.artifacts.get(SingleArtifact.OBFUSCATION_MAPPING_FILE),
                tool = MappingSource.ObfuscationTool.R8,
                producingTaskName = taskName,
                wireMode = MappingSource.WireMode.DependsOn,
            ),
        )
    }

    private companion object {
        // Guardsquare's DexGuard plugin; builds applying it are skipped here.
        const val GUARDSQUARE_PLUGIN_ID = "com.guardsquare.plugin"
    }
}
