/*
 * The rules that signing configs and helpers rest on, checked without Gradle: the validator's
 * blacklist and whitelist, the settings parser and the MD5 helper.
 */
package com.talralio.plugins.bbandroidinterceptor

import org.gradle.api.Project
import org.junit.After
import org.junit.Test

/**
 * Checks the variant rules directly on plain maps, without a running build. The whitelist is
 * static state in Shared that loadSettings fills, so resetSettings clears it after each test to
 * keep one test's settings out of the next.
 */
class ApplicationVariantValidatorTest {
    /**
     * Groovy resolves properties.android.productFlavors on nested maps just as it does on a
     * project, here with the two build types debug and release.
     */
    static def project(List flavors) {
        return [properties: [android: [productFlavors: flavors, buildTypes: [[name: 'debug'], [name: 'release']]]]]
    }

    @After
    void resetSettings() {
        Shared.TALRALIO_APPLICATION_VARIANTS_WHITELIST = new String[0]
    }

    @Test
    void blacklistHoldsTheBuildTypesNamedByVariantsWhenThereAreFlavors() {
        // With flavor mock, the variant mockDebug names the build type debug, so only debug is
        // blacklisted. Null variants blacklist both build types, an empty set blacklists none, and
        // no flavors leave the list empty.
        def validator = ApplicationVariantValidator.process(project(['mock']), ['mockDebug'] as Set)
        assert validator.blackList == ['debug'] as Set
        assert validator.isBlackListed('DEBUG') && !validator.isBlackListed('mockDebug')
        assert ApplicationVariantValidator.process(project(['mock']), ['releaseMock'] as Set).blackList == ['release'] as Set
        assert ApplicationVariantValidator.process(project(['mock']), null).blackList == ['debug', 'release'] as Set
        assert ApplicationVariantValidator.process(project(['mock']), [] as Set).blackList.isEmpty()
        assert ApplicationVariantValidator.process(project([]), null).blackList.isEmpty()
    }

    @Test
    void whitelistComesFromSettingsAndIgnoresCase() {
        // The map is coerced to a Project whose getProperties closure returns the settings. The
        // whitelist splits on runs of whitespace, and y is read as true.
        Shared.loadSettings([getProperties: { [TALRALIO_APPLICATION_VARIANTS_WHITELIST: 'MockDebug  prodRelease', TALRALIO_ENABLE_LINT: 'y'] }] as Project)
        assert Shared.TALRALIO_ENABLE_LINT
        def validator = ApplicationVariantValidator.process(project([]))
        assert validator.isWhiteListed('mockdebug') && validator.isWhiteListed('PRODRELEASE')
        assert !validator.isWhiteListed('mockDebugX')
    }

    @Test
    void generateMD5GivesLowercaseHex() {
        assert Shared.generateMD5('abc') == '900150983cd24fb0d6963f7d28e17f72'
    }
}
