package com.intellij.code.provenance.core

import com.intellij.openapi.util.registry.Registry

/**
 * Registry-based feature flag for provenance tracking.
 */
object ProvenanceRegistry {
  /**
   * Defaults to true, so tracking stays on unless this registry key is turned off.
   */
  fun isProvenanceEnabled(): Boolean = Registry.`is`("intellij.code.provenance.enabled", true)
}
