package app.util

import flow.ApiProvider
import flow.FlowWarp

/** ConfigLoader under the name the bill printer uses. */
class PermissionListUtil(host: ApiProvider, conf: String) : ConfigLoader(host, conf) {

    /** The permissions as a flow (getPermissions). */
    fun toObservable(): FlowWarp<ConfigLoader.PermissionMap> = permissions

    /** Permission name -> allowed, filled from a loaded ConfigLoader.PermissionMap. */
    class PermissionMap : HashMap<String, Boolean>()
}
