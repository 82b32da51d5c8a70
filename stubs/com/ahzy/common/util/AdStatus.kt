// Stand-in for the ahzy common library's ad status. Billing is not part of this program, so every
// user is unpaid and sees ads; only a test's own call sets adFree.
package com.ahzy.common.util

object AdStatus {
    var adFree = false

    fun isAdFree() = adFree
}
