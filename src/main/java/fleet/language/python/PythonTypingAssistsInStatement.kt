/*
 * Handles Enter in Python code when the edit is a plain caret, and either acts itself or passes
 * the key on by returning continuePropagation. It finds the nearest non-whitespace, non-empty leaf
 * on each side of the caret. A comment after the caret, a triple-quoted string, a single-quoted
 * string or an f-string each take their own early route. Otherwise it continues the statement with
 * a backslash only when both sides belong to the same statement, and not in a match statement,
 * brackets, an import or a decorator call.
 */
package fleet.language.python

import andel.editor.insertBeforeCaret
import andel.text.indentFragmentOfLine
import andel.text.textLineAtOffset

import fleet.ast.CommentNodeAspect
import fleet.ast.WhitespaceNodeAspect
import fleet.ast.getActualAST
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.com.jetbrains.lang.syntax.getLength
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.com.jetbrains.lang.syntax.sequenceLeft
import fleet.com.jetbrains.lang.syntax.sequenceRight
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.frontend.editor.typing.TypingAssistBuilder
import fleet.frontend.lang.typingAssist.plainTextEnterHandler
import fleet.lang.intellij.common.getElementType

internal class PythonTypingAssistsInStatement : (TypingAssistBuilder.Enter) -> Unit {
  override fun invoke(enter: TypingAssistBuilder.Enter) {
    enter.selectionFilter = enter.onlyCaret
    enter.handler {
      val editor = this
      val ast = editor.getActualAST()!!
      val offset = editor.currentCaret.offset
      val doc = editor.document
      val charLength = doc.text.charCount
      // The range includes charLength, so a caret at the very end of the document still goes on to
      // the leaf lookup.
      if(offset !in 0..charLength){
        return@handler enter.continuePropagation
      }
      val startNode = ast.root().leafByOffset(offset) ?: return@handler enter.continuePropagation

      // includeSelf makes the leaf under the caret a candidate. Whitespace is recognized either by
      // its node type aspect or by the editor's whitespace map.
      val elementBefore = startNode.sequenceLeft(includeSelf = true).firstOrNull { node ->
        node.getLength() > 0 && (node.type as? WhitespaceNodeAspect ?: editor.nodeWhitespaceMap[node.type]) == null
      } ?: return@handler enter.continuePropagation

      // The search starts right of startNode and excludes it, so with no real token after the
      // caret the key is passed on.
      val elementAfter = startNode.sequenceRight().firstOrNull { node ->
        node.getLength() > 0 && (node.type as? WhitespaceNodeAspect ?: editor.nodeWhitespaceMap[node.type]) == null
      } ?: return@handler enter.continuePropagation

      if ((elementAfter.type as? CommentNodeAspect ?: editor.nodeCommentMap[elementAfter.type]) != null) return@handler enter.continuePropagation

      // The triple-quote check runs before the single-quote and f-string checks, so those helpers
      // never see this case.
      if (isInTrippleQuote(elementAfter)) {
        editor.plainTextEnterHandler()
        return@handler enter.stopPropagation
      }

      val isInSingleQuote = editor.isInSingleQuote(element = startNode)
      if (isInSingleQuote) {
        editor.brokeStringToParenthesis(startNode)
        return@handler enter.stopPropagation
      }

      val isInFString = editor.isInFstringToken(element = startNode)
      if (isInFString) {
        editor.brokeFStringToParenthesis(startNode)
        return@handler enter.stopPropagation
      }
      val statementBefore = elementBefore.findContainingStatement()
      val statementAfter = elementAfter.findContainingStatement()
      // Two null statements compare equal and do not stop the handler here.
      if (statementBefore != statementAfter || statementBefore?.type == PyElementTypes.MATCH_STATEMENT) {
        return@handler enter.continuePropagation
      }

      if (isInsideBrackets(startNode)) {
        return@handler enter.continuePropagation
      }

      val insideImportStatement = startNode.ancestors(false).firstOrNull { it.type == PyElementTypes.IMPORT_STATEMENT } != null
      if (insideImportStatement) return@handler enter.continuePropagation

      if (elementBefore.ancestors().any { it.type == PyElementTypes.DECORATOR_CALL }) return@handler enter.continuePropagation

      val isInFStringToken = elementBefore.getElementType() in PyTokenTypes.FSTRING_TOKENS
      val statement = elementBefore.getSingleLineStatement() ?: return@handler enter.continuePropagation
      val line = doc.text.view().textLineAtOffset(editor.currentCaret.offset.toInt())
      val statementLine = doc.text.view().textLineAtOffset(statement.startOffset.toInt())
      val prevIndent = line.indentFragmentOfLine()
      // Extra indent is added only on the statement's first line. With prevIndent "    " and an
      // indent string of "    ", the inserted text becomes a backslash, a newline and eight
      // spaces. Later lines keep prevIndent alone.
      val newIndent = if (isInFStringToken || line.lineNumber != statementLine.lineNumber) {
        ""
      }
      else {
        editor.document.getIndentString()
      }
      // This runs before the insert, while the caret still marks the split point.
      editor.trimStartOfLineAfterTheCaret(line, editor.currentCaret)
      // continue the statement on the next line with an explicit backslash line continuation
      editor.insertBeforeCaret("\\\n$prevIndent$newIndent")

      enter.stopPropagation
    }
  }
}
