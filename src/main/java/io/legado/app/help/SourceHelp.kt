/*
 * Passes book sources on to the database's single-transaction insert.
 */
package io.legado.app.help

import io.legado.app.data.appDb
import io.legado.app.data.entities.BookSource

object SourceHelp {
    fun insertBookSource(vararg bookSources: BookSource) = appDb.bookSourceDao.insert(*bookSources)
}
