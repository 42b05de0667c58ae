package com.brireren.app

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.security.MessageDigest
import java.util.UUID

/** Anonymous id of this installation, made once and kept in the app's preferences. */
object DeviceId {
    private const val PREFS = "b2_device"
    private const val KEY_ID = "id"

    @Synchronized
    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_ID, null)?.let { return it }
        return UUID.randomUUID().toString().also { prefs.edit().putString(KEY_ID, it).apply() }
    }

    /** Short readable code derived from the id, e.g. "7K2Q-M9XD". */
    fun code(context: Context): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(get(context).toByteArray())
        // Letters and digits that can't be mistaken for each other (no 0/O, 1/I).
        val alphabet = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
        val chars = (0 until 8).map { alphabet[(digest[it].toInt() and 0xFF) % alphabet.length] }
        return chars.take(4).joinToString("") + "-" + chars.drop(4).joinToString("")
    }
}

/** The device code in small light text, drawn at the bottom of the error and outdated pages. */
@Composable
fun DeviceCodeLabel(modifier: Modifier) {
    val context = LocalContext.current
    val code = remember { DeviceId.code(context) }
    Text(code, modifier.padding(bottom = 12.dp), color = Color.White.copy(alpha = 0.45f), fontSize = 11.sp)
}
