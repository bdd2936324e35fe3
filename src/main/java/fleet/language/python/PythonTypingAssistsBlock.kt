/*
 * Configures Python typing behaviour on a TypingAssistsBuilder by registering character, Enter and
 * Backspace assists in sequence. Most assists come from shared helpers for bracket and quote
 * auto-closing, wrapping a selection, and Enter or Backspace handling. Custom Enter handlers cover
 * Python-specific cases, and one is defined inline here. Handlers return continuePropagation to
 * pass a keystroke on and stopPropagation to claim it.
 */
package fleet.language.python

import andel.text.textLineAtOffset
import fleet.ast.WhitespaceNodeAspect
import fleet.ast.getActualAST
import fleet.ast.isAspect
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.com.jetbrains.lang.syntax.length
import fleet.com.jetbrains.lang.syntax.sequenceLeft
import fleet.com.jetbrains.lang.syntax.sequenceRight
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.frontend.editor.typing.TypingAssistsBuilder
import fleet.frontend.lang.typingAssist.autoCloseBrace
import fleet.frontend.lang.typingAssist.autoCloseQuote
import fleet.frontend.lang.typingAssist.autoCloseTrippleQuotes
import fleet.frontend.lang.typingAssist.backspaceBrace
import fleet.frontend.lang.typingAssist.backspaceDeindent
import fleet.frontend.lang.typingAssist.backspaceQuote
import fleet.frontend.lang.typingAssist.backspaceQuoteInToken
import fleet.frontend.lang.typingAssist.backspaceSmart
import fleet.frontend.lang.typingAssist.backspaceSpace
import fleet.frontend.lang.typingAssist.embraceBrace
import fleet.frontend.lang.typingAssist.embraceQuotes
import fleet.frontend.lang.typingAssist.enterIndentAware
import fleet.frontend.lang.typingAssist.enterInBrace
import fleet.frontend.lang.typingAssist.plainTextEnterHandler

/**
 * Implementing the function type lets this object be passed wherever a builder-configuring lambda
 * is expected.
 */
internal object PythonTypingAssistsBlock : (TypingAssistsBuilder) -> Unit {
  override fun invoke(assists: TypingAssistsBuilder) {
    assists.char_("py:lpar-self", lparSelfHandler)

    assists.autoCloseBrace("{([", "])}")
    assists.embraceBrace("{([")

    // Triple-quote auto-closing is registered separately for each of Python's two quote
    // characters.
    assists.autoCloseTrippleQuotes('\'')
    assists.autoCloseTrippleQuotes('"')

    assists.autoCloseQuote()
    assists.embraceQuotes()

    // Each bracket kind gets its own enterInBrace registration with its opening and closing token
    // types.
    assists.enterInBrace(PyTokenTypes.LBRACE, PyTokenTypes.RBRACE)
    assists.enterInBrace(PyTokenTypes.LPAR, PyTokenTypes.RPAR)
    assists.enterInBrace(PyTokenTypes.LBRACKET, PyTokenTypes.RBRACKET)
    assists.enter("py:enter-handler-non-last", enterHandlerNonLast)
    assists.enter("py:deindent on special expressions", deindentOnSpecialExpressions)
    assists.enter("py:prev-line-indent-on-empty-lines ", prevLineIndentOnEmptyLines)
    assists.enter("py-in-statement", inStatementHandler)
    assists.enter("py:last-list-item") {
      selectionFilter = onlyCaret
      handler {
        // Any missing AST or leaf passes the keystroke on rather than failing.
        val ast = getActualAST() ?: return@handler continuePropagation
        val offset = currentCaret.offset
        val text = document.text
        val root = ast.root()
        val nodeAtOffset = root.leafByOffset(offset) ?: return@handler continuePropagation
        // first non-empty, non-whitespace token after the caret
        val tokenAfter = nodeAtOffset.sequenceRight().firstOrNull { element ->
          element.length > 0L && !element.isAspect<WhitespaceNodeAspect>(nodeWhitespaceMap)
        } ?: return@handler continuePropagation
        val tokenAfterType = tokenAfter.type
        // Only an Enter just before a closing bracket is handled here, as in `call(a,\n    b|)`,
        // and every other position is passed on.
        if (tokenAfterType != PyTokenTypes.RPAR &&
            tokenAfterType != PyTokenTypes.RBRACKET &&
            tokenAfterType != PyTokenTypes.RBRACE
        ) return@handler continuePropagation

        // With includeSelf the leaf at the caret can itself be the token before, so text ending
        // exactly at the caret counts.
        val tokenBefore = nodeAtOffset.sequenceLeft(includeSelf = true).firstOrNull { element ->
          element.length > 0L && !element.isAspect<WhitespaceNodeAspect>(nodeWhitespaceMap)
        } ?: return@handler continuePropagation
        // A colon right before the caret is left to the other Enter handlers.
        if (tokenBefore.type == PyTokenTypes.COLON)
          return@handler continuePropagation

        // The closing bracket's parent is taken as the bracketed construct whose first line is
        // compared with the caret's line.
        val inStatement = tokenAfter.parent() ?: return@handler continuePropagation
        val currentLine = text.view().textLineAtOffset(currentCaret.offset.toInt())
        val statementLine = text.view().textLineAtOffset(inStatement.startOffset.toInt())
        // If the construct starts on the caret's line, as in `f(a|)`, the key is passed on, so
        // only constructs already spanning several lines get a plain newline.
        if (currentLine.lineNumber == statementLine.lineNumber) {
          return@handler continuePropagation
        }
        plainTextEnterHandler()
        // Stopping here means no later Enter handler also acts on this keystroke.
        return@handler stopPropagation
      }
    }
    assists.enterIndentAware(true)
    assists.backspaceQuote()
    // Each call names the quote characters and the token types in which its quote-aware Backspace
    // applies.
    assists.backspaceQuoteInToken("\"'", PyTokenTypes.END_OF_LINE_COMMENT)
    assists.backspaceQuoteInToken("\"", PyTokenTypes.SINGLE_QUOTED_STRING, PyTokenTypes.TRIPLE_QUOTED_STRING)
    assists.backspaceQuoteInToken("'", PyTokenTypes.SINGLE_QUOTED_UNICODE, PyTokenTypes.TRIPLE_QUOTED_UNICODE)
    assists.backspaceBrace()
    assists.backspaceSmart()
    assists.backspaceSpace()
    assists.backspaceDeindent()
  }
}
