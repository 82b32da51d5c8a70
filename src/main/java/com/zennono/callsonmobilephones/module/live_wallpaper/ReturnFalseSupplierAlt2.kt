/*
 * Stateless singleton whose invoke always returns false, for Boolean suppliers.
 */
package com.zennono.callsonmobilephones.module.live_wallpaper

object ReturnFalseSupplierAlt2 : Function0<Boolean> {
    override fun invoke(): Boolean = false
}
