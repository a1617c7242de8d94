/*
 * Holds one patch record; since every field has a default, a no-argument constructor exists.
 */
package entry

data class Patch(
    val apkMd5: String = "",
    val md5: String = "",
    val modify: Long = 0,
    val msg: String = "",
    val name: String = "",
    val path: String = "",
    val versionCode: Int = 0,
    val versionName: String = ""
)
