@file:JvmName("CloudGatewayConfigKt")

package cn.alravio.chenhua.generation

fun cloudGatewayHeaders(gateway: CloudGatewayConfig): Map<String, String> {
    val headers = linkedMapOf(
        "X-Chenhua-Installation-Id" to gateway.installationId,
        "X-Chenhua-Client-Version" to "android-prototype",
    )
    if (gateway.isLoggedIn) {
        headers["Authorization"] = "Bearer ${gateway.authToken}"
    } else if (gateway.inviteCode.isNotBlank()) {
        headers["X-Chenhua-Invite-Code"] = gateway.inviteCode
    }
    return headers
}
