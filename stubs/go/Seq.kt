/*
 * Stand-in for gomobile's go.Seq, the runtime of the core library (libv2ray), which can't be had
 * here. The stand-in core is plain Kotlin, so it needs no context.
 */
package go

object Seq {
    @JvmStatic
    fun setContext(context: Any?) = Unit
}
