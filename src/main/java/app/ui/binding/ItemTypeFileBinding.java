/*
 * Abstract binding with no fields beyond its root; the constructor only passes its arguments on to
 * ViewDataBinding.
 */
package app.ui.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Binds item_type_file, the check overlay drawn over a selected grid cell. Only its root is used.
 */
public abstract class ItemTypeFileBinding extends ViewDataBinding {

  protected ItemTypeFileBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

}
