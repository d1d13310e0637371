/*
 * Stand-in for the hidden-API exemption helper: the prefixes go to the runtime's
 * dalvik.system.VMRuntime.setHiddenApiExemptions by reflection (the device runtime is not rebuilt).
 */
package unnamed

import sun.misc.Unsafe

object ApiExemptions {
    @JvmField val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe

    @JvmStatic fun setExemptions(prefixes: Array<String>) {
        val vmRuntime = Class.forName("dalvik.system.VMRuntime")
        val runtime = vmRuntime.getMethod("getRuntime").invoke(null)
        vmRuntime.getMethod("setHiddenApiExemptions", Array<String>::class.java).invoke(runtime, prefixes)
    }
}

object ApiExemptionSet {
    @JvmField val prefixes = HashSet<String>()
}
