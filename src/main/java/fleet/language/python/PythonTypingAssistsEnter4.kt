/*
 * Registers a caret-only Enter typing assist whose handler pythonTypingAssistsEnter4Handler builds
 * from the builder.
 */
package fleet.language.python

import fleet.frontend.editor.typing.TypingAssistBuilder

internal class PythonTypingAssistsEnter4 : (TypingAssistBuilder.Enter) -> Unit {
  override fun invoke(p1: TypingAssistBuilder.Enter) {
    p1.selectionFilter = p1.onlyCaret
    p1.handler(pythonTypingAssistsEnter4Handler(p1))
  }
}
