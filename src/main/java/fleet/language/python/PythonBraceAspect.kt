/*
 * Decides whether typing a Python bracket should auto-insert its paired symbol, judging by the
 * first non-error node found to the right of the given node. One aspect type serves every bracket
 * kind through the symbols and node types passed to its constructor.
 */
package fleet.language.python

import fleet.ast.NodeAspectProvider
import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.skipForward
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.frontend.lang.SimpleBraceNodeAspect

import noria.model.components.editor.SuggestClosing

internal class PythonBraceAspect(
  val symbol: String,
  val pairedSymbol: String,
  override val nodeType: IElementType,
  override val pairedNodeType: IElementType,
  val isRight: Boolean,
) : SimpleBraceNodeAspect {
  override fun shouldSuggestClosing(syntaxNode: SyntaxNode, nodeAspectProvider: NodeAspectProvider): SuggestClosing {
    // ERROR_ELEMENT nodes are skipped so that broken code right after the position does not decide
    // the result; null means nothing follows.
    val node = syntaxNode.skipForward(TokenType.ERROR_ELEMENT, skipRight = true)?.type as? IElementType
    return when {
      // An f-string fragment start always gets its closing, whatever follows it.
      nodeType == PyTokenTypes.FSTRING_FRAGMENT_START -> SuggestClosing.Visible(symbol, pairedSymbol)
      // Closing is suppressed only before real code. For example, before an identifier the result
      // is None, but before ")", ":", a comment or a line end it is Visible.
      node !in PyTokenTypes.WHITESPACE_OR_LINEBREAK &&
      node != PyTokenTypes.STATEMENT_BREAK &&
      node != PyTokenTypes.END_OF_LINE_COMMENT &&
      node != PyTokenTypes.COLON &&
      node != PyTokenTypes.COMMA &&
      node != PyTokenTypes.RPAR &&
      node != PyTokenTypes.RBRACKET &&
      node != PyTokenTypes.RBRACE &&
      node != PyTokenTypes.LBRACE &&
      node != null -> SuggestClosing.None
      else -> SuggestClosing.Visible(symbol, pairedSymbol)
    }
  }
}
