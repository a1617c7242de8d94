package entry

import android.content.Context

/**
 * The logged-in operator, built from row 0 of the login query (Call 71) or from the demo map.
 * Keys: UserID, 职员ID, 职员名称, 用户名, 部门ID, 部门名称, 机构ID, 机构名称, 分支机构.
 */
class User(private val info: Map<String, String?>) {

    val userID: Int get() = intOf("UserID")

    /** The operator's own employee id. */
    val id: Int get() = intOf("职员ID")

    val empName: String get() = info["职员名称"].orEmpty()

    /** Login name; the employee name when the row has none. */
    val username: String get() = info["用户名"] ?: empName

    val departId: Int get() = intOf("部门ID")

    val departName: String get() = info["部门名称"].orEmpty()

    val groupId: Int get() = intOf("机构ID")

    val groupName: String get() = info["机构名称"].orEmpty()

    /** True when the account set runs branches (分支机构 is 1/true). */
    val isBranchSupport: Boolean
        get() = (info["分支机构"] ?: info["启用分支机构"]).let { it == "1" || it.equals("true", true) } // Call 71 / bs71 name it 启用分支机构

    private fun intOf(key: String): Int = info[key]?.trim()?.toDoubleOrNull()?.toInt() ?: 0

    /** Keeps the row in the "user" preferences, so it can be read back after a restart. */
    fun saveToPreference(context: Context) {
        val editor = context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear()
        info.forEach { (key, value) -> editor.putString(key, value) }
        editor.apply()
    }
}
