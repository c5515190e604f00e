/*
 * Concrete binding for the dialog_preview layout. It resolves five views through mapBindings,
 * casts four of them into the base fields and keeps the slot 0 ConstraintLayout privately.
 * Construction ends with invalidateAll(). With no variables, observed fields or expressions,
 * executeBindings() only resets the dirty flags that hasPendingBindings() reads.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.brarovex.qshare.R;

public class CardInfoBindingImpl extends CardInfoBinding {

  /**
   * Slot indices for mapBindings; slot 0 is absent here and becomes the private rootLayout.
   */
  private static final SparseIntArray viewIdIndexes = new SparseIntArray();
  static {
    viewIdIndexes.put(R.id.share_title, 1);
    viewIdIndexes.put(R.id.icon_image, 2);
    viewIdIndexes.put(R.id.footer_text, 3);
    viewIdIndexes.put(R.id.share_subtitle, 4);
  }
  /**
   * Starts at -1, with every bit set, so hasPendingBindings() reports pending work until
   * executeBindings() clears it.
   */
  private long dirtyFlags = -1;

  /**
   * Holds the slot 0 view, which the base class has no field for; it is kept only so its tag can
   * be cleared.
   */
  private final ConstraintLayout rootLayout;
  public CardInfoBindingImpl(DataBindingComponent bindingComponent, View view) {
    this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 5, null, viewIdIndexes));
  }

  private CardInfoBindingImpl(DataBindingComponent bindingComponent, View view, Object[] objects) {
    // footerText takes slot 3, subtitleText slot 4, iconImage slot 2 and titleText slot 1, the
    // share_title view. These TextViews are told apart only by argument position.
    super(bindingComponent, view, 0
        , (TextView) objects[3]
        , (TextView) objects[4]
        , (ImageView) objects[2]
        , (TextView) objects[1]
        );
    this.rootLayout = (ConstraintLayout) objects[0];
    // Clearing this tag happens before setRootTag(view), so the root ends up tagged with this
    // binding.
    this.rootLayout.setTag(null);
    setRootTag(view);
    invalidateAll();
  }

  /**
   * No expressions exist, so running bindings just marks everything clean.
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
   * The bit is set under the lock, but requestRebind() is called after the lock is released.
   */
  @Override
  public void invalidateAll() {
    synchronized(this) {
      dirtyFlags = 0x1L;
    }
    requestRebind();
  }

  /**
   * Always false, because the layout declares no variables to set.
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
