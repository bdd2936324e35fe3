// Host stand-in: the notebook entity.
package fleet.frontend.debug

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

data class NotebookEntity(override val eid: EID) : Entity {
  companion object : EntityType<NotebookEntity>(NotebookEntity::class, ::NotebookEntity)
}
