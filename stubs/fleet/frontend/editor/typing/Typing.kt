// Host stand-in: typing assists and their dispatch (not the host's code). A typed char goes through the
// char assists, Enter through the Enter assists, in registration order, until one stops propagation;
// a char nothing handles is inserted, an Enter nothing handles is a plain line break.
package fleet.frontend.editor.typing

import andel.editor.TransientEditor
import andel.editor.insertBeforeCaret
import fleet.kernel.plugins.ContributionScope

enum class Propagation { Continue, Stop }

sealed class TypingAssistBuilder {
  var selectionFilter: (TransientEditor) -> Boolean = { true }
  val onlyCaret: (TransientEditor) -> Boolean = { it.currentCaret.selection == null }
  val continuePropagation = Propagation.Continue
  val stopPropagation = Propagation.Stop

  class Enter : TypingAssistBuilder() {
    internal var body: suspend TransientEditor.() -> Propagation = { continuePropagation }
    fun handler(handler: suspend TransientEditor.() -> Propagation) { body = handler }
  }

  class TypedChar : TypingAssistBuilder() {
    internal var body: suspend TransientEditor.(Char) -> Propagation = { continuePropagation }
    fun handler(handler: suspend TransientEditor.(typed: Char) -> Propagation) { body = handler }
  }
}

class TypingAssistsBuilder {
  /** Every assist by name, in registration order; the host's own that are not rebuilt only stand here. */
  val names = mutableListOf<String>()
  private val enters = mutableListOf<TypingAssistBuilder.Enter>()
  private val chars = mutableListOf<TypingAssistBuilder.TypedChar>()

  fun enter(name: String, body: TypingAssistBuilder.Enter.() -> Unit) {
    names += name
    enters += TypingAssistBuilder.Enter().apply(body)
  }

  fun char_(name: String, body: TypingAssistBuilder.TypedChar.() -> Unit) {
    names += name
    chars += TypingAssistBuilder.TypedChar().apply(body)
  }

  suspend fun pressEnter(editor: TransientEditor) {
    if (enters.none { it.selectionFilter(editor) && it.body(editor) == Propagation.Stop }) editor.insertBeforeCaret("\n")
  }

  suspend fun typeChar(editor: TransientEditor, typed: Char) {
    if (chars.none { it.selectionFilter(editor) && it.body(editor, typed) == Propagation.Stop }) editor.insertBeforeCaret("$typed")
  }
}

fun assists(body: TypingAssistsBuilder.() -> Unit): TypingAssistsBuilder = TypingAssistsBuilder().apply(body)

fun ContributionScope.typingAssists(assists: TypingAssistsBuilder) = contribute(TypingAssistsBuilder::class, assists)
