/*
 * Runs the plugin as a user does: Debian's Gradle on example/, with the stand-in SDK, built
 * classes on the buildscript classpath and -P settings, then reads the log and the dump file.
 */
package com.talralio.plugins.bbandroidinterceptor

import groovy.json.JsonSlurper
import org.junit.Test

import java.nio.file.Files

class AndroidInterceptorPluginTest {
    static File dumpDir = Files.createTempDirectory("dumps").toFile()

    static String gradle(String... args) {
        def command = ['gradle', '--offline', "-PTALRALIO_ANDROID_DUMP_DIR=${dumpDir}"] + args.toList()
        def builder = new ProcessBuilder(command*.toString()).directory(new File('example')).redirectErrorStream(true)
        builder.environment().ANDROID_HOME = new File('stubs/android-sdk').absolutePath
        Process process = builder.start()
        String output = process.text
        assert process.waitFor() == 0: output
        return output
    }

    static String lastDump() {
        return dumpDir.listFiles().max { it.lastModified() }.text
    }

    @Test
    void dumpAndroidLogsSettingsAndWritesEveryProject() {
        String output = gradle('dumpAndroid', '-PTALRALIO_PROCESS_JAVA_MODULES=true')
        assert output.contains('Project property: TALRALIO_PROCESS_JAVA_MODULES is : true')
        String json = lastDump()
        assert output.contains(json)
        def projects = new JsonSlurper().parseText(json).projects
        assert projects.collectEntries { [(it.path): [it.kind, it.dependencies]] } == [
                ':app'    : ['app', [':lib', ':javalib']],
                ':lib'    : ['library', []],
                ':javalib': ['java', null]]
    }
}
