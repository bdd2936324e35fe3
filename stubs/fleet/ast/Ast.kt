// Host stand-in: the parsed tree of a document and the aspects registered for its node types.
package fleet.ast

import andel.editor.TransientEditor
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.python.parsing.parsePython

class AST<T>(private val root: SyntaxNode) {
  fun root(): SyntaxNode = root
}

/** Parses the document's current text. */
fun TransientEditor.getActualAST(): AST<*>? = AST<Unit>(parsePython(document.text.toString()))

interface NodeAspectId<T>

class NodeAspectMap<T>(private val values: Map<IElementType, T>) {
  operator fun get(type: IElementType): T? = values[type]
}

interface NodeAspectProvider {
  fun <T> getAspectMap(id: NodeAspectId<T>): NodeAspectMap<T>
}

fun <T> SyntaxNode.isAspect(map: NodeAspectMap<T>): Boolean = map[type] != null

enum class WhitespaceNodeAspect {
  LINE_BREAK, INDENT, DEDENT, ZERO_WIDTH, SPACE;

  companion object Id : NodeAspectId<WhitespaceNodeAspect>
}

sealed interface CommentNodeAspect {
  data class SingleLine(val prefix: String) : CommentNodeAspect

  companion object : NodeAspectId<CommentNodeAspect>
}
