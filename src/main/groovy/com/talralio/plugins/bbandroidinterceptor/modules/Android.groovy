/*
 * The shared Android model. The plugin appends the entry of each evaluated project to projects,
 * and toString turns the whole model into the JSON that the dumpAndroid task logs and writes.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

import groovy.json.JsonOutput

class Android {
    def projects = []

    @Override
    String toString() {
        return JsonOutput.toJson([projects: projects])
    }
}
