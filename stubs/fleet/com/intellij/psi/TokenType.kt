// Host stand-in: the error element of the editor's syntax trees.
package fleet.com.intellij.psi

import fleet.com.intellij.psi.tree.IElementType

object TokenType {
  val ERROR_ELEMENT: IElementType = object : IElementType {
    override fun toString() = "ERROR_ELEMENT"
  }
}
