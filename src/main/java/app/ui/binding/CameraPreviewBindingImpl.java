/*
 * Concrete binding for the camera preview layout, with no variables and no binding expressions.
 * The public constructor has mapBindings fill a five-slot view array using the id table. The
 * private constructor casts each slot into a base-class field, and construction ends with
 * invalidateAll(), which requests a rebind. executeBindings() only clears the dirty flags, so a
 * rebind changes no views.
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
import com.pedro.library.view.OpenGlView;

public class CameraPreviewBindingImpl extends CameraPreviewBinding {

  /**
   * Maps each view id to its slot in the array that mapBindings fills; slot 0 is not in this table
   * and is what ends up in controlsLayout.
   */
  private static final SparseIntArray viewIdIndexes = new SparseIntArray();
  static {
    viewIdIndexes.put(R.id.content_layout, 1);
    viewIdIndexes.put(R.id.back_icon, 2);
    viewIdIndexes.put(R.id.caption_text, 3);
    viewIdIndexes.put(R.id.preview_view, 4);
  }
  /**
   * Starts with every bit set, so hasPendingBindings() reports pending work.
   */
  private long dirtyFlags = -1;

  public CameraPreviewBindingImpl(DataBindingComponent bindingComponent, View view) {
    this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 5, null, viewIdIndexes));
  }

  private CameraPreviewBindingImpl(DataBindingComponent bindingComponent, View view,
      Object[] objects) {
    // Slot 0 goes to controlsLayout and slot 1, the content_layout view, goes to rootLayout. Both
    // are ConstraintLayouts, so swapping these indices would raise no cast error but would put the
    // views in the wrong fields.
    super(bindingComponent, view, 0
        , (ImageView) objects[2]
        , (TextView) objects[3]
        , (OpenGlView) objects[4]
        , (ConstraintLayout) objects[0]
        , (ConstraintLayout) objects[1]
        );
    // Clears the tag on the slot 0 view before setRootTag(view) links the root view to this
    // binding.
    this.controlsLayout.setTag(null);
    setRootTag(view);
    // Replaces the initial -1 with 1; both are nonzero, so hasPendingBindings() stays true until
    // executeBindings() first runs.
    invalidateAll();
  }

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

  @Override
  public void invalidateAll() {
    synchronized(this) {
      dirtyFlags = 0x1L;
    }
    requestRebind();
  }

  /**
   * The layout declares no variables, so every variable id is refused with false.
   */
  @Override
  public boolean setVariable(int variableId, Object variable) {
    return false;
  }

  /**
   * No observable fields are tracked, so a field change never triggers a rebind.
   */
  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
}
