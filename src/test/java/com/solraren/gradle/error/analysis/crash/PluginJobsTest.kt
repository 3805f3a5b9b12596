/*
 * Tests how the plugin configures real Android projects evaluated in a temp folder. They cover the
 * blocks and tasks it registers, the contents of the injected id and telemetry resources, how
 * mapping sources are chosen and wired to upload tasks, and how build-type and flavor values are
 * merged. appProject writes a build.gradle that applies AGP and the plugin, then evaluates it
 * through loadProject. runTask calls a task's actions directly, so tasks run only in the order a
 * test calls them, and their dependencies are not run.
 */
package com.solraren.gradle.error.analysis.crash

import com.android.Version
import com.android.build.api.dsl.ApplicationExtension
import com.solraren.gradle.error.analysis.crash.extensions.ErrorAnalysisCrashExtension
import com.solraren.gradle.error.analysis.crash.extensions.UploadMappingFileCredentials
import com.solraren.gradle.error.analysis.crash.tasks.inject.InjectMappingIdTask
import com.solraren.gradle.error.analysis.crash.tasks.upload.UploadMappingFileTask
import com.solraren.gradle.error.analysis.crash.telemetry.extension.CrashTelemetryExtension
import com.solraren.gradle.error.analysis.crash.telemetry.tasks.CrashTelemetryResourceTask
import java.io.File
import java.util.UUID
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.tasks.TaskProvider
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** An Android app in [dir] applying the plugin by id, with [script] appended to its build.gradle. */
fun appProject(
    dir: File,
    script: String,
    properties: Map<String, String> = emptyMap(),
    taskNames: List<String> = emptyList(),
): Project {
    // The folder is created because callers pass subfolders such as on and off. The script is
    // appended after the android line so it can refine that block.
    dir.mkdirs()
    File(dir, "build.gradle").writeText(
        "apply plugin: 'com.android.application'\n" +
            "apply plugin: 'com.solraren.error-analysis-crash'\n" +
            "android { namespace 'com.example.app'; compileSdk 34 }\n" + script,
    )
    return loadProject(dir, properties, taskNames)
}

/**
 * Builds the path of the variant's inject output from the task's resourcesDir. The file exists
 * only after that task has run.
 */
fun injectedFile(project: Project, variant: String): File =
    (project.tasks.getByName("injectSolrarenMappingId$variant") as InjectMappingIdTask)
        .resourcesDir.file("values/solraren_mapping_id.xml").get().asFile

class PluginJobsTest {
    /**
     * Two flavors in one dimension, crossed with debug and release, give the four variants
     * FreeDebug through PaidRelease.
     */
    private val flavors = """
        android { flavorDimensions 'tier'; productFlavors { free { dimension 'tier' }; paid { dimension 'tier' } } }
    """

    /**
     * Resolves the task's dependencies through Gradle, so the list also includes dependencies
     * inferred from input properties, not only the raw dependsOn entries.
     */
    private fun Task.dependencyNames() = taskDependencies.getDependencies(this).map { it.name }

    @Test
    fun `applying the plugin adds the blocks, the extension and each variant's tasks`(@TempDir dir: File) {
        val project = appProject(dir, flavors)
        val android = project.extensions.getByType(ApplicationExtension::class.java)
        (android.buildTypes + android.productFlavors).forEach {
            // The block is attached to every build type and flavor, including the debug and
            // release build types that exist without being declared.
            assertTrue(it.extensions.findByName("errorAnalysisCrash") is ErrorAnalysisCrashExtension)
        }
        // The telemetry extension lives on the project itself, not on a build type or flavor.
        assertNotNull(project.extensions.findByType(CrashTelemetryExtension::class.java))
        for (variant in listOf("FreeDebug", "FreeRelease", "PaidDebug", "PaidRelease")) {
            // AGP sets the output folder of a task added to the variant's res sources.
            assertTrue((project.tasks.getByName("injectSolrarenMappingId$variant") as InjectMappingIdTask).resourcesDir.isPresent)
            val telemetry = project.tasks.getByName("generateCrashTelemetryResource$variant") as CrashTelemetryResourceTask
            // The telemetry task's output folder is set in the same way as the inject task's.
            assertTrue(telemetry.resourcesDir.isPresent)
        }
    }

    @Test
    fun `without the Android application plugin nothing is registered`(@TempDir dir: File) {
        // Only the crash plugin is applied, so there is no Android application extension for it to
        // hook into.
        File(dir, "build.gradle").writeText("apply plugin: 'com.solraren.error-analysis-crash'\n")
        val project = loadProject(dir)
        // The lookup uses the name that build scripts use as the block name, as in the off project
        // below.
        assertNull(project.extensions.findByName("CrashTelemetryExtension"))
        // Checks that none of the Solraren-named tasks, such as inject and upload, were
        // registered.
        assertTrue(project.tasks.names.none { it.contains("Solraren") })
    }

    @Test
    fun `inject writes a fresh id and the tool for a variant with a mapping source, else an empty id`(@TempDir dir: File) {
        // Only release is minified, so release has R8 as a mapping source and debug has none.
        val project = appProject(dir, "android.buildTypes.release.minifyEnabled true\n")
        runTask(project, "injectSolrarenMappingIdRelease")
        runTask(project, "injectSolrarenMappingIdDebug")
        val release = injectedFile(project, "Release")
        // fromString throws on any text that is not a UUID, so this line by itself checks the id's
        // format.
        UUID.fromString(UploadMappingFileTask.getMappingId(release))
        assertTrue(release.readText().contains("<string name=\"solraren_obfuscation_tool\"") && release.readText().contains(">R8<"))
        val debug = injectedFile(project, "Debug")
        assertEquals("", UploadMappingFileTask.getMappingId(debug))
        assertFalse(debug.readText().contains("solraren_obfuscation_tool"))
    }

    @Test
    fun `telemetry holds the Gradle, AGP and declared OkHttp versions, and is off when disabled`(@TempDir dir: File) {
        // OkHttp is declared only in the on project, and its version must appear in the generated
        // XML next to the Gradle and AGP versions.
        val project = appProject(File(dir, "on"), "dependencies { implementation 'com.squareup.okhttp3:okhttp:4.12.0' }\n")
        runTask(project, "generateCrashTelemetryResourceRelease")
        val task = project.tasks.getByName("generateCrashTelemetryResourceRelease") as CrashTelemetryResourceTask
        val xml = task.resourcesDir.file("values/solraren_telemetry_resources.xml").get().asFile.readText()
        for (version in listOf(project.gradle.gradleVersion, Version.ANDROID_GRADLE_PLUGIN_VERSION, "4.12.0")) {
            // Each version must match the whole text of a string element, because it sits between
            // a closing angle bracket and the end tag.
            assertTrue(xml.contains(">$version</string>"), version)
        }
        val off = appProject(File(dir, "off"), "CrashTelemetryExtension { enabled = false }\n")
        // With telemetry disabled the task is not registered at all, rather than registered and
        // skipped.
        assertNull(off.tasks.findByName("generateCrashTelemetryResourceRelease"))

        // Applied to both modules first, as a root's subprojects block does; each keeps its own setting.
        val root = File(dir, "root").apply { mkdirs() }
        File(root, "build.gradle").writeText(
            "subprojects { apply plugin: 'com.android.application'; apply plugin: 'com.solraren.error-analysis-crash'\n" +
                "android { namespace 'com.example.app'; compileSdk 34 } }\n" +
                "project(':a') { CrashTelemetryExtension { enabled = false } }\n",
        )
        // The root and both children are built by hand because loadProject builds a single
        // project. The children are named a and b under the root.
        val rootProject = ProjectBuilder.builder().withProjectDir(root).build()
        val (a, b) = listOf("a", "b").map { ProjectBuilder.builder().withParent(rootProject).withName(it).build() }
        (rootProject as ProjectInternal).evaluate()
        listOf(a, b).forEach { (it as ProjectInternal).evaluate() }
        assertNull(a.tasks.findByName("generateCrashTelemetryResourceRelease"))
        // b gets the same applied plugins but not a's setting, so b keeps its telemetry task.
        assertNotNull(b.tasks.findByName("generateCrashTelemetryResourceRelease"))
    }

    @Test
    fun `a custom mapping file wins over R8, and a variant without a source gets no upload`(@TempDir dir: File) {
        // Release both minifies with R8 and sets a custom file, so two sources compete for one
        // variant.
        val project = appProject(
            dir,
            "android.buildTypes.release { minifyEnabled true; errorAnalysisCrash { customMappingFile = file('custom.txt') } }\n",
        )
        val upload = project.tasks.getByName("uploadSolrarenMappingFileRelease") as UploadMappingFileTask
        // file() in the script resolves against the project folder, which gives dir/custom.txt.
        assertEquals(File(dir, "custom.txt"), upload.mappingFile.get().asFile)
        // The custom source has no producing task, so the R8 task is not added to the upload's
        // dependsOn.
        assertFalse(upload.dependsOn.contains("minifyReleaseWithR8"))
        assertEquals("Custom", (project.tasks.getByName("injectSolrarenMappingIdRelease") as InjectMappingIdTask).obfuscationTool.get())
        // Debug neither minifies nor sets a file, so no upload task exists for it.
        assertNull(project.tasks.findByName("uploadSolrarenMappingFileDebug"))
    }

    @Test
    fun `build type and flavor values must agree, and equal credentials do`(@TempDir dir: File) {
        // The conflict is raised while the script is evaluated, so the appProject call itself
        // throws.
        val conflict = assertThrows<Exception> {
            appProject(
                File(dir, "conflict"),
                flavors + "android.buildTypes.release.errorAnalysisCrash.customMappingFile = file('a.txt')\n" +
                    "android.productFlavors.free.errorAnalysisCrash.customMappingFile = file('b.txt')\n",
            )
        }
        // The expected message may be wrapped by Gradle, so the whole cause chain is searched.
        assertTrue(generateSequence<Throwable>(conflict) { it.cause }.any { it.message.orEmpty().contains("Conflicting customMappingFile") })

        // A Groovy constructor call that passes the arguments in the data class's order: clientId,
        // clientSecret, projectId, uploadUrl.
        val credentials = "new com.solraren.gradle.error.analysis.crash.extensions.UploadMappingFileCredentials('id', 'secret', 1, null)"
        // The build type and the flavor get separate but equal instances. Because they are
        // compared by value, FreeRelease configures without a conflict.
        val project = appProject(
            File(dir, "same"),
            flavors + "android.buildTypes.release { minifyEnabled true; errorAnalysisCrash.uploadCredentials = $credentials }\n" +
                "android.productFlavors.free.errorAnalysisCrash.uploadCredentials = $credentials\n",
        )
        val upload = project.tasks.getByName("uploadSolrarenMappingFileFreeRelease") as UploadMappingFileTask
        // The merged value reaches the FreeRelease upload task unchanged.
        assertEquals(UploadMappingFileCredentials("id", "secret", 1, null), upload.uploadCredentials.get())
    }

    @Test
    fun `upload follows R8 and compose mapping and precedes assemble and bundle, except for reports`(@TempDir dir: File) {
        // Registering an empty task under the name mergeReleaseComposeMapping is enough for the
        // upload to depend on it.
        val script = "android.buildTypes.release.minifyEnabled true\ntasks.register('mergeReleaseComposeMapping')\n"
        val project = appProject(File(dir, "build"), script)
        val upload = project.tasks.getByName("uploadSolrarenMappingFileRelease")
        // R8 is found by name among the raw dependsOn entries, while the compose task is checked
        // through resolved dependencies.
        assertTrue(upload.dependsOn.contains("minifyReleaseWithR8"))
        assertTrue(upload.dependencyNames().contains("mergeReleaseComposeMapping"))
        for (lifecycle in listOf("assembleRelease", "bundleRelease")) {
            // The lifecycle tasks hold the upload as a TaskProvider in dependsOn, so entries are
            // matched by the provider's name.
            assertTrue(project.tasks.getByName(lifecycle).dependsOn.any { (it as? TaskProvider<*>)?.name == upload.name })
        }
        // When the only requested task is tasks, the upload is not attached to assembleRelease.
        val report = appProject(File(dir, "report"), script, taskNames = listOf("tasks"))
        assertTrue(report.tasks.getByName("assembleRelease").dependsOn.none { (it as? TaskProvider<*>)?.name == upload.name })
    }

    @Test
    fun `DexGuard gives an Apk and an Aab upload, each finalizing its producing task`(@TempDir dir: File) {
        // Applying the plugin id and registering empty dexguardApkRelease and dexguardAabRelease
        // tasks gives the resolver its plugin and gives the wiring its producer tasks.
        val project = appProject(
            dir,
            "apply plugin: 'com.guardsquare.plugin'\nandroid.buildTypes.release.minifyEnabled true\n" +
                "tasks.register('dexguardApkRelease')\ntasks.register('dexguardAabRelease')\n",
        )
        // The Apk qualifier pairs with the apk folder and Aab with bundle, as in the resolver.
        for ((qualifier, folder) in listOf("Apk" to "apk", "Aab" to "bundle")) {
            val upload = project.tasks.getByName("uploadSolrarenMappingFileRelease$qualifier") as UploadMappingFileTask
            val producer = project.tasks.getByName("dexguard${qualifier}Release")
            // Each producer is finalized by its own upload and by nothing else.
            assertEquals(setOf(upload), producer.finalizedBy.getDependencies(producer))
            // Each upload still depends on inject, so the id has been written before it is sent.
            assertTrue(upload.dependencyNames().contains("injectSolrarenMappingIdRelease"))
            assertEquals(File(dir, "build/outputs/dexguard/mapping/$folder/release/mapping.txt"), upload.mappingFile.get().asFile)
        }
        assertEquals("DexGuard", (project.tasks.getByName("injectSolrarenMappingIdRelease") as InjectMappingIdTask).obfuscationTool.get())
        // With DexGuard sources the unqualified upload task is absent, even though release also
        // minifies.
        assertNull(project.tasks.findByName("uploadSolrarenMappingFileRelease"))
    }
}
