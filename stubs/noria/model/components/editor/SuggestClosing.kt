// Host stand-in: whether typing an opening symbol also inserts its closing one.
package noria.model.components.editor

sealed interface SuggestClosing {
  object None : SuggestClosing
  data class Visible(val symbol: String, val pairedSymbol: String) : SuggestClosing
}
