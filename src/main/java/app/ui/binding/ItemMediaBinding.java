/*
 * Holds a grid cell's thumbnail and, as a nested ItemTypeFileBinding, the overlay included from
 * item_type_file. Inflation of item_photo_checkbox goes from the short inflate, through the
 * default binding component, to ViewDataBinding.inflateInternal, which builds both bindings
 * together.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.brarovex.qshare.R;

/**
 * Binds one grid cell of item_photo_checkbox: the thumbnail and the selection overlay included
 * from item_type_file, whose root visibility shows the checked state.
 */
public abstract class ItemMediaBinding extends ViewDataBinding {
  public final ItemTypeFileBinding selectionOverlay;

  public final ImageView thumbnailImage;

  protected ItemMediaBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ItemTypeFileBinding selectionOverlay, ImageView thumbnailImage) {
    super(_bindingComponent, _root, _localFieldCount);
    this.selectionOverlay = selectionOverlay;
    this.thumbnailImage = thumbnailImage;
  }

  /**
   * attachToRoot follows LayoutInflater: true adds the cell to root, false returns it unattached
   * with root's layout parameters.
   */
  public static ItemMediaBinding inflate(final LayoutInflater inflater, final ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static ItemMediaBinding inflate(final LayoutInflater inflater, final ViewGroup root,
      boolean attachToRoot, final Object bindingComponent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.item_photo_checkbox, root, attachToRoot, bindingComponent);
  }

}
