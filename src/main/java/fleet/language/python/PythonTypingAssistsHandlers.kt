package fleet.language.python

import andel.editor.MutableDocument
import andel.editor.TransientEditor
import andel.editor.insert
import andel.editor.insertBeforeCaret
import andel.text.indentFragmentOfLine
import andel.text.textLineAtOffset
import fleet.ast.WhitespaceNodeAspect
import fleet.ast.getActualAST
import fleet.ast.isAspect
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.com.jetbrains.lang.syntax.length
import fleet.com.jetbrains.lang.syntax.sequenceLeft
import fleet.com.jetbrains.python.PyElementTypes
import fleet.frontend.editor.editorconfig.typingSettings
import fleet.frontend.editor.typing.Propagation
import fleet.frontend.editor.typing.TypingAssistBuilder
import fleet.frontend.lang.aspects.nodeAspectProvider

/** `(` typed after the name of a method gives `(self)`, the caret after `self`. */
internal val lparSelfHandler: TypingAssistBuilder.TypedChar.() -> Unit = {
  selectionFilter = onlyCaret
  handler { typed ->
    if (typed != '(') return@handler continuePropagation
    val name = getActualAST()?.root()?.leafByOffset(currentCaret.offset)?.sequenceLeft(includeSelf = true)?.firstOrNull { it.length > 0 }
    if (name?.needInsertSelf((document as MutableDocument).nodeAspectProvider) != true) return@handler continuePropagation
    insertBeforeCaret("(self")
    insert(currentCaret.offset, ")")
    stopPropagation
  }
}

/** Enter with more of the line after the caret: the whitespace that follows the caret is dropped first. */
internal val enterHandlerNonLast: TypingAssistBuilder.Enter.() -> Unit = {
  selectionFilter = onlyCaret
  handler {
    val line = document.text.view().textLineAtOffset(currentCaret.offset.toInt())
    if (currentCaret.offset < line.toChar &&
        getActualAST()?.root()?.leafByOffset(currentCaret.offset + 1)?.isAspect<WhitespaceNodeAspect>(nodeWhitespaceMap) == true) {
      trimStartOfLineAfterTheCaret(line, currentCaret)
    }
    continuePropagation
  }
}

private val blockEndingStatements = setOf(PyElementTypes.RETURN_STATEMENT, PyElementTypes.PASS_STATEMENT, PyElementTypes.RAISE_STATEMENT,
                                          PyElementTypes.BREAK_STATEMENT, PyElementTypes.CONTINUE_STATEMENT)

/** Enter after return, pass, raise, break or continue: the new line takes the indent of the enclosing block's header. */
internal val deindentOnSpecialExpressions: TypingAssistBuilder.Enter.() -> Unit = {
  selectionFilter = onlyCaret
  handler {
    val statementBreak = findEndStatementOnTheLinesOffset(getActualAST()?.root(), currentCaret.offset)
    val statement = statementBreak?.parent()
    val line = document.text.view().textLineAtOffset(currentCaret.offset.toInt())
    // Only a statement that ends on the caret's line, before the caret.
    if (statement?.type !in blockEndingStatements || statementBreak!!.startOffset !in line.range.first..currentCaret.offset) {
      return@handler continuePropagation
    }
    val indent = line.indentFragmentOfLine().toString()
    insertBeforeCaret("\n" + statement!!.findParentDedent(indent, document.text, (document as MutableDocument).typingSettings))
    stopPropagation
  }
}

/** Enter on a blank or comment line keeps that line's indent. */
internal fun prevLineIndentOnEmptyLinesHandler(enter: TypingAssistBuilder.Enter): suspend TransientEditor.() -> Propagation = {
  val line = document.text.view().textLineAtOffset(currentCaret.offset.toInt())
  if (line.text(line.range.first, line.toChar).toString().isBlankOrComment()) {
    insertBeforeCaret("\n" + line.indentFragmentOfLine())
    enter.stopPropagation
  }
  else enter.continuePropagation
}

internal val prevLineIndentOnEmptyLines: (TypingAssistBuilder.Enter) -> Unit = PythonTypingAssistsPrevLineIndentOnEmptyLines()

internal val inStatementHandler: (TypingAssistBuilder.Enter) -> Unit = PythonTypingAssistsInStatement()
