/*
 * Refilters the node list on every text change by passing the current search text to the
 * activity's nodePageFill; the before and after callbacks do nothing.
 */
package app.synoza.client

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

internal class NodeSearchWatcher(
    private val list: LinearLayout,
    private val activity: MainActivity
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        activity.nodePageFill(list, s.toString())
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
