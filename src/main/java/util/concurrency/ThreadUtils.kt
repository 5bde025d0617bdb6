@file:JvmName("ThreadUtils")

package util.concurrency

/**
 * スレッドを生成します。
 *
 * @param start スレッド自動開始フラグ（デフォルト=true）
 * @param isDaemon デーモンスレッドにするか
 * @param contextClassLoader ClassLoader指定
 * @param name スレッド名
 * @param priority スレッドの優先度指定（正の値の場合のみ設定）
 * @param block スレッド処理（クロージャ）
 * @return 生成したスレッド
 */
fun newThread(
    start: Boolean = true,
    isDaemon: Boolean = false,
    contextClassLoader: ClassLoader? = null,
    name: String? = null,
    priority: Int = -1,
    block: () -> Unit
): Thread {
    val thread = object : Thread() {
        override fun run() {
            block.invoke()
        }
    }

    // Daemon status must be set before start(), which is why starting comes last; setting it on a
    // running thread throws IllegalThreadStateException.
    if (isDaemon)
        thread.isDaemon = true

    // 優先度が正の値を指定した場合には優先度設定
    if (priority > 0)
        thread.priority = priority

    // 名前を設定するか
    if (name != null) thread.name = name

    // コンテキストの設定（デフォルトでなければ設定）
    if (contextClassLoader != null)
        thread.contextClassLoader = contextClassLoader

    // 自動スタートの場合は開始
    if (start) thread.start()

    // When start is false, the caller must start the thread itself.
    return thread

}
