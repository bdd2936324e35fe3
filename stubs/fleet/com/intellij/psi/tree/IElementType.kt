// Host stand-in: element types of the editor's syntax trees (not the host's code).
package fleet.com.intellij.psi.tree

interface IElementType

class TokenSet private constructor(private val types: Set<IElementType>) {
  operator fun contains(type: IElementType?): Boolean = type in types

  companion object {
    fun create(vararg types: IElementType) = TokenSet(types.toSet())
  }
}
