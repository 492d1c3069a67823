/*
 * Keeps the app's books, caches, search results and book sources in one SQLite file, whose four
 * tables onCreate makes on first open. Only one instance, appDb, is built, on first use, from the
 * application singleton, so App.onCreate must run first. The inner DAOs all use this helper's
 * readable or writable database. BookDao reads books and writes reading positions, CacheDao and
 * SearchBookDao delete rows older than a given time, and BookSourceDao inserts sources in one
 * transaction.
 */
package io.legado.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.legado.app.App
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookSource

/**
 * Lazy, because App.instance() is a lateinit set in App.onCreate, and touching it before then
 * throws.
 */
val appDb by lazy { AppDatabase(App.instance()) }

class AppDatabase(context: Context) : SQLiteOpenHelper(context, "legado.db", null, 1) {
    val bookDao = BookDao()
    val cacheDao = CacheDao()
    val searchBookDao = SearchBookDao()
    val bookSourceDao = BookSourceDao()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE books (bookUrl TEXT PRIMARY KEY, name TEXT NOT NULL, author TEXT NOT NULL, " +
                    "durChapterIndex INTEGER NOT NULL, durChapterPos INTEGER NOT NULL, " +
                    "durChapterTitle TEXT, durChapterTime INTEGER NOT NULL)"
        )
        db.execSQL("CREATE TABLE caches (`key` TEXT PRIMARY KEY, value TEXT, deadline INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE searchBooks (bookUrl TEXT PRIMARY KEY, name TEXT, time INTEGER NOT NULL)")
        db.execSQL(
            "CREATE TABLE book_sources (bookSourceUrl TEXT PRIMARY KEY, " +
                    "bookSourceName TEXT NOT NULL, customOrder INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 1 is the only schema so far: there is nothing to upgrade from.
    }

    inner class BookDao {
        val all: List<Book>
            get() = readableDatabase.query("books", null, null, null, null, null, null).use { c ->
                generateSequence { if (c.moveToNext()) c else null }.map {
                    // Columns are read by position, so these indexes follow the column order of
                    // the CREATE TABLE in onCreate, and reordering those columns shifts them.
                    Book(c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4), c.getString(5), c.getLong(6))
                }.toList()
            }

        /**
         * Writes only the four progress columns of the row with the same bookUrl, so name and
         * author stay, and a book with no row changes nothing.
         */
        fun update(vararg books: Book) = books.forEach {
            val values = ContentValues().apply {
                put("durChapterIndex", it.durChapterIndex)
                put("durChapterPos", it.durChapterPos)
                put("durChapterTitle", it.durChapterTitle)
                put("durChapterTime", it.durChapterTime)
            }
            writableDatabase.update("books", values, "bookUrl = ?", arrayOf(it.bookUrl))
        }
    }

    inner class CacheDao {
        /**
         * Strict comparison: with now 1000, a deadline of 999 is deleted and one of 1000 is kept;
         * the count of deleted rows is returned.
         */
        fun clearDeadline(now: Long) = writableDatabase.delete("caches", "deadline < ?", arrayOf(now.toString()))
    }

    inner class SearchBookDao {
        fun clearExpired(time: Long) = writableDatabase.delete("searchBooks", "time < ?", arrayOf(time.toString()))
    }

    inner class BookSourceDao {
        /** Inserts all sources or, when one fails, none, and throws. */
        fun insert(vararg bookSources: BookSource) = writableDatabase.run {
            beginTransaction()
            try {
                bookSources.forEach {
                    val values = ContentValues().apply {
                        put("bookSourceUrl", it.bookSourceUrl)
                        put("bookSourceName", it.bookSourceName)
                        put("customOrder", it.customOrder)
                    }
                    // CONFLICT_REPLACE makes a source whose bookSourceUrl is already stored
                    // overwrite that row instead of failing the batch.
                    insertWithOnConflict("book_sources", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                }
                // An exception before this line skips it, so endTransaction rolls back the inserts
                // made so far.
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }
}
