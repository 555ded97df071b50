// Stand-in for the next-edit host: one step of a next-edit session, the edit it suggests.
package com.intellij.ml.llm.nextEdits.frontend.session.step

class NextEditSessionStep(val offset: Int, val text: String)
