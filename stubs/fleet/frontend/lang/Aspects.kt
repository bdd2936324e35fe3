// Host stand-in: node aspects a language plug-in registers per element type (not the host's code).
package fleet.frontend.lang

import fleet.ast.NodeAspectId
import fleet.ast.NodeAspectMap
import fleet.ast.NodeAspectProvider
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.kernel.plugins.ContributionScope
import noria.model.components.editor.SuggestClosing

data class NodeAspectKey<T>(val id: NodeAspectId<T>, val type: IElementType)

class AspectsRegistrar : NodeAspectProvider {
  private val valuesById = LinkedHashMap<NodeAspectId<*>, MutableMap<IElementType, Any?>>()

  fun <T> register(key: NodeAspectKey<T>, value: () -> T) {
    valuesById.getOrPut(key.id) { HashMap() }[key.type] = value()
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T> getAspectMap(id: NodeAspectId<T>): NodeAspectMap<T> =
    NodeAspectMap(valuesById[id].orEmpty() as Map<IElementType, T>)

  /** Every aspect registered for [type], with its id. */
  fun aspectsOf(type: IElementType): List<Pair<NodeAspectId<*>, Any?>> =
    valuesById.filterValues { type in it }.map { (id, values) -> id to values[type] }
}

/** The plug-in's aspects; all registrations of a scope share one registrar. */
fun ContributionScope.aspects(body: AspectsRegistrar.() -> Unit) {
  val registrar = contributions(AspectsRegistrar::class).firstOrNull() as? AspectsRegistrar
    ?: AspectsRegistrar().also { contribute(AspectsRegistrar::class, it) }
  registrar.body()
}

enum class BraceNodeAspect {
  Left, Right;

  companion object Id : NodeAspectId<BraceNodeAspect>
}

interface SimpleBraceNodeAspect {
  val nodeType: IElementType
  val pairedNodeType: IElementType
  fun shouldSuggestClosing(syntaxNode: SyntaxNode, nodeAspectProvider: NodeAspectProvider): SuggestClosing

  companion object Id : NodeAspectId<SimpleBraceNodeAspect>
}

data class FoldRegion(val startOffset: Long, val endOffset: Long, val tag: Int = 0)

interface FoldableNodeAspect {
  fun fold(node: SyntaxNode): FoldRegion?

  companion object Id : NodeAspectId<FoldableNodeAspect>
}

interface PresentableNodeAspect {
  fun presentation(node: SyntaxNode): String?

  companion object Id : NodeAspectId<PresentableNodeAspect>
}

enum class NodeIndentGuideAspect {
  Regular, Declaration;

  companion object Id : NodeAspectId<NodeIndentGuideAspect>
}

enum class ValueNodeAspect {
  String;

  companion object : NodeAspectId<ValueNodeAspect>
}

enum class WordNodeAspect {
  Regular;

  companion object : NodeAspectId<WordNodeAspect>
}

enum class IndentingMode { ADJUST_ON_ENTER, FORMAT }
