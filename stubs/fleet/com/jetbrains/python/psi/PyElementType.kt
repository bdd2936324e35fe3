// Host stand-in: Python element types (not the host's code).
package fleet.com.jetbrains.python.psi

import fleet.com.intellij.psi.tree.IElementType

interface PyElementType : IElementType

class PyFileElementType private constructor() : PyElementType {
  override fun toString() = "FILE"

  companion object {
    val INSTANCE = PyFileElementType()
  }
}
