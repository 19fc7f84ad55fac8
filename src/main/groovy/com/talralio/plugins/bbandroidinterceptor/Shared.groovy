/*
 * Holds the plugin's settings as static fields, along with helpers that act on them. loadSettings
 * copies Gradle project properties into those fields. buildTalralioAssetProperties and
 * buildSigningConfigs then read the files the fields name, so they return empty results until
 * loadSettings has set those paths. buildSigningConfigs parses a JSON keystore list, registers
 * signing configs on the android extension and maps variant names to them. The remaining helpers
 * hash strings, probe objects by name, compare the running Gradle version and write manifest
 * placeholder values into source manifests.
 */
package com.talralio.plugins.bbandroidinterceptor

import com.android.build.gradle.AppPlugin
import com.android.build.gradle.LibraryPlugin
import com.android.build.gradle.api.BaseVariant
import groovy.json.JsonSlurper
import java.security.MessageDigest
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.util.GradleVersion

class Shared {
	//Non-generic
	static final String TALRALIO_ASSET_FILE_NAME = "talralio.properties"
	static final String TALRALIO_ASSETS_DIR_NAME = "talralio"
	static String GRADLE_VERSION_MAJOR_CHANGES = "3.9.9"
	
	//Settings
	static String TALRALIO_PROPERTIES_FILE = null
    static String TALRALIO_KEYSTORES_FILE = null
	static boolean TALRALIO_INTEGRATE_SDK = false
	static boolean TALRALIO_IS_TEST = false
	static boolean TALRALIO_ENABLE_MULTIDEX = false
	static boolean TALRALIO_ENABLE_JUMBOMODE = false
	static boolean TALRALIO_PROCESS_JAVA_MODULES = false
	static boolean TALRALIO_ENABLE_LINT = false
	static boolean TALRALIO_DISABLE_LINT_FATAL_ONLY = false 
	static String TALRALIO_APP_VERSION_CODE
	static String TALRALIO_ANDROID_SDK_VERSION = "0.0.52"
	static String TALRALIO_ANDROID_DUMP_DIR = "/tmp"
	/**
	 * Both arrays stay empty unless loadArray fills them from a space-separated project property.
	 */
	static String[] TALRALIO_TASKS_BLACKLIST = new String[0]
	static String[] TALRALIO_APPLICATION_VARIANTS_WHITELIST = new String[0]
	static final Logger Log = Logging.getLogger("AndroidInterceptorPlugin")
	
	static String generateMD5(final String s) {
        // Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
        // characters.
        return MessageDigest.getInstance("MD5").digest(s.bytes).encodeHex().toString()
	}
	
	// Reflection helper: reads a property, or calls a no-argument method, by name.
	static def invokeApi (def instance, def api) {
        // Groovy truth applies here, so a zero or an empty collection also returns null, not just
        // null itself.
        if (!instance) {
            return null
        }

        // Properties are checked before methods, so a property shadows a method of the same name.
        if (instance.metaClass.hasProperty(instance, api)) {
            return instance."${api}"
        }

        if (instance.metaClass.respondsTo(instance, api)) {
            return instance.metaClass.getMetaMethod(api)?.invoke(instance)
        }

        return null
    }
	
	
	/**
	 * Returns an empty Properties when no file is configured, and a partly filled or empty one
	 * when reading fails, because errors are printed rather than thrown.
	 */
	static Properties buildTalralioAssetProperties() {
		InputStream stream = null
		Properties properties = new Properties()
		try {
			if(TALRALIO_PROPERTIES_FILE != null) {
				stream = new FileInputStream(TALRALIO_PROPERTIES_FILE)
				properties.load(stream)
			}
		} catch (Exception ex) {
			ex.printStackTrace()
		} finally {
			if (stream != null) {
				try {
					stream.close()
				} catch (IOException e) {
					e.printStackTrace()
				}
			}
		}
		return properties
	}
	
	static def buildSigningConfigs(final Project theProject) {
		Map<String, Object> signingConfigs = [:]
		try{
			if(Shared.TALRALIO_KEYSTORES_FILE != null) {
				def android = theProject.properties["android"]
				def slurper = new JsonSlurper()
				def file = new File(Shared.TALRALIO_KEYSTORES_FILE)
				
				if(file.exists()) {
					def result = slurper.parseText(file.text)
					
					Set<String> appVariantNames = []
					// The first pass gathers every variant name from every entry so the validator
					// sees the whole set before any config is assigned.
					result.each { jsonKeystore ->
						//If this list doesn't exist, then adding it would contribute no value whatsoever.
						if(jsonKeystore.application_variant_names) {
							appVariantNames.addAll(jsonKeystore.application_variant_names)
						}
					}
					
					// Validate the collected application variant names
					def appVarValidator = ApplicationVariantValidator.process(theProject, appVariantNames)
					
					result.each { jsonKeystore ->
						Log.debug("Generating signing config from jsonKeystore: ${jsonKeystore}")
						// Each signing config is named after its key alias, so two entries sharing
						// an alias configure the same config.
						android.signingConfigs {
							"${jsonKeystore.keystore_keyalias}" {
								keyAlias jsonKeystore.keystore_keyalias
								keyPassword jsonKeystore.keystore_keypassword
								storeFile = new File(jsonKeystore.filepath)
								storePassword = jsonKeystore.keystore_password
							}
						}
						
						if(jsonKeystore.application_variant_names != null) {
							jsonKeystore.application_variant_names.each { appVariantName ->
								if(appVarValidator.isBlackListed(appVariantName)) {
									// Skip blacklisted variants
									return
								}
								Log.debug("Assigning keystore: ${jsonKeystore.keystore_keyalias} for appVariantName: ${appVariantName}")
								// A variant listed under several keystores ends up with the config
								// of the last such entry.
								signingConfigs[appVariantName] = android.signingConfigs."${jsonKeystore.keystore_keyalias}"
							}
						} else {
							// Entries without variant names go under the key "default", and the
							// last one wins.
							signingConfigs["default"] = android.signingConfigs."${jsonKeystore.keystore_keyalias}"
						}
					}
				} else {
					// Reached when the keystore file does not exist; the result stays empty.
					Log.lifecycle("Failed to parse keystore json file: ${Shared.TALRALIO_KEYSTORES_FILE}")
				}
			}
		} catch (Exception e) {
			// Any failure is printed, and the map built up to that point is still returned.
			e.printStackTrace()
		}
		
		Log.debug("Final set of signing configs are: ${signingConfigs}")
		return signingConfigs
	}
	
	static def loadSettings(final Project theProject) {
		
		// Reads a project property into the static field of the same name
		def loadProp = {propName, closure = null, defaultVal = null-> 
			String propValue = theProject.properties[propName]
			if(!propValue && defaultVal) {
				// The default applies only if it is truthy. The false defaults given for the lint
				// flags therefore fall through to loadBoolean, which also yields false when the
				// property is missing.
				Shared."${propName}" = defaultVal
			} else {
				if(closure == null) {
					// When the property is missing, the field keeps its initializer; for example,
					// the dump directory stays "/tmp".
					propValue ? (Shared."${propName}" = propValue) : ""
				} else {
					closure.call(propName, propValue)
				}
			}
			
			Log.lifecycle("Project property: ${propName} is : " + Shared."${propName}")
		}
		
		// Sets true for strings Groovy's toBoolean accepts, such as "true", "y" or "1"; a missing
		// value overwrites the field with false.
		def loadBoolean = {propName, propValue -> Shared."${propName}" = propValue != null && propValue.toBoolean()}
		
		// Splits on runs of spaces, so "a  b" gives ["a", "b"], but a leading space gives an empty
		// first element.
		def loadArray = {propName, propValue -> 
			Shared."${propName}" = new String[0]
			propValue ? Shared."${propName}" = propValue.split(" +") : "" 
		}
		
		loadProp("TALRALIO_INTEGRATE_SDK", loadBoolean)
		loadProp("TALRALIO_ENABLE_MULTIDEX", loadBoolean)
		loadProp("TALRALIO_ENABLE_JUMBOMODE", loadBoolean)
		loadProp("TALRALIO_PROCESS_JAVA_MODULES", loadBoolean)
		loadProp("TALRALIO_ENABLE_LINT", loadBoolean, false)
		loadProp("TALRALIO_DISABLE_LINT_FATAL_ONLY", loadBoolean, false)
		loadProp("TALRALIO_IS_TEST", loadBoolean)
		
		loadProp("TALRALIO_APP_VERSION_CODE")
		loadProp("TALRALIO_ANDROID_DUMP_DIR")
		loadProp("TALRALIO_ANDROID_SDK_VERSION")
		loadProp("TALRALIO_PROPERTIES_FILE")
        // Both file paths must be loaded before buildTalralioAssetProperties or
        // buildSigningConfigs runs.
        loadProp("TALRALIO_KEYSTORES_FILE")
		loadProp("TALRALIO_APPLICATION_VARIANTS_WHITELIST", loadArray)
		loadProp("TALRALIO_TASKS_BLACKLIST", loadArray)
	}
	
	static def dumpObject(final def obj) {
		println "###################"
		
		if(!obj) {
			println "Object is null\r\n"
			return
		}
		
		if(!obj.metaClass && obj.getClass()) {
			printAllMethods(obj.getClass())
			return
		}
		
		obj.properties.each{ println "$it.key -> $it.value" }
		String classFuncs = "class ${obj.getClass().name} functions:\r\n"
		// unique() lists overloaded methods once by name.
		obj.metaClass.methods.name.unique().each{ classFuncs += it + "(); " }
		println "${classFuncs}\r\n"
		
		println "###################"
	}

	static def printAllMethods(final Class clazz) {
		String classFuncs = "class ${clazz.name} functions:\r\n"
		clazz.methods.name.unique().each{ classFuncs += it + "(); " }
		println "${classFuncs}\r\n"
	}
    
    static def isGradleAboveVersion(final def version) {
		GradleVersion gradleVersion = GradleVersion.current()
		GradleVersion gradleTestVersion = GradleVersion.version(version)
		// The comparison is strict, so a current version of 3.9.9 tested against "3.9.9" gives
		// false.
		boolean isGradleAboveVersion = gradleVersion.compareTo(gradleTestVersion) > 0
		Log.debug("Gradle comparison (${gradleVersion}, ${gradleTestVersion}) produced ${isGradleAboveVersion}")
		return isGradleAboveVersion
    }

	static void manifestReplaceBuildConfigs(Project project) {
		// Writes manifest placeholder values into the source manifests of each variant
		def hasApp = project.plugins.withType(AppPlugin)
		def hasLib = project.plugins.withType(LibraryPlugin)
		// withType returns a collection, which Groovy treats as false when it is empty.
		if (!hasApp && !hasLib) {
			throw new IllegalStateException("'android' or 'android-library' plugin required.")
		}

		final log = project.logger

		def variants
		if(hasApp) {
			// If both plugins are applied, only application variants are processed.
			variants = project.android.applicationVariants
		} else {
			variants = project.android.libraryVariants
		}

		// Each manifest's text as first read, with the placeholder values that every variant
		// sharing it has agreed on so far.
		def manifests = [:]
		// all runs the closure for existing variants and for variants added later.
		variants.all { BaseVariant variant ->
			def placeholders = variant.mergedFlavor.manifestPlaceholders
			if (placeholders == null || placeholders.isEmpty()) {
				return
			}
			variant.sourceSets.each { sourceSet ->
				File manifestFile = sourceSet.manifest.srcFile
				if(manifestFile.exists()) {
					def manifest = manifests.get(manifestFile, [text: manifestFile.getText(), placeholders: placeholders])
					manifest.placeholders = manifest.placeholders.findAll { key, value -> placeholders[key] == value }
					String content = manifest.text
					manifest.placeholders.each { key, value ->
						log.debug("replacing ${key} by ${value} in variant ${variant.name}")
						// Quoting makes a key like appId match the literal text ${appId} rather
						// than acting as a regex.
						def pattern = Pattern.compile(Pattern.quote("\${${key}}"), Pattern.DOTALL)
						// The value is written literally, so a $ or a backslash in it stays as is.
						content = pattern.matcher(content).replaceAll(Matcher.quoteReplacement(value.toString()))
					}
					// This overwrites the source manifest itself, from its first text each time: a
					// value that differs between the variants sharing it stays a placeholder, which
					// the Android plugin's manifest merger fills for each variant.
					manifestFile.write(content)
				}
			}
		}
	}
}
