package binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.brarovex.qshare.R;

import app.ui.binding.ItemMediaBinding;
import app.ui.binding.ItemTypeFileBinding;

public class ItemPhotoCheckboxBindingImpl extends ItemMediaBinding {

  /**
   * Slot 1 is the included item_type_file overlay, slot 2 the thumbnail.
   */
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = new ViewDataBinding.IncludedLayouts(3);
    sIncludes.setIncludes(0, new String[] {"item_type_file"}, new int[] {1},
        new int[] {R.layout.item_type_file});
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.iv_photo_thumbnail, 2);
  }

  /**
   * -1 keeps hasPendingBindings() true until executeBindings() clears it.
   */
  private long dirtyFlags = -1;

  private final FrameLayout rootLayout;

  public ItemPhotoCheckboxBindingImpl(DataBindingComponent bindingComponent, View view) {
    this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 3, sIncludes, sViewsWithIds));
  }

  private ItemPhotoCheckboxBindingImpl(DataBindingComponent bindingComponent, View view,
      Object[] objects) {
    // The included overlay is observed as local field 0.
    super(bindingComponent, view, 1
        , (ItemTypeFileBinding) objects[1]
        , (ImageView) objects[2]
        );
    setContainedBinding(this.selectionOverlay);
    this.rootLayout = (FrameLayout) objects[0];
    this.rootLayout.setTag(null);
    setRootTag(view);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      dirtyFlags = 0x2L;
    }
    selectionOverlay.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    return selectionOverlay.hasPendingBindings();
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    if (localFieldId == 0) {
      synchronized(this) {
        dirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      dirtyFlags = 0;
    }
    executeBindingsOn(selectionOverlay);
  }
}
