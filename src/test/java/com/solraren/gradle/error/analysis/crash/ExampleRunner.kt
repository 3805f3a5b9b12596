package com.solraren.gradle.error.analysis.crash

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does Gradle's part for a project folder: loads its build.gradle with the given project
 * properties and requested task names and evaluates it, as `gradle` would before running tasks.
 */
fun loadProject(
    dir: File,
    properties: Map<String, String> = emptyMap(),
    taskNames: List<String> = emptyList(),
): Project {
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    // Set before evaluation so the script and plugin see the requested tasks, as they would from a
    // command line.
    project.gradle.startParameter.setTaskNames(taskNames)
    // Extra properties are read by the script as project properties, the way -P values are.
    properties.forEach { (name, value) -> project.extensions.extraProperties.set(name, value) }
    // Evaluation runs the folder's build.gradle, as Gradle does; applying it first would run it twice.
    (project as ProjectInternal).evaluate()
    return project
}

fun runTask(project: Project, name: String) {
    val task = project.tasks.getByName(name)
    // Runs only this task's own actions; its dependencies are not run, so callers give tasks in
    // order.
    task.actions.forEach { it.execute(task) }
}

/** Usage: `<project folder> [-Pname=value ...] task ...`; runs the tasks in the order given. */
fun main(args: Array<String>) {
    // After the folder, arguments starting with -P are properties and the rest are task names.
    val (properties, taskNames) = args.drop(1).partition { it.startsWith("-P") }
    val project = loadProject(
        File(args[0]).absoluteFile,
        properties.associate { it.removePrefix("-P").substringBefore('=') to it.substringAfter('=') },
        taskNames,
    )
    for (name in taskNames) {
        println("> Task :$name")
        try {
            runTask(project, name)
        } catch (e: Exception) {
            println("FAILED: ${e.message}")
            // The first failure ends the run with status 1, and later tasks are not run.
            exitProcess(1)
        }
    }
    // Gradle's worker threads are not daemons; end the run as the gradle command does.
    exitProcess(0)
}
