/*
 * Functional interface: four nullable arguments in, one nullable result out.
 */
package com.jaltevik

fun interface FourArgFunction<P1, P2, P3, P4, R> : ub0<R> {

    fun apply(p1: P1?, p2: P2?, p3: P3?, p4: P4?): R?
}
