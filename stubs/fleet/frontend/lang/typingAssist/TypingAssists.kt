// Host stand-in: the host's own typing assists. autoCloseBrace, enterIndentAware and plainTextEnterHandler
// do real work; the others are the host's editing behaviours, not rebuilt: they are only recorded by name.
package fleet.frontend.lang.typingAssist

import andel.editor.MutableDocument
import andel.editor.TransientEditor
import andel.editor.insert
import andel.editor.insertBeforeCaret
import andel.text.indentFragmentOfLine
import andel.text.textLineAtOffset
import fleet.ast.getActualAST
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.com.jetbrains.lang.syntax.leafRight
import fleet.com.jetbrains.lang.syntax.length
import fleet.com.jetbrains.lang.syntax.sequenceLeft
import fleet.frontend.editor.typing.TypingAssistsBuilder
import fleet.frontend.lang.IndentingMode
import fleet.frontend.lang.SimpleBraceNodeAspect
import noria.model.components.editor.SuggestClosing

private fun TypingAssistsBuilder.record(name: String) { names += name }

/** Inserts a typed opening bracket, and its closer when the brace aspect of the typed token suggests it. */
fun TypingAssistsBuilder.autoCloseBrace(open: String, close: String) = char_("autoCloseBrace") {
  handler { typed ->
    if (typed !in open) return@handler continuePropagation
    insertBeforeCaret("$typed")
    val document = document as MutableDocument
    val root = getActualAST()!!.root()
    val token = root.leafByOffset(currentCaret.offset)!!.sequenceLeft(includeSelf = true).first { it.length > 0 }
    val after = token.leafRight()
    val brace = document.aspects.getAspectMap(SimpleBraceNodeAspect.Id)[token.type]
    val closing = after?.let { brace?.shouldSuggestClosing(it, document.aspects) }
    if (closing is SuggestClosing.Visible) insert(currentCaret.offset, closing.pairedSymbol)
    stopPropagation
  }
}

/** A line break with the indent the document's indenter gives the new line. */
fun TypingAssistsBuilder.enterIndentAware(adjust: Boolean) = enter("enterIndentAware") {
  handler {
    insertBeforeCaret("\n")
    val document = document as MutableDocument
    val indent = document.documentIndenter?.indent(currentCaret.offset, getActualAST()!!.root(), document.text,
      document.address, document.settings, IndentingMode.ADJUST_ON_ENTER)?.indent
    insertBeforeCaret(indent ?: "")
    stopPropagation
  }
}

/** A line break keeping the indent of the caret's line, as a plain text editor does. */
fun TransientEditor.plainTextEnterHandler() =
  insertBeforeCaret("\n" + document.text.view().textLineAtOffset(currentCaret.offset.toInt()).indentFragmentOfLine())

fun TypingAssistsBuilder.embraceBrace(open: String) = record("embraceBrace")
fun TypingAssistsBuilder.autoCloseTrippleQuotes(quote: Char) = record("autoCloseTrippleQuotes")
fun TypingAssistsBuilder.autoCloseQuote() = record("autoCloseQuote")
fun TypingAssistsBuilder.embraceQuotes() = record("embraceQuotes")
fun TypingAssistsBuilder.enterInBrace(left: IElementType, right: IElementType) = record("enterInBrace")
fun TypingAssistsBuilder.backspaceQuote() = record("backspaceQuote")
fun TypingAssistsBuilder.backspaceQuoteInToken(quotes: String, vararg tokens: IElementType) = record("backspaceQuoteInToken")
fun TypingAssistsBuilder.backspaceBrace() = record("backspaceBrace")
fun TypingAssistsBuilder.backspaceSmart() = record("backspaceSmart")
fun TypingAssistsBuilder.backspaceSpace() = record("backspaceSpace")
fun TypingAssistsBuilder.backspaceDeindent() = record("backspaceDeindent")
