package binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.ui.binding.CastItemBinding;

import com.brarovex.qshare.R;

/**
 * The layout has no variables, so binding only clears the dirty flag.
 */
public class ItemCastBindingImpl extends CastItemBinding {

  /**
   * Slot 0 is the root, which carries the tag layout/item_cast_0.
   */
  private static final SparseIntArray viewIdIndexes = new SparseIntArray();
  static {
    viewIdIndexes.put(R.id.name_text, 1);
    viewIdIndexes.put(R.id.visibility_icon, 2);
    viewIdIndexes.put(R.id.state_icon, 3);
    viewIdIndexes.put(R.id.more_button, 4);
    viewIdIndexes.put(R.id.type_icon, 5);
    viewIdIndexes.put(R.id.active_indicator, 6);
    viewIdIndexes.put(R.id.finished_view, 7);
    viewIdIndexes.put(R.id.pending_view, 8);
  }
  private long dirtyFlags = -1;

  public ItemCastBindingImpl(DataBindingComponent bindingComponent, View view) {
    this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 9, null, viewIdIndexes));
  }

  private ItemCastBindingImpl(DataBindingComponent bindingComponent, View view, Object[] objects) {
    super(bindingComponent, view, 0
        , (TextView) objects[1]
        , (ImageView) objects[2]
        , (ImageView) objects[3]
        , (ImageView) objects[4]
        , (ImageView) objects[5]
        , (View) objects[6]
        , (View) objects[7]
        , (View) objects[8]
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
