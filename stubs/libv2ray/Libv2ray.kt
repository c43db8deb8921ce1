/*
 * Stand-in for the core library libv2ray (a gomobile build of the proxy core), which can't be had
 * here. It keeps no assets, so initCoreEnv has nothing to set up.
 */
package libv2ray

object Libv2ray {
    @JvmStatic
    fun initCoreEnv(assetPath: String, deviceKey: String) = Unit

    @JvmStatic
    fun newCoreController(handler: CoreCallbackHandler) = CoreController(handler)
}
