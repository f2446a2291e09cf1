@file:JvmName("QqAuthActivityKt")

package ink.sandu.rili

fun isQqAppScheme(scheme: String?): Boolean {
    return scheme?.lowercase() in setOf(
        "wtloginmqq",
        "mqqapi",
        "mqqopensdkapi",
        "mqq",
        "tim"
    )
}
