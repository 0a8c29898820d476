package top.mirovo.security.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 继承人 */
@Entity(tableName = "heirs")
data class HeirEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val commitment: String,                 // 关联用户
    val heirIndex: Int,                     // 继承人序号
    val name: String,                       // 继承人名称
    val moneroAddress: String,              // 钱包地址
    val heirAddrEnc: ByteArray? = null,     // 加密后的地址
    val proportion: Int,                    // 比例
    val encryptedHeirPubkey: String,        // 加密的继承人公钥
    val k2Hash: String = "",                // K2 承诺
    val isActive: Boolean = true,           // 是否生效
    val addedAt: Long,                      // 添加时间
)
