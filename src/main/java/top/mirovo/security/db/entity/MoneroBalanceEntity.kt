package top.mirovo.security.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 余额快照（本地缓存） */
@Entity(tableName = "local_monero_balance")
data class MoneroBalanceEntity(
    @PrimaryKey val id: Int = 1,
    val address: String,
    val totalReceived: Long,      // 累计收入（piconero）
    val totalSent: Long,          // 累计支出（piconero）
    val lockedBalance: Long,      // 锁定余额（piconero）
    val unlockedBalance: Long,    // 可用余额（piconero）
    val scannedHeight: Long,      // 已扫描到的区块高度
    val blockchainHeight: Long,   // 链上区块高度
    val lastScanAt: Long,         // 上次扫描时间
)
