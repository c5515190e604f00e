/*
 * Concrete binding for the fragment_photo_lib layout. The public constructor has mapBindings fill
 * a twelve-slot array. The private one casts eleven slots into the base fields and keeps slot 0 in
 * a private rootLayout, then tags the root and calls invalidateAll(). There are no variables or
 * observed fields, so executeBindings() only resets the dirty flags.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brarovex.qshare.R;

public class RefreshListBindingImpl extends RefreshListBinding {

  /**
   * Slot for each view id; action_button at 11 is the highest and fixes the slot count of 12.
   */
  private static final SparseIntArray viewIdIndexes = new SparseIntArray();
  static {
    viewIdIndexes.put(R.id.content_layout, 1);
    viewIdIndexes.put(R.id.title_text, 2);
    viewIdIndexes.put(R.id.back_icon, 3);
    viewIdIndexes.put(R.id.select_text, 4);
    viewIdIndexes.put(R.id.select_all_toggle, 5);
    viewIdIndexes.put(R.id.refresh_layout, 6);
    viewIdIndexes.put(R.id.item_list, 7);
    viewIdIndexes.put(R.id.hint_text, 8);
    viewIdIndexes.put(R.id.header_layout, 9);
    viewIdIndexes.put(R.id.status_text, 10);
    viewIdIndexes.put(R.id.action_button, 11);
  }
  /**
   * -1 keeps hasPendingBindings() true until executeBindings() clears it.
   */
  private long dirtyFlags = -1;

  /**
   * Holds slot 0, which the base class has no field for. It shadows the name of nothing in the
   * base, whose ConstraintLayouts are headerLayout and contentLayout.
   */
  private final ConstraintLayout rootLayout;
  public RefreshListBindingImpl(DataBindingComponent bindingComponent, View view) {
    // Twelve slots cover indices 0 through 11; lowering the count would make objects[11] out of
    // range.
    this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 12, null, viewIdIndexes));
  }

  private RefreshListBindingImpl(DataBindingComponent bindingComponent, View view,
      Object[] objects) {
    // Several arguments share a type, so only position keeps them apart. Slot 9 is headerLayout, 1
    // contentLayout, 8 hintText, 4 selectText, 10 statusText and 2 titleText.
    super(bindingComponent, view, 0
        , (ImageView) objects[3]
        , (ConstraintLayout) objects[9]
        , (TextView) objects[8]
        , (Button) objects[11]
        , (RecyclerView) objects[7]
        , (TextView) objects[4]
        , (ToggleButton) objects[5]
        , (TextView) objects[10]
        , (SwipeRefreshLayout) objects[6]
        , (TextView) objects[2]
        , (ConstraintLayout) objects[1]
        );
    this.rootLayout = (ConstraintLayout) objects[0];
    this.rootLayout.setTag(null);
    setRootTag(view);
    // The tag is cleared before setRootTag(view), and invalidateAll then reaches requestRebind()
    // with the lock released.
    invalidateAll();
  }

  /**
   * With no expressions to evaluate, this only marks the binding clean.
   */
  @Override
  protected void executeBindings() {
    synchronized(this) {
      dirtyFlags = 0;
    }
  }

  /**
   * True from construction until the first executeBindings(), and again after each
   * invalidateAll().
   */
  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      {
        return dirtyFlags != 0;
      }
    }
  }

  /**
   * Only bit 0 is ever set, since this binding tracks no separate variables or fields.
   */
  @Override
  public void invalidateAll() {
    synchronized(this) {
      dirtyFlags = 0x1L;
    }
    requestRebind();
  }

  /**
   * Every id is refused, because no variables are declared.
   */
  @Override
  public boolean setVariable(int variableId, Object variable) {
    return false;
  }

  /**
   * No observable fields are watched, so this never asks for a rebind.
   */
  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
}
