/*
 * Supplies the next-edit history framework with the project's provenance change provider, gated by
 * a registry flag that is checked on each request.
 */
package com.intellij.code.provenance.core.llm.nes

import com.intellij.ml.llm.nextEdits.backend.history.NextEditRecentFileChangesFactory
import com.intellij.ml.llm.nextEdits.backend.history.NextEditRecentFileChangesProvider
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class NESProviderExtension: NextEditRecentFileChangesFactory {
    override fun getProvider(project: Project): NextEditRecentFileChangesProvider? {
        if(!ProvenanceNesRegistry.isNesProvenanceEnabled()) {
            // With the flag off, this factory offers no provider for the project.
            return null
        }
        return project.service<NESProviderImpl>()
    }
}
