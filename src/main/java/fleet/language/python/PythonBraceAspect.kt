/*
 * Decides whether the editor offers an auto-inserted closing symbol for a Python bracket token,
 * judging by the token that follows the typed node.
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
    // Steps forward past error elements (skipRight = true) to reach the next token; a null type
    // means nothing usable follows.
    val nextType = syntaxNode.skipForward(TokenType.ERROR_ELEMENT, skipRight = true)?.type as? IElementType
    return when {
      // An f-string fragment start gets a closing suggestion whatever follows it.
      nodeType == PyTokenTypes.FSTRING_FRAGMENT_START -> SuggestClosing.Visible(symbol, pairedSymbol)
      // A closing is suppressed only before other code; typing "(" before "x" gives None, while
      // before ")", ",", a comment or end of input it is Visible.
      nextType !in PyTokenTypes.WHITESPACE_OR_LINEBREAK &&
      nextType != PyTokenTypes.STATEMENT_BREAK &&
      nextType != PyTokenTypes.END_OF_LINE_COMMENT &&
      nextType != PyTokenTypes.COLON &&
      nextType != PyTokenTypes.COMMA &&
      nextType != PyTokenTypes.RPAR &&
      nextType != PyTokenTypes.RBRACKET &&
      nextType != PyTokenTypes.RBRACE &&
      nextType != PyTokenTypes.LBRACE &&
      nextType != null -> SuggestClosing.None
      else -> SuggestClosing.Visible(symbol, pairedSymbol)
    }
  }
}
