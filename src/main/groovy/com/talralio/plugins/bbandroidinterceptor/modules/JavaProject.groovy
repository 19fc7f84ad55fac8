/*
 * Builds the model entry of a plain Java module: its kind, name and path. The Android entries
 * start from the same fields, with their own kind.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

import com.talralio.plugins.bbandroidinterceptor.Shared
import org.gradle.api.Project

class JavaProject {
    static Map process(Project project, String kind = "java") {
        Shared.Log.debug("Processing ${kind} project ${project.path}")
        return [kind: kind, name: project.name, path: project.path]
    }
}
