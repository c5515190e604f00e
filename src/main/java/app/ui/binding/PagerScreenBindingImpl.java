/*
 * Concrete binding for the fragment_photo_edit layout. The public constructor has mapBindings fill
 * a seven-slot array. The private one casts six slots into the base fields and keeps slot 0 in
 * rootView. It then clears that tag, tags the root and calls invalidateAll(). executeBindings()
 * has no expressions to evaluate, so it only resets the dirty flags that hasPendingBindings()
 * reads.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.brarovex.qshare.R;

public class PagerScreenBindingImpl extends PagerScreenBinding {

  /**
   * Slot for each view id; menu_button at 6 is the highest, so mapBindings needs seven slots.
   */
  private static final SparseIntArray viewIdIndexes = new SparseIntArray();
  static {
    viewIdIndexes.put(R.id.content_layout, 1);
    viewIdIndexes.put(R.id.title_text, 2);
    viewIdIndexes.put(R.id.back_icon, 3);
    viewIdIndexes.put(R.id.subtitle_text, 4);
    viewIdIndexes.put(R.id.content_pager, 5);
    viewIdIndexes.put(R.id.menu_button, 6);
  }
  /**
   * All bits are set at start, so hasPendingBindings() is true before the first executeBindings().
   */
  private long dirtyFlags = -1;

  private final ConstraintLayout rootView;
  public PagerScreenBindingImpl(DataBindingComponent bindingComponent, View view) {
    // Seven slots hold indices 0 through 6, and slot 0, absent from viewIdIndexes, becomes
    // rootView.
    this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 7, null, viewIdIndexes));
  }

  private PagerScreenBindingImpl(DataBindingComponent bindingComponent, View view,
      Object[] objects) {
    // menuButton comes from slot 6 and contentPager from slot 5; rootLayout gets slot 1, the
    // content_layout view, while slot 0 is kept separately in rootView.
    super(bindingComponent, view, 0
        , (ImageView) objects[3]
        , (ImageButton) objects[6]
        , (TextView) objects[4]
        , (TextView) objects[2]
        , (ConstraintLayout) objects[1]
        , (ViewPager) objects[5]
        );
    this.rootView = (ConstraintLayout) objects[0];
    // The tag is cleared first so that setRootTag(view) leaves the root tagged with this binding.
    this.rootView.setTag(null);
    setRootTag(view);
    invalidateAll();
  }

  /**
   * No expressions exist, so this only marks the binding clean.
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
   * Sets the single dirty bit, then calls requestRebind() after leaving the lock.
   */
  @Override
  public void invalidateAll() {
    synchronized(this) {
      dirtyFlags = 0x1L;
    }
    requestRebind();
  }

  /**
   * Returns false for every id, because no variables are declared.
   */
  @Override
  public boolean setVariable(int variableId, Object variable) {
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
}
