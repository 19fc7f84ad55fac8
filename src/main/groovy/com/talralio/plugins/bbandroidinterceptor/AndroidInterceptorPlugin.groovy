/*
 * Analyses a Gradle build for Android and Java modules. Applied to the root project, it sorts
 * every project, once evaluated, into an Android app, an Android library or, if enabled, a plain
 * Java module, and adds the result to one shared Android model. A dumpAndroid task turns that
 * model into JSON, logs it and writes it to a new file in the configured dump directory.
 */
package com.talralio.plugins.bbandroidinterceptor

import com.android.build.gradle.AppPlugin
import com.android.build.gradle.LibraryPlugin
import com.talralio.plugins.bbandroidinterceptor.modules.Android
import com.talralio.plugins.bbandroidinterceptor.modules.AppProject
import com.talralio.plugins.bbandroidinterceptor.modules.GradleConfigurator
import com.talralio.plugins.bbandroidinterceptor.modules.JavaProject
import com.talralio.plugins.bbandroidinterceptor.modules.LibraryProject
import groovy.json.JsonOutput
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.plugins.JavaPlugin

class AndroidInterceptorPlugin implements Plugin<Project> {
    @Override
    void apply(Project baseProject) {
        Shared.Log.debug "Beginning gradle project analysis at ${baseProject.projectDir}"

        // Settings are loaded first because later steps read Shared flags and the dump directory.
        Shared.loadSettings(baseProject)

        Android android = new Android()

        GradleConfigurator.configureTasks(baseProject)

        baseProject.allprojects {
            /* Inspect each project once it has been evaluated */
            afterEvaluate { project ->
                def projectDependencies = project.configurations.collectMany { it.dependencies }.findAll { it instanceof ProjectDependency }

                Shared.Log.debug(project.name)

                // The app plugin is checked before the library plugin, and any project that
                // matches no branch is skipped.
                if (project.plugins.hasPlugin(AppPlugin)) {
                    android.projects << AppProject.process(project, projectDependencies)
                } else if (project.plugins.hasPlugin(LibraryPlugin)) {
                    android.projects << LibraryProject.process(project, projectDependencies)
                } else if (Shared.TALRALIO_PROCESS_JAVA_MODULES && project.plugins.hasPlugin(JavaPlugin)) {
                    android.projects << JavaProject.process(project)
                }
            }
        }

        baseProject.task('dumpAndroid').doLast {
            String json = android.toString()

            Shared.Log.debug(JsonOutput.prettyPrint(json))

            Shared.Log.lifecycle(json)
            File dumpDir = new File(Shared.TALRALIO_ANDROID_DUMP_DIR)
            dumpDir.mkdirs()
            // A temp-file name is unique, so each run adds a new file instead of overwriting an
            // earlier dump.
            File dumpFile = File.createTempFile("dumpAndroid", ".json", dumpDir)
            Shared.Log.debug("Dumping android analysis to file: ${dumpFile.absolutePath}")
            dumpFile.text = json
        }
    }
}
