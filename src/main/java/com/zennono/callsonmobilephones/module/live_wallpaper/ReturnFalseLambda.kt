/*
 * Always returns false; RequestStoragePermissionAction passes it to PermissionHelper.
 */
package com.zennono.callsonmobilephones.module.live_wallpaper

object ReturnFalseLambda : Function0<Boolean> {
    override fun invoke(): Boolean = false
}
