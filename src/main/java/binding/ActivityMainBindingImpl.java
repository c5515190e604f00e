package binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.ui.binding.ActivityMainBinding;

public class ActivityMainBindingImpl extends ActivityMainBinding {

  /**
   * -1 keeps hasPendingBindings() true until executeBindings() clears it.
   */
  private long dirtyFlags = -1;

  public ActivityMainBindingImpl(DataBindingComponent bindingComponent, View view) {
    // One slot: the root.
    this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 1, null, null));
  }

  private ActivityMainBindingImpl(DataBindingComponent bindingComponent, View view,
      Object[] objects) {
    super(bindingComponent, view, 0);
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
