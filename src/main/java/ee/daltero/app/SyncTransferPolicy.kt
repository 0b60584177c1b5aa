/*
 * Decides whether a sync transfer may run now on the current network, and tracks a daily mobile
 * allowance of 1 MiB.
 */
package ee.daltero.app

internal object SyncTransferPolicy {
    const val MOBILE_DAILY = 1L shl 20
    const val LARGE_MOBILE = 512L * 1024L
    const val CONTROL_REPLY = 256 * 1024

    /**
     * Usage resets when the day changes; for example 900_000 used today plus 200_000 exceeds
     * 1_048_576 and throws.
     */
    fun reservedUsed(day: Long, oldDay: Long, oldUsed: Long, bytes: Long): Long {
        require(day >= 0L && oldDay >= 0L && oldDay <= day)
        require(oldUsed in 0..MOBILE_DAILY && bytes in 0..MOBILE_DAILY)
        val current = if (oldDay == day) oldUsed else 0L
        require(current <= MOBILE_DAILY - bytes)
        return current + bytes
    }

    fun decision(
        online: Boolean,
        metered: Boolean,
        roaming: Boolean,
        action: String,
        bytes: Long,
        used: Long
    ): String = when {
        !online -> "network_offline"
        bytes !in 0..Int.MAX_VALUE -> "sync_wait_wifi"
        roaming -> "sync_wait_roaming"
        // Unmetered networks send any size; metered ones send only non-upload, non-download
        // actions up to 512 KiB that fit the remaining allowance.
        !metered -> "send"
        action != "upload" && action != "download" &&
            bytes <= LARGE_MOBILE &&
            used in 0..(MOBILE_DAILY - bytes) -> "send"
        else -> "sync_wait_wifi"
    }
}
