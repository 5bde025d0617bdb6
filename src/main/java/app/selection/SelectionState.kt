/*
 * Holds a selection control's label, hint, value, options and flags. They are readable anywhere
 * but writable only inside this class, which also has an empty companion object.
 */
package app.selection

import base.SelectionBase

class SelectionState : SelectionBase() {
    var label: String? = null
        private set
    var hint: String? = null
        private set
    var enabled: Boolean = false
        private set
    var value: String? = null
        private set
    var options: List<String>? = null
        private set
    var selected: Boolean = false
        private set
    var multiple: Boolean = false
        private set

    companion object
}
