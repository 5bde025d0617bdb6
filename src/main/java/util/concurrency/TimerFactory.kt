@file:JvmName("TimerFactory")

package util.concurrency

import java.util.Timer

/**
 * 指定した名前（String）でタイマーを生成します。
 * nameがnullの場合、名前なしで生成します。
 *
 * @return タイマー
 */
fun newTimer(name: String?, daemon: Boolean): Timer =
    if (name == null) Timer(daemon) else Timer(name, daemon)
