// Host stand-in: which side an anchor keeps when text is inserted at its offset.
package andel.operation

enum class Sticky { LEFT, RIGHT }
