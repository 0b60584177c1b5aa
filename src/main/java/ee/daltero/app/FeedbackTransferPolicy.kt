package ee.daltero.app

internal object FeedbackTransferPolicy {
    const val MOBILE_DAILY = 1L shl 20
    const val LARGE_MOBILE = 512L * 1024L

    /**
     * "send", or what the report waits for: "offline", "roaming" or "mobile". An approval of
     * "mobile" lets it go over a metered link; "roaming" lets it go when roaming as well.
     */
    fun decision(
        online: Boolean,
        metered: Boolean,
        roaming: Boolean,
        bytes: Long,
        mobileBytes: Long,
        approval: String?
    ): String = when {
        !online -> "offline"
        roaming && approval != "roaming" -> "roaming"
        !metered -> "send"
        approval == "mobile" || approval == "roaming" -> "send"
        // Without approval, metered links take only small reports within the remaining daily
        // budget. 300_000 bytes after 800_000 sent today waits: 1_100_000 is over 1_048_576.
        bytes in 0..LARGE_MOBILE && mobileBytes in 0..(MOBILE_DAILY - bytes) -> "send"
        else -> "mobile"
    }
}
