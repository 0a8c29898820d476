package top.mirovo.security.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 手续费操作记录 */
@Entity(tableName = "fee_operations")
data class FeeOperationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val commitment: String,               // 用户承诺
    val opType: String,                    // 操作类型
    val feeUsd: Int,                       // 手续费 USD 整数金额
    val feePiconero: Long,                 // 转换后的 XMR 金额
    val xmrUsdRate: Double,               // 汇率快照
    val adminAddressMasked: String,        // 管理员地址脱敏
    val vaultMoneroAddress: String?,       // 金库地址
    val netDepositPiconero: Long,          // 扣手续费后实际入账
    val txHash: String,                    // 充值交易哈希
    val mode: String,                      // 运行模式
    val status: String,                    // 状态
    val details: String? = null,           // 附加信息
    val createdAt: Long = System.currentTimeMillis(),
)
