/*
 * Turns a JSON object into a Me, mapping each partners entry to a PartnerRef; absent keys take
 * org.json opt defaults instead of throwing.
 */
package com.zaldelor.app.ui

import org.json.JSONObject

data class Me(
    val name: String,
    val email: String,
    val isAdmin: Boolean,
    val partners: List<PartnerRef>,
) {
    companion object {
        fun from(json: JSONObject): Me {
            val arr = json.optJSONArray("partners")
            // Without a partners array the range is empty, so arr!! never runs.
            val list = (0 until (arr?.length() ?: 0)).map { i ->
                val p = arr!!.getJSONObject(i)
                PartnerRef(
                    slug = p.optString("slug"),
                    name = p.optString("name"),
                    role = p.optString("role"),
                )
            }
            return Me(
                name = json.optString("name"),
                email = json.optString("email"),
                isAdmin = json.optBoolean("is_admin"),
                partners = list,
            )
        }
    }
}
