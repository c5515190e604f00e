/*
 * Holds the name text and selection icon of item_home_host for one receiver row. Inflation goes
 * through the four-argument inflate, which gives ViewDataBinding.inflateInternal that layout id
 * and returns the binding it builds.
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
 * One receiver row of the home screen's host list. Layout item_home_host; the fields are set once, in the constructor.
 */
public abstract class HostItemBinding extends ViewDataBinding {
  public final TextView nameText;

  public final ImageView selectedIcon;

  protected HostItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView nameText, ImageView selectedIcon) {
    super(_bindingComponent, _root, _localFieldCount);
    this.nameText = nameText;
    this.selectedIcon = selectedIcon;
  }

  /**
   * Uses the default binding component; attachToRoot decides, as in LayoutInflater, whether the
   * row is added to root.
   */
  public static HostItemBinding inflate(final LayoutInflater inflater,
      final ViewGroup root, final boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static HostItemBinding inflate(final LayoutInflater inflater,
      final ViewGroup root, final boolean attachToRoot,
      final Object bindingComponent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.item_home_host, root, attachToRoot, bindingComponent);
  }

}
