/*
 * Static helpers for coroutine scopes, ID-token lifetime, colon-joined strings, reflective calls,
 * reading unsigned and fixed-point numbers from a ByteBuffer, and building locale lists. They keep
 * no shared state. createScope adds a Job when the context lacks one, and cancelScope needs that
 * Job: it throws when a scope has none. Each ByteBuffer reader moves the buffer's position
 * forward, so the order of calls must match the order of the fields in the data.
 */
package auth.util

import android.util.Base64
import com.google.common.base.Splitter
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.internal.IdTokenClaims
import java.io.UnsupportedEncodingException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.ByteBuffer
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object AuthUtils {
    @JvmStatic
    fun cancelScope(scope: CoroutineScope, e: CancellationException?, mask: Int) {
        (scope.coroutineContext[Job]
            ?: error("Scope cannot be cancelled because it does not have a job: $scope")).cancel(e)
    }

    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext = EmptyCoroutineContext, start: CoroutineStart = CoroutineStart.DEFAULT, block: suspend CoroutineScope.() -> Unit): Job {
        return scope.launch(context, start, block)
    }

    @JvmStatic
    fun getTokenLifetime(idToken: String): Long {
        // Splits the token and decodes the second segment as URL-safe Base64 with no padding and
        // no wrapping. It needs at least two segments, and it returns the expiration time minus the
        // issue time; either value not being a Long throws ClassCastException.
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(idToken)
        val splitToken = Splitter.on('.').splitToList(idToken)
        if (splitToken.size < 2) {
            throw RuntimeException("Invalid idToken ".plus(idToken))
        } else {
            val claims: IdTokenClaims = try {
                IdTokenClaims.fromJson(String(Base64.decode(splitToken[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8))
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException("Unable to decode token", e)
            }
            return (claims.expirationTime as Long) - (claims.issuedAt as Long)
        }
    }

    @JvmStatic
    fun createScope(context: CoroutineContext): CoroutineScope {
        // Reuses a Job already in the context and otherwise adds a new one, so cancelScope can
        // later cancel the scope.
        return CoroutineScope(if (context[Job] != null) context else context + Job())
    }

    @JvmStatic
    fun joinWithColon(first: String, second: String?): String {
        // A null second is appended as "null", and toString() counts those 4 chars. For example,
        // ("a", "b") gives "a:b".
        return StringBuilder(first.length + 1 + second.toString().length)
            .append(first)
            .append(":")
            .append(second)
            .toString()
    }

    @JvmStatic
    fun joinThreeWithColon(first: String, second: String?, third: String?): String {
        // The capacity counts both colons plus each part's toString() length, and a null part
        // counts as the 4 chars of "null"; ("a", null, "c") gives "a:null:c".
        return StringBuilder(first.length + 2 + second.toString().length + third.toString().length)
            .append(first)
            .append(":")
            .append(second)
            .append(":")
            .append(third)
            .toString()
    }

    @JvmStatic
    fun getFirebaseAuth(receiver: Firebase): FirebaseAuth {
        return FirebaseAuth.getInstance()
    }

    /** Wrapper around [Method.invoke].  */
    @JvmStatic
    fun invokeReflective(
        method: Method,
        `object`: Any?,
        vararg args: Any?
    ): Any? {
        // Both reflection failures are rethrown unchecked. For InvocationTargetException, the
        // invoked method's own exception is the cause of the wrapped cause.
        return try {
            method.invoke(`object`, *args)
        } catch (e: IllegalAccessException) {
            throw RuntimeException(e)
        } catch (e: InvocationTargetException) {
            throw RuntimeException(e)
        }
    }

    // time is in seconds since 1 Jan 1904, shifted here to the Unix epoch 1 Jan 1970
    @JvmStatic
    fun convertAppleTimestamp(time: Long): Date {
        // For example, time 2082844800 maps to 0 ms, which is the Unix epoch; the shifted seconds
        // are multiplied by 1000 to get milliseconds.
        return Date((time + -2082844800L) * 1000L)
    }

    @JvmStatic
    fun readUInt32(buffer: ByteBuffer): Long {
        val value = buffer.int.toLong()
        // buffer.int is signed and follows the buffer's byte order, and adding 2^32 restores the
        // unsigned value; bytes FF FF FF FF read as -1 and become 4294967295.
        return if (value < 0) value + 0x100000000L else value
    }

    @JvmStatic
    fun readFixed2Dot30(buffer: ByteBuffer): Double {
        val bytes = ByteArray(4)
        buffer.get(bytes)
        // Builds a signed Int from the four bytes, high byte first, whatever the buffer's order;
        // each mask keeps only that byte's own bits. Dividing by 2^30 gives the 2.30 value, so 40
        // 00 00 00 yields 1.0.
        val result = (bytes[0].toInt() shl 24 and 0xffffff.inv()) or
            (bytes[1].toInt() shl 16 and 0xff0000) or
            (bytes[2].toInt() shl 8 and 0xff00) or
            (bytes[3].toInt() and 0xff)
        return result / 1.073741824E9
    }

    @JvmStatic
    fun readFixed16Dot16(buffer: ByteBuffer): Double {
        val bytes = ByteArray(4)
        buffer.get(bytes)
        val result = (bytes[0].toInt() shl 24 and 0xffffff.inv()) or
            (bytes[1].toInt() shl 16 and 0xff0000) or
            (bytes[2].toInt() shl 8 and 0xff00) or
            (bytes[3].toInt() and 0xff)
        // Same assembly with 16 fraction bits, so 00 01 80 00 is 98304 and yields 1.5.
        return result / 65536.0
    }

    @JvmStatic
    fun readUInt64(buffer: ByteBuffer): Long {
        // java long is 64bits
        val first = readUInt32(buffer) shl 32
        // A high word of 2^31 or more shifts into the sign bit, so values of 2^63 or more throw
        // before the low word is read.
        if (first < 0) {
            throw RuntimeException("I don't know how to deal with UInt64! long is not sufficient and I don't want to use BigInt")
        }
        val second = readUInt32(buffer)
        return first + second
    }

    @JvmStatic
    fun readUInt16(buffer: ByteBuffer): Int {
        val b0 = buffer.get().toInt().let { if (it < 0) it + 256 else it }
        val b1 = buffer.get().toInt().let { if (it < 0) it + 256 else it }
        // Each byte is made unsigned and the high byte comes first, so FF 01 gives 65281.
        return b0.shl(8) + b1
    }

    @JvmStatic
    fun getLocaleNames(): String {
        val locale = Locale.getDefault()
        val builder = StringBuilder()

        appendLanguageCountry(builder, locale)

        val enUS = Locale.US
        // en-US is added only when it differs from the default, so a French default gives "fr-FR,
        // en-US" and a US default gives "en-US" alone.
        if (locale != enUS) {
            if (builder.isNotEmpty()) {
                builder.append(", ")
            }
            appendLanguageCountry(builder, enUS)
        }

        return builder.toString()
    }

    @JvmStatic
    fun appendLanguageCountry(builder: StringBuilder, locale: Locale) {
        locale.language?.let {
            builder.append(it)
            locale.country?.let { country ->
                builder.append("-").append(country)
            }
        }
    }
}
