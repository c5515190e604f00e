/*
 * Draws a divider drawable under each visible row of a RecyclerView except the row of the
 * adapter's last item, spanning the width between the parent's left and right padding. Drawing in
 * onDrawOver puts the divider on top of the item views.
 */
package app.cast;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    public DividerDecoration(Context context, int resId) {
        divider = ContextCompat.getDrawable(context, resId);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter != null) {
            // Each attached child but the one of the last item gets a divider.
            for (int i = 0; i < parent.getChildCount(); i++) {
                View view = parent.getChildAt(i);
                if (parent.getChildAdapterPosition(view) < adapter.getItemCount() - 1) {
                    ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                    // The divider starts below the child's bottom margin and is as tall as the
                    // drawable: a child with bottom 200 and margin 8, under a 2-pixel divider,
                    // gets a divider from 208 to 210.
                    int top = view.getBottom() + params.bottomMargin;
                    int bottom = top + divider.getIntrinsicHeight();
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
