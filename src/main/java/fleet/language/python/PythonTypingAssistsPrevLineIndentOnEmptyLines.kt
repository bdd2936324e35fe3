/*
 * Wires prevLineIndentOnEmptyLinesHandler into an Enter typing assist, using the onlyCaret
 * selection filter.
 */
package fleet.language.python

import fleet.frontend.editor.typing.TypingAssistBuilder

internal class PythonTypingAssistsPrevLineIndentOnEmptyLines : (TypingAssistBuilder.Enter) -> Unit {
  override fun invoke(enter: TypingAssistBuilder.Enter) {
    enter.selectionFilter = enter.onlyCaret
    // The handler is built from this same builder, whose stop and continue propagation values it
    // returns.
    enter.handler(prevLineIndentOnEmptyLinesHandler(enter))
  }
}
