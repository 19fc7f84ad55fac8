/*
 * Builds a case-insensitive whitelist and blacklist of application variant names and answers
 * membership queries against them. The static process method takes the whitelist from
 * Shared.TALRALIO_APPLICATION_VARIANTS_WHITELIST. When the project's android extension declares
 * product flavors, it fills the blacklist with lowercased build type names chosen from the given
 * variant names. Both sets are fixed in a new instance, and isWhiteListed and isBlackListed
 * lowercase each query before looking it up.
 */
package com.talralio.plugins.bbandroidinterceptor

class ApplicationVariantValidator {

    private def whitelist
    private def blacklist

    /**
     * Private, so instances come only from process, which passes in already lowercased sets.
     */
    private ApplicationVariantValidator(def whitelist, def blacklist) {
        this.whitelist = whitelist
        this.blacklist = blacklist
    }

    /**
     * Stored entries and queries both pass through here, so "Debug" and "debug" compare equal.
     */
    private static def getNormalizedApplicationVariantName(def applicationVariantName) {
        return applicationVariantName.toLowerCase()
    }

    def getWhiteList() {
        return this.whitelist
    }

    def getBlackList() {
        return this.blacklist
    }

    boolean isWhiteListed(def applicationVariantName) {
        // This is exact membership of the whole lowercased name; a variant that merely contains a
        // listed name does not match.
        def isWhiteListed = this.whitelist.contains(ApplicationVariantValidator.getNormalizedApplicationVariantName(applicationVariantName))
        Shared.Log.debug("Application variant validator (whitelist) - applicationVariantName: ${applicationVariantName}, isWhiteListed: ${isWhiteListed}")
        return isWhiteListed
    }

    boolean isBlackListed(def applicationVariantName) {
        def isBlackListed = this.blacklist.contains(ApplicationVariantValidator.getNormalizedApplicationVariantName(applicationVariantName))
        Shared.Log.debug("Application variant validator (blacklist) - applicationVariantName: ${applicationVariantName}, isBlackListed: ${isBlackListed}")
        return isBlackListed
    }

    /**
     * A null applicationVariantNames blacklists every build type, while an empty set blacklists
     * none.
     */
    static ApplicationVariantValidator process(def theProject, Set applicationVariantNames = null) {
        Set whitelist = []
        Set blacklist = []

        // Build the list of whitelisted application variant names
        Shared.TALRALIO_APPLICATION_VARIANTS_WHITELIST.each { def whiteListedApplicationVariantName ->
            whitelist.add(getNormalizedApplicationVariantName(whiteListedApplicationVariantName))
        }

        // Build the list of blacklisted build types if the project has product flavors
        def androidProp = theProject.properties['android']
        // With no product flavors, the blacklist stays empty.
        if (androidProp.productFlavors.size() > 0) {
            Set blackListedBuildTypeNames = []
            androidProp.buildTypes.each { def buildType ->
                def buildTypeName = getNormalizedApplicationVariantName(buildType.name)

                // Without application variant names every build type is blacklisted
                boolean blackListBuildType = applicationVariantNames == null
                // By Groovy truth an empty set skips this block, leaving blackListBuildType false.
                if(applicationVariantNames) {
                    // With build type "debug", variant "mockDebug" lowercases to "mockdebug" where
                    // indexOf is 4, so "debug" is blacklisted.
                    blackListBuildType = applicationVariantNames.find { def applicationVariantName ->
                        getNormalizedApplicationVariantName(applicationVariantName).indexOf(buildTypeName) > 0
                    } != null
                    //The following handles a build type which happens to start the name, i.e. debug for the type and debugMock for the application variant
                    blackListBuildType = blackListBuildType || applicationVariantNames.find { def applicationVariantName ->
                        getNormalizedApplicationVariantName(applicationVariantName).indexOf(buildTypeName) > -1
                    } != null
                }
                if (blackListBuildType) {
                    blackListedBuildTypeNames.add(buildTypeName)
                }
            }
            Shared.Log.debug("applicationVariantNames: ${applicationVariantNames}, blackListedBuildTypeNames: ${blackListedBuildTypeNames}")
            // Holds build type names only, so isBlackListed succeeds just for a variant name equal
            // to one of them.
            blacklist.addAll(blackListedBuildTypeNames)
        }

        Shared.Log.debug("Application variant validator is using whitelist: ${whitelist}, blackList: ${blacklist}")
        return new ApplicationVariantValidator(whitelist, blacklist)
    }
}
