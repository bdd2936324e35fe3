// Host stand-in: the indenter a language plug-in gives its documents.
package fleet.frontend.lang.indent

import andel.editor.MutableDocument
import andel.text.Text
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.frontend.editor.editorconfig.TypingSettings
import fleet.frontend.lang.IndentingMode
import fleet.kernel.plugins.ContributionScope

class Indent(val indent: String?)

interface Indenter {
  /** The indent of the line holding [offset]. */
  fun indent(offset: Long, root: SyntaxNode, text: Text, fileAddress: String, settings: TypingSettings, mode: IndentingMode): Indent?
}

val MutableDocument.indenter: Indenter? get() = documentIndenter

fun ContributionScope.indenter(indenter: Indenter) = contribute(Indenter::class, indenter)
