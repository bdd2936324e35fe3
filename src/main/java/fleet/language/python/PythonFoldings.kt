package fleet.language.python

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.firstLeaf
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.frontend.lang.FoldRegion
import fleet.frontend.lang.FoldableNodeAspect

/** A fold of the source between two offsets, when it spans lines. */
private fun SyntaxNode.foldBetween(start: Long, end: Long, tag: Int = 0): FoldRegion? {
  val text = text.subSequence((start - startOffset).toInt(), (end - startOffset).toInt())
  return if ('\n' in text) FoldRegion(start, end, tag) else null
}

/** A compound statement part, class or function: folds after its header's colon, the [tag] handed on with the fold. */
internal class PyFoldablePsiElement(val tag: Int) : FoldableNodeAspect {
  override fun fold(node: SyntaxNode): FoldRegion? =
    node.children.find { it.type == PyTokenTypes.COLON }?.let { node.foldBetween(it.endOffset, node.endOffset, tag) }
}

/** A block body folds by itself only when its parent has no header colon to fold after. */
internal object PyFoldableStatementList : FoldableNodeAspect {
  override fun fold(node: SyntaxNode): FoldRegion? =
    if (node.parent()?.children?.any { it.type == PyTokenTypes.COLON } == true) null
    else node.foldBetween(node.startOffset, node.endOffset)
}

/** A triple-quoted string spanning lines folds between its quotes. */
internal object PyFoldableStringLiteral : FoldableNodeAspect {
  override fun fold(node: SyntaxNode): FoldRegion? {
    val quotes = node.firstLeaf().text.let { Regex("\"\"\"|'''").find(it) } ?: return null
    return node.foldBetween(node.startOffset + quotes.range.last + 1, node.endOffset - 3)
  }
}

/** The import statements at the top of the file fold after the first import's keyword. */
internal object PyRootFoldingsBlock : FoldableNodeAspect {
  private val imports = setOf(PyElementTypes.IMPORT_STATEMENT, PyElementTypes.FROM_IMPORT_STATEMENT)

  override fun fold(node: SyntaxNode): FoldRegion? {
    val block = node.children.filter { it.text.isNotBlank() && it.type != PyTokenTypes.END_OF_LINE_COMMENT }
      .takeWhile { it.type in imports }
    if (block.isEmpty()) return null
    return node.foldBetween(block.first().firstLeaf().endOffset, block.last().endOffset)
  }
}

/** A collection literal spanning lines folds between its brackets. */
internal object PyFoldableCollection : FoldableNodeAspect {
  val FOLDABLE_COLLECTIONS_LITERALS = listOf(
    PyElementTypes.LIST_LITERAL_EXPRESSION,
    PyElementTypes.SET_LITERAL_EXPRESSION,
    PyElementTypes.DICT_LITERAL_EXPRESSION,
    PyElementTypes.TUPLE_EXPRESSION,
  )

  override fun fold(node: SyntaxNode): FoldRegion? {
    val open = node.children.firstOrNull { it.type in lBrackets } ?: return null
    val close = node.children.lastOrNull { it.type in rBrackets } ?: return null
    return node.foldBetween(open.endOffset, close.startOffset)
  }
}
