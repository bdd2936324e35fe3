// Host stand-in: aspect-aware navigation and the document's aspect provider.
package fleet.frontend.lang.aspects

import andel.editor.MutableDocument
import fleet.ast.NodeAspectMap
import fleet.ast.NodeAspectProvider
import fleet.ast.WhitespaceNodeAspect
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.sequenceLeft

fun SyntaxNode.leafLeftSkipWhitespaces(whitespaces: NodeAspectMap<WhitespaceNodeAspect>): SyntaxNode? =
  sequenceLeft().firstOrNull { whitespaces[it.type] == null }

val MutableDocument.nodeAspectProvider: NodeAspectProvider get() = aspects
