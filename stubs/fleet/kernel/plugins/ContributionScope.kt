// Host stand-in: what a plug-in contributes to the host, kept by key in registration order.
package fleet.kernel.plugins

class ContributionScope {
  private val contributions = LinkedHashMap<Any, MutableList<Any>>()

  fun contribute(key: Any, value: Any) {
    contributions.getOrPut(key) { mutableListOf() }.add(value)
  }

  fun contributions(key: Any): List<Any> = contributions[key].orEmpty()
}
