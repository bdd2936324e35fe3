// Host stand-in: entities whose attribute values live in a plain in-memory store.
package com.jetbrains.rhizomedb

import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/**
 * Indexing and reference flags are ignored here, unlike rhizomedb, which indexes attributes and
 * cascades deletes.
 */
typealias EID = Long

interface Entity {
  val eid: EID
}

enum class Indexing { NOT_INDEXED, INDEXED, UNIQUE }

enum class RefFlags { CASCADE_DELETE, CASCADE_DELETE_BY }

/** Attribute values of each entity. */
val store = HashMap<EID, MutableMap<Attribute<*>, Any?>>()

class Attribute<T>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  operator fun getValue(entity: Entity, property: KProperty<*>): T = store[entity.eid]?.get(this) as T
}

abstract class Attributes {
  fun <T> optionalTransient(name: String, indexing: Indexing = Indexing.NOT_INDEXED) = Attribute<T?>(name)
  fun <T : Entity> requiredRef(name: String, vararg flags: RefFlags) = Attribute<T>(name)
}

abstract class EntityType<E : Entity>(val entityClass: KClass<E>, val constructor: (EID) -> E) : Attributes()
