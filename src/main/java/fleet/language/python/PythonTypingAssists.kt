/*
 * Handles Enter-like splitting of Python string literals at the caret and answers syntax-tree
 * questions used by the Python typing assists. A single-line literal is split in one of two ways.
 * If it already sits inside a parenthesized expression, only the quotes are closed and reopened.
 * Otherwise the literal is first wrapped in new parentheses. A literal that spans lines gets a
 * backslash continuation instead. The split functions edit the document in place at currentCaret,
 * and one branch re-reads the AST after inserting so the indenter sees the new line. The remaining
 * helpers walk SyntaxNode parents and leaves to classify the caret position or find statement
 * ends, and several cast the document to MutableDocument to read typing settings and node aspects.
 */
package fleet.language.python

import andel.editor.AnchorLifetime
import andel.editor.Caret
import andel.editor.MutableDocument
import andel.editor.TransientDocument
import andel.editor.TransientEditor
import andel.editor.deleteAfterCaret
import andel.editor.insert
import andel.editor.insertBeforeCaret
import andel.operation.Sticky
import andel.text.Text
import andel.text.TextLine
import andel.text.indentFragmentOfLine
import andel.text.textLineAtOffset

import fleet.ast.AST
import fleet.ast.CommentNodeAspect
import fleet.ast.NodeAspectMap
import fleet.ast.NodeAspectProvider
import fleet.ast.WhitespaceNodeAspect
import fleet.ast.getActualAST
import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.ancestorWithType
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.lang.syntax.findLastChild
import fleet.com.jetbrains.lang.syntax.lastLeaf
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.com.jetbrains.lang.syntax.leafLeft
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.frontend.editor.editorconfig.IndentStyle
import fleet.frontend.editor.editorconfig.TypingSettings
import fleet.frontend.editor.editorconfig.fileAddress
import fleet.frontend.editor.editorconfig.typingSettings
import fleet.frontend.editor.typing.TypingAssistsBuilder
import fleet.frontend.editor.typing.assists
import fleet.frontend.lang.IndentingMode
import fleet.frontend.lang.aspects.leafLeftSkipWhitespaces
import fleet.frontend.lang.aspects.nodeAspectProvider
import fleet.frontend.lang.indent.indenter
import fleet.lang.intellij.common.elementType

val pythonTypingAssists: TypingAssistsBuilder = assists {
  PythonTypingAssistsBlock(this)
}

/**
 * Opening and closing bracket tokens; isInsideBrackets uses them to locate the delimiters of
 * container nodes.
 */
internal val lBrackets = setOf(PyTokenTypes.LPAR, PyTokenTypes.LBRACE, PyTokenTypes.LBRACKET)
internal val rBrackets = setOf(PyTokenTypes.RPAR, PyTokenTypes.RBRACE, PyTokenTypes.RBRACKET)

/**
 * Requires the caret inside the string token element, and getQuoteType must recognise its opening,
 * otherwise the !! throws.
 */
internal suspend fun TransientEditor.brokeStringToParenthesis(
  element: SyntaxNode
) {
  // Offsets are made relative to the token: for "abcde" at 10..17 with the caret at 13, textBefore
  // is "ab with its quote and textAfter is cde".
  val textBefore = element.text.subSequence(0, (currentCaret.offset - element.startOffset).toInt())
  val textAfter = element.text.subSequence((currentCaret.offset - element.startOffset).toInt(), (element.endOffset - element.startOffset).toInt())
  if (!(textBefore.contains("\n")) && !(textAfter.contains("\n"))) {
    // A grandparent of type PARENTHESIZED_EXPRESSION means parentheses already surround the
    // literal, so only the quotes need splitting.
    val beAppliedToStringLiteral = element.parent()?.parent()?.type == PyElementTypes.PARENTHESIZED_EXPRESSION

    if (beAppliedToStringLiteral) {
      val (lQuote, rQuote) = getQuoteType(element)!!
      insertBeforeCaret("$rQuote\n$lQuote")
      // The AST is fetched again so the indenter sees the inserted line; the indent goes before
      // the reopened quote, which ends at the caret.
      val newAst = getActualAST()!!
      calcIndent(newAst, currentCaret.offset)?.let {indent ->
        insert(currentCaret.offset - lQuote.length, indent)
      }
    } else {
      insert(element.startOffset, "(")
      val (lQuote, rQuote) = getQuoteType(element)!!

      val line = document.text.view().textLineAtOffset(currentCaret.offset.toInt())
      // Column of the literal plus one for the inserted "(", so the continued quote lines up under
      // the first one: for x = "abc" the literal is at column 4, giving 5.
      val indentSize = element.startOffset - line.range.start + 1
      val indent = document.getIndentString(indentSize.toInt())

      insertBeforeCaret(rQuote + "\n" + indent + lQuote)
      // Closing position from the old end offset: +1 for "(", +1 for the newline, plus both quotes
      // and the indent. With x = "abc", caret between a and b and space indentation, this is
      // 9+2+1+1+5 = 18, the new end of the text.
      insert(element.endOffset + 2 + lQuote.length + rQuote.length + indentSize, ")")
    }

  } else {
    // The token already spans lines, so a backslash line continuation is inserted.
    insertBeforeCaret("\\\n")
  }
}

/**
 * Only the first quote character is examined, so the pair holds single characters; e.g. rb'x'
 * yields ("rb'", "'"). Null for empty text, any other first character, or a prefix not followed by
 * a quote.
 */
private fun getQuoteType(element: SyntaxNode): Pair<String, String>? {
  val char = element.text.firstOrNull()
  return when {
    (char == '"') -> {
      "\"" to "\""
    }
    (char == '\'') -> {
      "'" to "'"
    }
    char != null && char in "rRbBuUfF" -> {
      // A prefix (r, b, u, f or a pair of them, in either case) is kept on both pieces.
      val prefix = element.text.takeWhile { it in "rRbBuUfF" }
      when (element.text.getOrNull(prefix.length)) {
        '"' -> "$prefix\"" to "\""
        '\'' -> "$prefix'" to "'"
        else -> null
      }
    }
    else -> null
  }
}

/**
 * Returns null when the document has no indenter or the indenter yields no result; offset is the
 * caret after the inserted line break.
 */
private fun TransientEditor.calcIndent(
  newAst: AST<*>,
  offset: Long
): String? {
  val mutableDocument = document as MutableDocument
  val indenter = mutableDocument.indenter
  val indent = indenter?.indent(offset, newAst.root(), document.text, mutableDocument.fileAddress, mutableDocument.typingSettings, IndentingMode.ADJUST_ON_ENTER)
  return indent?.indent
}

/**
 * Same strategy as brokeStringToParenthesis, but element is a token inside an f-string, so line
 * checks and offsets use its parent node; without a parent nothing happens.
 */
internal suspend fun TransientEditor.brokeFStringToParenthesis(
  element: SyntaxNode) {
  val parent = element.parent() ?: return
  val textBefore = parent.text.subSequence(0, (currentCaret.offset - parent.startOffset).toInt())
  val textAfter = parent.text.subSequence((currentCaret.offset - parent.startOffset).toInt(), (parent.endOffset - parent.startOffset).toInt())
  if (!(textBefore.contains("\n")) && !(textAfter.contains("\n"))) {
    // The nearest STRING_LITERAL_EXPRESSION ancestor is used because f-string tokens sit deeper
    // than a plain string token.
    val beAppliedToStringLiteral = element.ancestorWithType(PyElementTypes.STRING_LITERAL_EXPRESSION)?.parent()?.type == PyElementTypes.PARENTHESIZED_EXPRESSION
    if (beAppliedToStringLiteral) {
      val (lQuote,rQuote) = getQuoteType(element) ?: getQuoteType(element.parent()!!)!!
      insertBeforeCaret("$rQuote\n$lQuote")
      val newAst = getActualAST()!!
      calcIndent(newAst, currentCaret.offset)?.let {indent ->
        insert(currentCaret.offset - lQuote.length, indent)
      }
    } else {
      // A right-sticky anchor tracks the f-string end through the "(" and split insertions, and
      // the finally block removes it even if an insert throws.
      val pointOfTheRParancthesis = (document as MutableDocument).createAnchor(parent.endOffset, AnchorLifetime.MUTATION, Sticky.RIGHT)
      try {
        // Resolved lazily so the position is read after the earlier inserts.
        val rParAnchor = { (document as MutableDocument).resolveAnchor(pointOfTheRParancthesis)!! }
        // The f-string's own prefix and quote are kept. Failing that, any opening other than a
        // double quote is treated as a single quote.
        val (lQuote, rQuote) = getQuoteType(parent) ?: when (parent.text.firstOrNull { it == '"' || it == '\'' }) {
          '"' -> {
            "f\"" to "\""
          }
          else -> {
            "f'" to "'"
          }
        }
        val line = document.text.view().textLineAtOffset(currentCaret.offset.toInt())
        // Measured before "(" is inserted; the +1 accounts for it, as in the plain-string case.
        val indentSize = parent.startOffset - line.range.start + 1
        val indent = document.getIndentString(indentSize.toInt())
        insert(parent.startOffset, "(")
        insertBeforeCaret(rQuote + "\n" + indent + lQuote)
        insert(rParAnchor(), ")")
      }
      finally {
        (document as MutableDocument).removeAnchor(pointOfTheRParancthesis)
      }
    }
  } else {
    insertBeforeCaret("\\\n")
  }
}

/**
 * Bracket tokens count as inside. Otherwise the first ancestor of a listed container type decides:
 * the element must start after its opening bracket and end no later than its closing one. A
 * missing closing bracket counts as open to the end.
 */
internal fun isInsideBrackets(element: SyntaxNode): Boolean {
  if (element.type in lBrackets || element.type in rBrackets) {
    return true
  }
  element.ancestors(includeSelf = false).forEach { ancestor ->
    when (ancestor.type) {
      PyElementTypes.PARENTHESIZED_EXPRESSION,
      PyElementTypes.TUPLE_EXPRESSION,
      PyElementTypes.ARGUMENT_LIST,
      PyElementTypes.PARAMETER_LIST,
      PyElementTypes.FROM_IMPORT_STATEMENT,
      PyElementTypes.PATTERN_ARGUMENT_LIST,
      PyElementTypes.GROUP_PATTERN,
      PyElementTypes.SET_LITERAL_EXPRESSION,
      PyElementTypes.DICT_LITERAL_EXPRESSION,
      PyElementTypes.SET_COMP_EXPRESSION,
      PyElementTypes.DICT_COMP_EXPRESSION,
      PyElementTypes.MAPPING_PATTERN,
      PyElementTypes.LIST_LITERAL_EXPRESSION,
      PyElementTypes.LIST_COMP_EXPRESSION,
      PyElementTypes.SEQUENCE_PATTERN,
        -> {
        // A container without an opening bracket child, such as an unparenthesized tuple, yields
        // false.
        val lBracket = ancestor.findFirstChild { it.type in lBrackets }
        val rBracket = ancestor.findLastChild { it.type in rBrackets }
        // This return exits isInsideBrackets from inside forEach; ancestors of other types leave
        // the walk running.
        return lBracket != null && lBracket.startOffset < element.startOffset &&
          (rBracket == null || element.endOffset <= rBracket.startOffset)
      }
      else -> false
    }
  }
  return false
}

internal fun TransientEditor.isInFstringToken(element: SyntaxNode): Boolean {
  return if (PyTokenTypes.FSTRING_TOKENS.contains(element.elementType)) {
    // Both ends are inclusive, so a caret just before or just after the token counts.
    currentCaret.offset in element.startOffset..element.endOffset
  }
  else {
    false
  }
}

internal fun TransientEditor.trimStartOfLineAfterTheCaret(line: TextLine, caret: Caret) {
  //remove whitespaces before the next non-whitespace character after the caret
  val nextCharsInLine = line.text(caret.offset, line.toChar)
  // For a remainder of "   x" after the caret this is 3; all-whitespace remainders are deleted to
  // the line end.
  val index = nextCharsInLine.indexOfFirst { !it.isWhitespace() }
  val toDelete = if (index == -1) nextCharsInLine.length else index
  if (toDelete > 0) {
    deleteAfterCaret(toDelete)
  }
}

/**
 * One indentation unit: a single tab, or indentSize spaces for space style.
 */
internal fun TransientDocument.getIndentString(): String {
  val mutableDocument = this as MutableDocument
  return if (mutableDocument.typingSettings.indentStyle(mutableDocument.fileAddress) == IndentStyle.Tab) {
    "\t"
  }
  else {
    " ".repeat(mutableDocument.typingSettings.indentSize(mutableDocument.fileAddress))
  }
}

private fun TransientDocument.getIndentString(sizeInSpace: Int): String {
  val mutableDocument = this as MutableDocument
  return if (mutableDocument.typingSettings.indentStyle(mutableDocument.fileAddress) == IndentStyle.Tab) {
      val tabWidth = mutableDocument.typingSettings.tabWidth(mutableDocument.fileAddress)
      // Converts a column width into tabs plus leftover spaces; e.g. width 10 with tabWidth 4
      // gives two tabs and two spaces.
      val count = sizeInSpace / tabWidth
      "\t".repeat(count) + " ".repeat(sizeInSpace - count * tabWidth)
    }
    else {
      " ".repeat(sizeInSpace)
    }
}

/**
 * Climbs from the receiver itself to the first node whose type isSingleLineStatement accepts, or
 * null after passing the root.
 */
internal fun SyntaxNode.getSingleLineStatement(): SyntaxNode? {
  var statement = this
  while (!isSingleLineStatement(statement.type)) {
      statement = statement.parent() ?: return null
  }
  return statement
}

/**
 * Only a leading # counts: "  # note" is true, "x  # note" is false.
 */
internal fun String.isBlankOrComment() =
  this.isBlank() || this.trim().startsWith("#")

/**
 * Takes the leaf at offset, or the last leaf when none covers it. That leaf is returned if it is a
 * STATEMENT_BREAK. Otherwise the nearest break to its left on the same line is used, and failing
 * that the last break among the leaf's siblings.
 */
internal fun findEndStatementOnTheLinesOffset(root: SyntaxNode?, offset: Long):SyntaxNode? {
  val node = root?.leafByOffset(offset) ?: root?.lastLeaf()
  node?.let {
    if (node.type == PyTokenTypes.STATEMENT_BREAK) {
      return node
    }
    node.leafLeftSkipWsOnSameLineUntilType(PyTokenTypes.STATEMENT_BREAK)?.let {
      return it
    }
  }
  return node?.parent()?.children()?.lastOrNull { it.type == PyTokenTypes.STATEMENT_BREAK }
}

/**
 * Walks up the parents of the receiver and returns the indent of the first one whose line
 * is indented less than [indent], with tabs expanded to spaces.
 * Returns [indent] itself if it is empty or no such parent exists.
 */
internal fun SyntaxNode.findParentDedent(indent: String, text: Text, settings: TypingSettings): String {
  if (indent.isEmpty()) {
    return indent
  }

  var parent: SyntaxNode?  = this
  // Tab width is read with a null address, not per file.
  val tabSize = settings.tabWidth(null)
  val expandedIndent = indent.replace(oldValue =  "\t", newValue = " ".repeat(tabSize))
  while (true) {
    // The walk starts at the receiver's parent, not at the receiver.
    parent = parent?.parent() ?: break;

    val parentIndent = text.view().textLineAtOffset(parent.startOffset.toInt()).indentFragmentOfLine().toString()
    val expandedParentIndent = parentIndent.replace("\t", " ".repeat(tabSize))
    // Comparison is on expanded widths: an indent "\t" with tab width 4 becomes "    ", and a
    // parent line indented by 0 returns "".
    if (expandedParentIndent.length < expandedIndent.length) {
      return expandedParentIndent
    }
  }

  return indent
}

/**
 * Walks leaves leftwards and returns the first of type. INDENT, DEDENT, comments, error elements
 * and spaces without a newline are skipped. A space containing a newline, any other token, or
 * running out of leaves gives null.
 */
fun SyntaxNode.leafLeftSkipWsOnSameLineUntilType(type: IElementType): SyntaxNode? {
  var preLeft = leafLeft()

  while (true) {
    when (preLeft?.type) {
      type -> {
        return preLeft
      }
      // skip elements
      PyTokenTypes.INDENT,
      PyTokenTypes.DEDENT,
      PyTokenTypes.END_OF_LINE_COMMENT,
      TokenType.ERROR_ELEMENT, -> {}
      PyTokenTypes.SPACE -> {
        if (preLeft.text.contains("\n")) {
          return null
        }
      }
      else -> {
          return null
      }
    }

    preLeft = preLeft?.leafLeft()
  }

}

/**
 * Returns true when the receiver directly follows the `def` keyword of a function declaration
 * whose nearest enclosing class or function is a class, i.e. a method that should get `self`.
 */
internal fun SyntaxNode.needInsertSelf(nodeAspectProvider: NodeAspectProvider): Boolean {
  val scopes = TokenSet.create(PyElementTypes.CLASS_DECLARATION, PyElementTypes.FUNCTION_DECLARATION)

  val defKeyword: SyntaxNode? =
      this
          .leafLeftSkipWhitespaces(nodeAspectProvider.getAspectMap(WhitespaceNodeAspect.Id))?.takeIf {
            it.type == PyTokenTypes.DEF_KEYWORD }

  if (defKeyword == null) return false

  // This return leaves needInsertSelf itself when def belongs to something other than a function
  // declaration.
  val actualFunction: SyntaxNode? = defKeyword.parent()?.let { parent->
    if (parent.type != PyElementTypes.FUNCTION_DECLARATION) {
      return false
    }
    parent
  }

  val firstMeaningfulParent: SyntaxNode? = actualFunction?.findParent { (it.type as IElementType) in scopes }

  // With no enclosing class or function found, the result is false.
  return firstMeaningfulParent?.let {
    it.type == PyElementTypes.CLASS_DECLARATION
  } ?: false
}

/**
 * Both getters fetch the map from the document's node aspect provider on every access.
 */
internal val TransientEditor.nodeWhitespaceMap: NodeAspectMap<WhitespaceNodeAspect>
  get() = (document as MutableDocument).nodeAspectProvider.getAspectMap(WhitespaceNodeAspect.Id)
internal val TransientEditor.nodeCommentMap: NodeAspectMap<CommentNodeAspect>
  get() = (document as MutableDocument).nodeAspectProvider.getAspectMap(CommentNodeAspect)

internal fun TransientEditor.isInSingleQuote(element: SyntaxNode?): Boolean {
  if (element == null) {
    return false
  }
  // Strict bounds: for 'ab' at 0..4 only caret offsets 1 to 3 qualify.
  return (
    element.type == PyTokenTypes.SINGLE_QUOTED_UNICODE || element.type == PyTokenTypes.SINGLE_QUOTED_STRING) &&
    currentCaret.offset > element.startOffset && currentCaret.offset < element.endOffset
}

/**
 * Single-quoted tokens always qualify; f-string tokens only when their f-string does not use
 * triple quotes.
 */
private fun SyntaxNode.inSingleLineString(): Boolean {
  return when (elementType) {
    PyTokenTypes.SINGLE_QUOTED_STRING, PyTokenTypes.SINGLE_QUOTED_UNICODE -> true
    else ->
      if (PyTokenTypes.FSTRING_TOKENS.contains(elementType)) {
        !isInTrippleQuote(this)
      } else {
        false
      }
  }
}

internal fun isInTrippleQuote(elementAfter: SyntaxNode?): Boolean {

  when {
    elementAfter?.type == PyTokenTypes.TRIPLE_QUOTED_STRING -> {
      return true
    }
    // For f-string tokens the enclosing FSTRING_NODE's FSTRING_START text decides.
    PyTokenTypes.FSTRING_TOKENS.contains(elementAfter?.type as? IElementType) -> {
      val fStringNode = elementAfter?.findParent { it.type == PyElementTypes.FSTRING_NODE }
      val firstChild = fStringNode?.firstChild()

      fun getFstringTrippleQuotes(): String {
        return when (firstChild?.type) {
          PyTokenTypes.FSTRING_START -> {
            firstChild?.text?.toString() ?: ""
          }
          else -> {
            ""
          }
        }
      }

      // A four-character start, as in f""", counts as triple-quoted; f" has length two.
      return when (getFstringTrippleQuotes().length) {
        4 -> {
          true
        }
        else -> {
          false
        }
      }
    }
  }
  return false
}
