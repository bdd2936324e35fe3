/*
 * Database entity tying a Python console notebook id to its project root and notebook; the
 * companion declares the attributes and the properties read them by delegation.
 */
package fleet.language.python

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags

import fleet.common.fs.SharedProjectRootEntity
import fleet.frontend.debug.NotebookEntity

internal data class PythonConsoleEntity(override val eid: EID) : Entity {
  companion object : EntityType<PythonConsoleEntity>(PythonConsoleEntity::class, ::PythonConsoleEntity) {
    /**
     * A unique index, so no two entities can hold the same notebook id; the value is optional and
     * transient.
     */
    val NotebookIdAttr = optionalTransient<PythonConsoleNotebookId>("notebookId", Indexing.UNIQUE)
    val ProjectRootAttr = requiredRef<SharedProjectRootEntity>("projectRoot")
    /**
     * Both cascade-delete flags are set on the notebook reference.
     */
    val NotebookAttr = requiredRef<NotebookEntity>("notebook", RefFlags.CASCADE_DELETE, RefFlags.CASCADE_DELETE_BY)
  }

  val notebookId by NotebookIdAttr
  val projectRoot by ProjectRootAttr
  val notebook by NotebookAttr

}
