/*
 * Does nothing when invoked; passed to PermissionHelper where a no-work callback is needed.
 */
package com.zennono.callsonmobilephones.module.live_wallpaper

object NoOpUnitAction : Function0<Unit> {
    override fun invoke() {
    }
}
