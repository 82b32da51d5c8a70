/*
 * Always returns false; both permission result handlers pass it to PermissionHelper.
 */
package com.zennono.callsonmobilephones.module.live_wallpaper

object ReturnFalseSupplier : Function0<Boolean> {
    override fun invoke(): Boolean = false
}
