/*
 * Gives every item horizontal space on both sides and vertical space below. Only the first row
 * also gets space above, so rows are one gap apart.
 */
package ui.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Space around the items of a grid (or a list, with one column). */
class SpacingItemDecoration(
    private val horizontalSpace: Int,
    private val verticalSpace: Int,
    private val spanCount: Int
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.left = horizontalSpace
        outRect.right = horizontalSpace
        // Example: with spanCount 3, positions 0 to 2 get top space and position 3 gets none;
        // position -1 (a view being removed) gets none either.
        outRect.top = if (position in 0 until spanCount) verticalSpace else 0
        outRect.bottom = verticalSpace
    }
}
