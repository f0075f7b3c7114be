/*
 * Holds username and status read by Gson; both nullable.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

data class UserInfo(
    @SerializedName("username") val username: String?,
    @SerializedName("status") val status: String?
)
