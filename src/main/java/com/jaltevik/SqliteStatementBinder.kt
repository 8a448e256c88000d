/*
 * Implements w42 by forwarding each bind call's index and value, and close, straight to the
 * wrapped SQLiteProgram.
 */
package com.jaltevik

import android.database.sqlite.SQLiteProgram

internal open class SqliteStatementBinder(
    @JvmField
    val delegate: SQLiteProgram
) : w42 {
    /**
     * Indexes are passed unchanged, so they follow SQLiteProgram's numbering, which starts at 1.
     */
    override fun d0(index: Int) = delegate.bindNull(index)
    override fun C(index: Int, value: Long) = delegate.bindLong(index, value)
    override fun x(index: Int, value: Double) = delegate.bindDouble(index, value)
    override fun k(index: Int, value: String) = delegate.bindString(index, value)
    override fun K(index: Int, value: ByteArray) = delegate.bindBlob(index, value)
    override fun close() = delegate.close()
}
