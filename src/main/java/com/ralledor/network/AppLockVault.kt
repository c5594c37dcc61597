package com.ralledor.network

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The app's PIN lock. Only a random salt and the SHA-256 of salt plus PIN are stored; the vault
 * starts locked in each process, and unlocking needs the PIN.
 */
class AppLockVault private constructor(context: Context) {
    private val preferences = context.getSharedPreferences("app-lock", Context.MODE_PRIVATE)

    @Volatile
    var locked = true
        private set

    val hasPin: Boolean get() = preferences.contains("pin_hash")

    /** True while a PIN is set and the vault has not been unlocked since it was last locked. */
    val required: Boolean get() = locked && hasPin

    fun lock() { locked = true }

    fun setPin(pin: String) {
        require(pin.length == 4 && pin.all { it in '0'..'9' })
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        preferences.edit().putString("pin_salt", salt.hex()).putString("pin_hash", hash(salt, pin)).apply()
        locked = false
    }

    fun removePin() {
        preferences.edit().remove("pin_salt").remove("pin_hash").apply()
        locked = false
    }

    /** Unlocks and returns true when [pin] matches the stored hash. */
    fun unlock(pin: String): Boolean {
        val stored = preferences.getString("pin_hash", null) ?: return true.also { locked = false }
        val salt = preferences.getString("pin_salt", "").orEmpty().chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val match = MessageDigest.isEqual(stored.toByteArray(), hash(salt, pin).toByteArray())
        if (match) locked = false
        return match
    }

    private fun hash(salt: ByteArray, pin: String) =
        MessageDigest.getInstance("SHA-256").apply { update(salt) }.digest(pin.toByteArray()).hex()

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    companion object {
        @Volatile
        private var instance: AppLockVault? = null

        fun get(context: Context): AppLockVault =
            instance ?: synchronized(this) { instance ?: AppLockVault(context.applicationContext).also { instance = it } }
    }
}
