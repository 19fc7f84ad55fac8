/*
 * Builds the model entry of an Android app: the fields of a library, kind "app", and the signing
 * configs that Shared.buildSigningConfigs registers from the keystores file, as application
 * variant name (or "default") to signing config name.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

import com.talralio.plugins.bbandroidinterceptor.Shared
import org.gradle.api.Project

class AppProject {
    static Map process(Project project, def projectDependencies) {
        Map entry = LibraryProject.process(project, projectDependencies, "app")
        entry.signingConfigs = Shared.buildSigningConfigs(project).collectEntries { variantName, signingConfig ->
            [(variantName): signingConfig.name]
        }
        return entry
    }
}
