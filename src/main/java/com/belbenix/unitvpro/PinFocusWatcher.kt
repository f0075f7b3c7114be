/*
 * Advances focus to the next PIN field once one character is typed into the watched field.
 */
package com.belbenix.unitvpro

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class PinFocusWatcher(private val index: Int, private val pins: List<EditText>) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Indices 0 to 2 advance; the field at index 3 keeps focus.
        if (s?.length == 1 && index < 3) pins[index + 1].requestFocus()
    }
    override fun afterTextChanged(s: Editable?) {}
}
