package fleet.language.python

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.python.PyElementTypes
import fleet.frontend.lang.PresentableNodeAspect

private fun SyntaxNode.childText(type: PyElementTypes) =
  children.find { it.type == type }?.text?.replace(Regex("\\s+"), " ") ?: ""

/** A class by its name and base classes. */
internal object PythonClassPresentation : PresentableNodeAspect {
  override fun presentation(node: SyntaxNode): String? =
    node.getIdentifier()?.let { "${it.text}${node.childText(PyElementTypes.ARGUMENT_LIST)}" }
}

/** A function by its name and parameters. */
internal object PythonFunctionPresentation : PresentableNodeAspect {
  override fun presentation(node: SyntaxNode): String? =
    node.getIdentifier()?.let { "${it.text}${node.childText(PyElementTypes.PARAMETER_LIST)}" }
}

/** An assignment target by its name. */
internal object PythonTargetExpressionPresentation : PresentableNodeAspect {
  override fun presentation(node: SyntaxNode): String? = node.getIdentifier()?.text?.toString()
}
