package com.solraren.gradle.error.analysis.crash.telemetry.extension

/** Allow configuration from the Gradle build */
open class CrashTelemetryExtension {
    /**
     * Defaults to true, so the extension counts as enabled unless the build sets it to false.
     */
    var enabled: Boolean = true
}
