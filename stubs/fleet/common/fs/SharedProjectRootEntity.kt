// Host stand-in: the project root entity.
package fleet.common.fs

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

data class SharedProjectRootEntity(override val eid: EID) : Entity {
  companion object : EntityType<SharedProjectRootEntity>(SharedProjectRootEntity::class, ::SharedProjectRootEntity)
}
