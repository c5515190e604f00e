package binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.ui.binding.MirrorItemBinding;

import com.brarovex.qshare.R;

/**
 * The layout has no variables, so binding only clears the dirty flag.
 */
public class ItemMirrorBindingImpl extends MirrorItemBinding {

  /**
   * Slot 0 is the root, which carries the tag layout/item_mirror_0.
   */
  private static final SparseIntArray viewIdIndexes = new SparseIntArray();
  static {
    viewIdIndexes.put(R.id.name_text, 1);
    viewIdIndexes.put(R.id.touch_button, 2);
    viewIdIndexes.put(R.id.annotation_button, 3);
    viewIdIndexes.put(R.id.menu_button, 4);
    viewIdIndexes.put(R.id.first_divider, 5);
    viewIdIndexes.put(R.id.last_divider, 6);
  }
  private long dirtyFlags = -1;

  public ItemMirrorBindingImpl(DataBindingComponent bindingComponent, View view) {
    this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 7, null, viewIdIndexes));
  }

  private ItemMirrorBindingImpl(DataBindingComponent bindingComponent, View view, Object[] objects) {
    super(bindingComponent, view, 0
        , (TextView) objects[1]
        , (ImageView) objects[2]
        , (ImageView) objects[3]
        , (ImageView) objects[4]
        , (View) objects[5]
        , (View) objects[6]
        );
    ((View) objects[0]).setTag(null);
    setRootTag(view);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      dirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      return dirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      dirtyFlags = 0;
    }
  }
}
