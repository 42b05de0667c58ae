package com.brireren.app

/** Copy of the update gate. */
object UpdateCopy {
    /** The steps the gate numbers, in order. */
    val STEPS = listOf("下载新版", "卸载旧版", "安装新版")
}
