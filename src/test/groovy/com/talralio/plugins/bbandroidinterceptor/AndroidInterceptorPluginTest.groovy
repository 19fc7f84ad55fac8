/*
 * Runs the plugin as a user does: Debian's Gradle on example/, with the stand-in SDK, built
 * classes on the buildscript classpath and -P settings, then reads the log and the dump file.
 */
package com.talralio.plugins.bbandroidinterceptor

import groovy.json.JsonSlurper
import org.junit.Test

import java.nio.file.Files

/**
 * Drives the plugin end to end through separate Gradle processes and checks their log and the dump
 * files they leave in one shared temporary directory. gradle starts each build and returns its
 * merged output only after a zero exit status. lastDump then reads whichever file in dumpDir was
 * modified last, so every check of a dump must follow the run that wrote it, and any file a test
 * puts into dumpDir must be written before that run.
 */
class AndroidInterceptorPluginTest {
    /**
     * Created once when the class loads and shared by every test and every run, so dumps pile up
     * here and only their modification time tells them apart.
     */
    static File dumpDir = Files.createTempDirectory("dumps").toFile()

    static String gradle(String... args) {
        def command = ['gradle', '--offline', "-PTALRALIO_ANDROID_DUMP_DIR=${dumpDir}"] + args.toList()
        // The spread toString turns the GString entries into plain strings. Merging stderr into
        // stdout lets one stream hold the whole log, and the relative directory resolves against
        // the test's working directory.
        def builder = new ProcessBuilder(command*.toString()).directory(new File('example')).redirectErrorStream(true)
        // Made absolute because the child process runs inside example/, where the relative path
        // would no longer resolve.
        builder.environment().ANDROID_HOME = new File('stubs/android-sdk').absolutePath
        Process process = builder.start()
        // The output is drained before waitFor, so a build that writes a lot cannot stall on a
        // full pipe.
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
        // The Java module's entry has no dependencies key at all, so it reads back as null, while
        // the library's empty list stays an empty list.
        assert projects.collectEntries { [(it.path): [it.kind, it.dependencies]] } == [
                ':app'    : ['app', [':lib', ':javalib']],
                ':lib'    : ['library', []],
                ':javalib': ['java', null]]
    }

    @Test
    void keystoresBecomeSigningConfigsOfTheAppVariants() {
        File keystores = new File(dumpDir, 'keystores.list')
        keystores.text = '''[
            {"keystore_keyalias": "upload", "keystore_keypassword": "k", "filepath": "/tmp/upload.jks",
             "keystore_password": "s", "application_variant_names": ["mockRelease", "prodRelease", "debug"]},
            {"keystore_keyalias": "fallback", "keystore_keypassword": "k", "filepath": "/tmp/fallback.jks",
             "keystore_password": "s"}]'''
        // The second keystore lists no variant names, so it is registered under default.
        gradle('dumpAndroid', "-PTALRALIO_KEYSTORES_FILE=${keystores}")
        def app = new JsonSlurper().parseText(lastDump()).projects.find { it.kind == 'app' }
        // "debug" names a build type, which the validator blacklists.
        assert app.signingConfigs == [mockRelease: 'upload', prodRelease: 'upload', default: 'fallback']

        // A missing file is only logged: the build still exits with 0, and the app ends up with no
        // signing configs.
        String output = gradle('dumpAndroid', "-PTALRALIO_KEYSTORES_FILE=${dumpDir}/missing.json")
        assert output.contains("Failed to parse keystore json file: ${dumpDir}/missing.json")
        assert new JsonSlurper().parseText(lastDump()).projects.find { it.kind == 'app' }.signingConfigs == [:]
    }

    @Test
    void blacklistedTasksAreSkippedInEveryProject() {
        String output = gradle(':javalib:check', '-PTALRALIO_TASKS_BLACKLIST=check')
        assert output.contains('Disabling blacklisted task :javalib:check')
        assert output.contains(':javalib:check SKIPPED')
    }

    @Test
    void manifestPlaceholdersAreWrittenIntoTheSourceManifestUnlessVariantsDiffer() {
        File app = new File(dumpDir, 'helperapp')
        new File(app, 'src/main').mkdirs()
        new File(app, 'src/main/AndroidManifest.xml').text = '''<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="com.example.helper"><application android:label="${label}" android:name="${cls}">
            <meta-data android:name="flavor" android:value="${flavor}"/></application></manifest>'''
        // The second call targets a plain Java module and must fail with the message checked
        // below; it is caught so the build goes on.
        new File(app, 'build.gradle').text = '''
            import com.talralio.plugins.bbandroidinterceptor.Shared
            apply plugin: 'com.android.application'
            android {
                compileSdkVersion 23
                buildToolsVersion '29.0.3'
                defaultConfig { manifestPlaceholders = [label: 7, cls: 'a.Outer$Inner'] }
                productFlavors {
                    mock { manifestPlaceholders = [flavor: 'mock'] }
                    prod { manifestPlaceholders = [flavor: 'prod'] }
                }
            }
            Shared.manifestReplaceBuildConfigs(project)
            try { Shared.manifestReplaceBuildConfigs(project(':javalib')) } catch (IllegalStateException e) { println e.message }
        '''
        File init = new File(dumpDir, 'helperapp.gradle')
        init.text = "settingsEvaluated { it.include ':helperapp'; it.project(':helperapp').projectDir = new File('${app}') }"
        String output = gradle('-I', init.path, ':helperapp:processMockDebugManifest')
        assert output.contains("'android' or 'android-library' plugin required.")
        String manifest = new File(app, 'src/main/AndroidManifest.xml').text
        assert manifest.contains('android:label="7" android:name="a.Outer$Inner"')
        // The flavors' values differ, so the shared manifest keeps the placeholder for the merger.
        assert manifest.contains('android:value="${flavor}"')
        assert new File(app, 'build/intermediates/manifests/full/mock/debug/AndroidManifest.xml').text.contains('android:value="mock"')
    }
}
