/*
 * Builds the model entry of an Android library: the fields of a Java module, kind "library", and
 * the paths of the projects it depends on.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

import org.gradle.api.Project

class LibraryProject {
    static Map process(Project project, def projectDependencies, String kind = "library") {
        Map entry = JavaProject.process(project, kind)
        entry.dependencies = projectDependencies.collect { it.dependencyProject.path }.unique()
        return entry
    }
}
