package top.mirovo.security

/**
 * Vault parameters as edited in VaultSetupForm: payout address, mode (1|2), payout type (1|2) and
 * percent, and three durations (term, lock, payout interval) as years/months/days/hours.
 */
data class VaultParameters(
    val payoutAddress: String = "",
    val mode: Int = 1,
    val payoutType: Int = 1,
    val payoutPercent: Int = 0,
    val termYears: Int = 0,
    val termMonths: Int = 0,
    val termDays: Int = 0,
    val termHours: Int = 0,
    val lockYears: Int = 0,
    val lockMonths: Int = 0,
    val lockDays: Int = 0,
    val lockHours: Int = 0,
    val payoutYears: Int = 0,
    val payoutMonths: Int = 0,
    val payoutDays: Int = 0,
    val payoutHours: Int = 0
)
