package com.solraren.gradle.error.analysis.crash.extensions

import java.io.File

/** The `errorAnalysisCrash` block of a build type or product flavor; null means not set there. */
open class ErrorAnalysisCrashExtension {
    var customMappingFile: File? = null

    /**
     * Nullable, so a block that leaves it unset differs from one that sets false.
     */
    var mappingFileUploadEnabled: Boolean? = null

    var uploadCredentials: UploadMappingFileCredentials? = null
}
