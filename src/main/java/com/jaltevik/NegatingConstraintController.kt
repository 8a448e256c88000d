package com.jaltevik

/**
 * Constraint controller that treats the tracked boolean value as constrained when it is false.
 */
internal class NegatingConstraintController(tracker: no<Boolean>) :
    jo<Boolean>(tracker) {
    override fun b(workSpec: yp2): Boolean {
        return workSpec.j.g()
    }

    /**
     * A false tracked value returns true, marking the work as constrained.
     */
    override fun c(value: Boolean): Boolean {
        return !value
    }
}
