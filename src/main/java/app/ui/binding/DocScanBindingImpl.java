/*
 * Concrete binding for the document scan layout. The public constructor has mapBindings fill a
 * twelve-slot array. The private one casts eleven slots into the base fields and keeps slot 0 in
 * rootView, then clears its tag, tags the root and calls invalidateAll(). There are no variables,
 * observed fields or expressions, so executeBindings() only zeroes the dirty flags.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.brarovex.qshare.R;
import com.brarovex.qshare.imageprocessing.view.DocScannerView;

public class DocScanBindingImpl extends DocScanBinding {

  /**
   * Slot index for each view id. cancel_button maps to 11, the highest index, which is why
   * mapBindings is asked for 12 slots.
   */
  private static final SparseIntArray viewIdIndexes = new SparseIntArray();
  static {
    viewIdIndexes.put(R.id.content_layout, 1);
    viewIdIndexes.put(R.id.title_text, 2);
    viewIdIndexes.put(R.id.back_icon, 3);
    viewIdIndexes.put(R.id.scanner_view, 4);
    viewIdIndexes.put(R.id.scan_toolbar, 5);
    viewIdIndexes.put(R.id.result_image, 6);
    viewIdIndexes.put(R.id.scan_root, 7);
    viewIdIndexes.put(R.id.retake_button, 8);
    viewIdIndexes.put(R.id.rotate_button, 9);
    viewIdIndexes.put(R.id.confirm_button, 10);
    viewIdIndexes.put(R.id.cancel_button, 11);
  }
  /**
   * Every bit is set until executeBindings() clears it, so hasPendingBindings() starts out true.
   */
  private long dirtyFlags = -1;

  private final ConstraintLayout rootView;
  public DocScanBindingImpl(DataBindingComponent bindingComponent, View view) {
    // The count 12 must exceed the largest slot in viewIdIndexes; a smaller count would leave
    // objects[11] out of range in the private constructor.
    this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 12, null, viewIdIndexes));
  }

  private DocScanBindingImpl(DataBindingComponent bindingComponent, View view,
      Object[] objects) {
    // For example, cancelButton comes from slot 11, the cancel_button view, and bottomLayout from
    // slot 1, content_layout. The four Buttons and three ConstraintLayouts would accept swapped
    // slots without a cast error.
    super(bindingComponent, view, 0
        , (Button) objects[11]
        , (ImageView) objects[3]
        , (Button) objects[10]
        , (DocScannerView) objects[4]
        , (ImageView) objects[6]
        , (ConstraintLayout) objects[5]
        , (Button) objects[9]
        , (Button) objects[8]
        , (TextView) objects[2]
        , (ConstraintLayout) objects[1]
        , (ConstraintLayout) objects[7]
        );
    // rootView is slot 0, distinct from the inherited rootLayout in slot 7.
    this.rootView = (ConstraintLayout) objects[0];
    // The tag on slot 0 is cleared before setRootTag(view) links the root to this binding.
    this.rootView.setTag(null);
    setRootTag(view);
    invalidateAll();
  }

  /**
   * No binding expressions exist, so this only marks the binding clean for hasPendingBindings().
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
   * Marks bit 0 dirty, then calls requestRebind() outside the lock.
   */
  @Override
  public void invalidateAll() {
    synchronized(this) {
      dirtyFlags = 0x1L;
    }
    requestRebind();
  }

  /**
   * Rejects every variable id, since none are declared.
   */
  @Override
  public boolean setVariable(int variableId, Object variable) {
    return false;
  }

  /**
   * No observable fields are watched, so nothing here requests a rebind.
   */
  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
}
