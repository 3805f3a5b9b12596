/*
 * Gives two mapping sources when the Guardsquare plugin is applied: one for the APK output and one
 * for the bundle output, each read from DexGuard's mapping folder for the variant. Each source
 * names the dexguard task that writes its file and is wired as that task's finalizer. It carries
 * an Apk or Aab qualifier, which the tests show becomes a suffix of the upload task's name.
 */
package com.solraren.gradle.error.analysis.crash.mapping

import com.android.build.api.variant.ApplicationVariant
import org.gradle.api.Project

/**
 * Resolves DexGuard's APK and bundle mappings for builds that apply `com.guardsquare.plugin`,
 * each finalizing its `dexguardApk<Variant>` or `dexguardAab<Variant>` task.
 */
internal class DexGuardMappingFileResolver : MappingFileResolver {
    override fun resolve(
        project: Project,
        variant: ApplicationVariant,
    ): List<MappingSource> {
        // Without the plugin no source is returned, so the variant gets no DexGuard upload at all.
        @Suppress("DEPRECATION")
        if (!project.plugins.hasPlugin(GUARDSQUARE_PLUGIN_ID)) return emptyList()

        // Only the first letter is raised. For example, freeRelease gives dexguardApkFreeRelease,
        // while the mapping path keeps the name as it is.
        val capitalizedVariant =
            variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        // The output folder for bundles is named bundle, but its task qualifier is Aab. So the
        // pairs map folder to qualifier, not one name to both.
        return listOf("apk" to "Apk", "bundle" to "Aab").map { (folder, qualifier) ->
            MappingSource(
                mappingFile = project.layout.buildDirectory.file("outputs/dexguard/mapping/$folder/${variant.name}/mapping.txt"),
                tool = MappingSource.ObfuscationTool.DexGuard,
                producingTaskName = "dexguard$qualifier$capitalizedVariant",
                wireMode = MappingSource.WireMode.FinalizedBy,
                artifactQualifier = qualifier,
            )
        }
    }

    private companion object {
        const val GUARDSQUARE_PLUGIN_ID = "com.guardsquare.plugin"
    }
}
