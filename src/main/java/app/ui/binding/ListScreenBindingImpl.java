/*
 * Concrete binding for the fragment_ble_search layout. The public constructor has mapBindings fill
 * a ten-slot array. The private one casts nine slots into the base fields and keeps slot 0 in
 * rootView, then clears that view's tag, tags the root with this binding and calls
 * invalidateAll(). With no variables or expressions, executeBindings() only resets the dirty
 * flags.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.qshare.R;

public class ListScreenBindingImpl extends ListScreenBinding {

  /**
   * Slot index for each view id; ble_item_list at 9 is the highest, which fixes the slot count of
   * 10 passed to mapBindings.
   */
  private static final SparseIntArray viewIdIndexes = new SparseIntArray();
  static {
    viewIdIndexes.put(R.id.content_layout, 1);
    viewIdIndexes.put(R.id.title_text, 2);
    viewIdIndexes.put(R.id.back_icon, 3);
    viewIdIndexes.put(R.id.empty_text, 4);
    viewIdIndexes.put(R.id.avatar_image, 5);
    viewIdIndexes.put(R.id.toolbar_title, 6);
    viewIdIndexes.put(R.id.return_image, 7);
    viewIdIndexes.put(R.id.progress_bar, 8);
    viewIdIndexes.put(R.id.ble_item_list, 9);
  }
  /**
   * -1 marks every bit dirty until executeBindings() runs.
   */
  private long dirtyFlags = -1;

  private final ConstraintLayout rootView;
  public ListScreenBindingImpl(DataBindingComponent bindingComponent, View view) {
    // Ten slots cover indices 0 through 9; slot 0 is not listed in viewIdIndexes and becomes
    // rootView.
    this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 10, null, viewIdIndexes));
  }

  private ListScreenBindingImpl(DataBindingComponent bindingComponent, View view,
      Object[] objects) {
    // Slot 1 goes to the inherited rootLayout and slot 0 to rootView, so these two fields hold
    // different views.
    super(bindingComponent, view, 0
        , (ImageView) objects[3]
        , (ImageView) objects[5]
        , (TextView) objects[4]
        , (ProgressBar) objects[8]
        , (RecyclerView) objects[9]
        , (ImageView) objects[7]
        , (TextView) objects[2]
        , (ConstraintLayout) objects[1]
        , (TextView) objects[6]
        );
    // By position, actionImage gets slot 3, the back_icon view, footerText gets slot 2,
    // title_text, and titleText gets slot 6, toolbar_title.
    this.rootView = (ConstraintLayout) objects[0];
    // Cleared before setRootTag(view) so that the root carries this binding's tag.
    this.rootView.setTag(null);
    setRootTag(view);
    invalidateAll();
  }

  /**
   * There is nothing to bind, so this only marks the binding clean.
   */
  @Override
  protected void executeBindings() {
    synchronized(this) {
      dirtyFlags = 0;
    }
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      {
        return dirtyFlags != 0;
      }
    }
  }

  /**
   * requestRebind() is called outside the synchronized block.
   */
  @Override
  public void invalidateAll() {
    synchronized(this) {
      dirtyFlags = 0x1L;
    }
    requestRebind();
  }

  /**
   * No variables are declared, so every id is refused.
   */
  @Override
  public boolean setVariable(int variableId, Object variable) {
    return false;
  }

  /**
   * Always false: there are no observed fields whose change would need a rebind.
   */
  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
}
