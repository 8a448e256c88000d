/*
 * One callback, update, which receives the newer board's data.
 */
package com.jaltevik

import pl.obsalix.rodo.dynamic.BoardData

/**
 * Told of a dynamic board whose version is newer than the accepted one.
 */
interface BoardListener {
    fun update(boardData: BoardData)
}
