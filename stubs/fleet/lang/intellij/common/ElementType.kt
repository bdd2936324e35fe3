// Host stand-in: element type accessors of syntax nodes.
package fleet.lang.intellij.common

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode

val SyntaxNode.elementType: IElementType get() = type
@JvmName("elementTypeOf")
fun SyntaxNode.getElementType(): IElementType = type
