// Host stand-in: token navigation of the host formatter.
package boringFormatter

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.leafRight

fun SyntaxNode.nextToken(): SyntaxNode? = leafRight()

fun lastRightSibling(node: SyntaxNode, type: IElementType): SyntaxNode? =
  generateSequence(node.nextSibling()) { it.nextSibling() }.lastOrNull { it.type == type }
