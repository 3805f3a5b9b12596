/*
 * Stand-in for the DexGuard Gradle plugin, which is proprietary and not served: registered under
 * its id `com.guardsquare.plugin` and does nothing, so a build can apply it. Test classpath only.
 */
package stubs

import org.gradle.api.Plugin
import org.gradle.api.Project

class DexGuardStubPlugin : Plugin<Project> {
    override fun apply(project: Project) {}
}
