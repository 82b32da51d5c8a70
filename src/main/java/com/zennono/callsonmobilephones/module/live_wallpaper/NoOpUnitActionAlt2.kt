/*
 * Stateless singleton whose invoke does nothing, for no-argument Unit callbacks.
 */
package com.zennono.callsonmobilephones.module.live_wallpaper

object NoOpUnitActionAlt2 : Function0<Unit> {
    override fun invoke() {
    }
}
