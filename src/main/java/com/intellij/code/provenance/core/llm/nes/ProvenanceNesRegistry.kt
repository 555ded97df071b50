package com.intellij.code.provenance.core.llm.nes

import com.intellij.openapi.util.registry.Registry

/**
 * Registry-based feature flag for NES provenance.
 */
object ProvenanceNesRegistry {
  /**
   * Defaults to false, so the feature stays off unless this registry key is set.
   */
  fun isNesProvenanceEnabled(): Boolean = Registry.`is`("intellij.code.provenance.nes.enabled", false)
}
