/*
 * One partner entry; isOwner is true only when role equals exactly owner.
 */
package com.zaldelor.app.ui

data class PartnerRef(val slug: String, val name: String, val role: String) {
    val isOwner: Boolean get() = role == "owner"
}
