package focus.attribution

/**
 * "extras"のkey-valueを保持するコンテキスト
 */
interface ExtrasCarrier {
    /**
     * key-valueのマップを保持します。
     * @param extras the extras to set
     */
    fun setExtras(extras: Map<String, Any>)

    /**
     * extrasから指定されたキーに対してのvalueを返します。
     * @param key the key to retrieve
     * @param <E> the expected type of the value
     * @return the value associated with this key
     */
    fun <E> getExtra(key: String): E?

    /**
     * extrasにキーとvalueを登録します。
     * @param key the key of value
     * @param value the value
     * @param <E> the expected type
     */
    fun <E> putExtra(key: String, value: E)

    /**
     * extrasに登録されたkey-valueをマップとして取り出します。
     * @return the collection of extras, never null
     */
    fun getExtras(): Map<String, Any>
}
