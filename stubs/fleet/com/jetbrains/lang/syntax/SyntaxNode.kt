// Host stand-in: the editor's syntax tree node and its navigation (not the host's code).
// A node's text is its span of the source; leaves cover the whole source, zero-width leaves included.
package fleet.com.jetbrains.lang.syntax

import fleet.com.intellij.psi.tree.IElementType

class SyntaxNode(
  val type: IElementType,
  val startOffset: Long,
  val endOffset: Long,
  private val source: CharSequence,
  internal val kids: List<SyntaxNode> = emptyList(),
) {
  private var parent: SyntaxNode? = null
  private var index = 0

  init {
    kids.forEachIndexed { i, kid -> kid.parent = this; kid.index = i }
  }

  val text: CharSequence get() = source.subSequence(startOffset.toInt(), endOffset.toInt())

  fun parent(): SyntaxNode? = parent
  fun firstChild(): SyntaxNode? = kids.firstOrNull()
  fun nextSibling(): SyntaxNode? = parent?.kids?.getOrNull(index + 1)
  internal fun prevSibling(): SyntaxNode? = if (index > 0) parent?.kids?.get(index - 1) else null

  override fun toString() = "$type[$startOffset,$endOffset)"
}

val SyntaxNode.children: List<SyntaxNode> get() = kids
fun SyntaxNode.children(): List<SyntaxNode> = kids

val SyntaxNode.length: Long get() = endOffset - startOffset
@JvmName("lengthOf")
fun SyntaxNode.getLength(): Long = length

fun SyntaxNode.ancestors(includeSelf: Boolean = true): Sequence<SyntaxNode> =
  generateSequence(if (includeSelf) this else parent()) { it.parent() }

fun SyntaxNode.ancestorWithType(type: IElementType): SyntaxNode? = ancestors(false).find { it.type == type }

fun SyntaxNode.findFirstChild(cond: (SyntaxNode) -> Boolean): SyntaxNode? = kids.firstOrNull(cond)
fun SyntaxNode.findLastChild(cond: (SyntaxNode) -> Boolean): SyntaxNode? = kids.lastOrNull(cond)

fun SyntaxNode.firstLeaf(): SyntaxNode = kids.firstOrNull()?.firstLeaf() ?: this
fun SyntaxNode.lastLeaf(): SyntaxNode? = kids.lastOrNull()?.lastLeaf() ?: this

/** The node that follows this one, not descending into it: the next sibling, or the parent's. */
fun SyntaxNode.next(): SyntaxNode? = nextSibling() ?: parent()?.next()

fun SyntaxNode.leafRight(): SyntaxNode? = next()?.firstLeaf()
fun SyntaxNode.leafLeft(): SyntaxNode? = prevSibling()?.lastLeaf() ?: parent()?.leafLeft()

/** Leaves after this node, the node itself left out. */
fun SyntaxNode.sequenceRight(): Sequence<SyntaxNode> = generateSequence(leafRight()) { it.leafRight() }

/** Leaves before this node, going left; the node itself first when [includeSelf]. */
fun SyntaxNode.sequenceLeft(includeSelf: Boolean = false): Sequence<SyntaxNode> =
  generateSequence(if (includeSelf) this else leafLeft()) { it.leafLeft() }

/** The leaf left of [offset]: the last leaf with start < offset <= end, a zero-width leaf at offset included. */
fun SyntaxNode.leafByOffset(offset: Long): SyntaxNode? =
  generateSequence(firstLeaf()) { it.leafRight() }.takeWhile { it.startOffset <= offset }
    .lastOrNull { (it.startOffset < offset || it.endOffset == offset) && offset <= it.endOffset }

/** This node, or the first leaf right (or left) of it, whose type is not [type]. */
fun SyntaxNode.skipForward(type: IElementType, skipRight: Boolean): SyntaxNode? =
  generateSequence(this) { if (skipRight) it.leafRight() else it.leafLeft() }.find { it.type != type }
