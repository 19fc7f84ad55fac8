/*
 * Configures the tasks of every project in the build: each task named in
 * Shared.TALRALIO_TASKS_BLACKLIST is disabled, including tasks created later.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

import com.talralio.plugins.bbandroidinterceptor.Shared
import org.gradle.api.Project

class GradleConfigurator {
    static void configureTasks(Project baseProject) {
        baseProject.allprojects { project ->
            project.tasks.matching { Shared.TALRALIO_TASKS_BLACKLIST.contains(it.name) }.all { task ->
                Shared.Log.lifecycle("Disabling blacklisted task ${task.path}")
                task.enabled = false
            }
        }
    }
}
