/*
 * Holds the views of item_connected for one Connect tab row: the name, an action icon, a menu
 * button and a trailing divider. The three-argument inflate uses the default binding component and
 * calls the deprecated four-argument form, which passes the layout id to
 * ViewDataBinding.inflateInternal.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.brarovex.qshare.R;

/**
 * One client row of the Connect tab of the host screen. Layout item_connected; the fields are set once, in the constructor.
 */
public abstract class ConnectedItemBinding extends ViewDataBinding {
  public final TextView nameText;

  public final ImageView actionIcon;

  public final ImageView menuButton;

  public final View lastDivider;

  protected ConnectedItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView nameText, ImageView actionIcon, ImageView menuButton, View lastDivider) {
    super(_bindingComponent, _root, _localFieldCount);
    this.nameText = nameText;
    this.actionIcon = actionIcon;
    this.menuButton = menuButton;
    this.lastDivider = lastDivider;
  }

  /**
   * As with LayoutInflater, a true attachToRoot adds the inflated row to root, and false only
   * borrows root's layout parameters.
   */
  public static ConnectedItemBinding inflate(final LayoutInflater inflater,
      final ViewGroup root, final boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static ConnectedItemBinding inflate(final LayoutInflater inflater,
      final ViewGroup root, final boolean attachToRoot,
      final Object bindingComponent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.item_connected, root, attachToRoot, bindingComponent);
  }

}
