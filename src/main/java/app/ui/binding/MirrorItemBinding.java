/*
 * Holds the views of item_mirror for one Mirror tab row: the name, touch and annotation buttons, a
 * menu button and dividers before and after. The three-argument inflate supplies the default
 * binding component to the four-argument one. That form passes the layout id to
 * ViewDataBinding.inflateInternal and returns the binding built for it.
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
 * One client row of the Mirror tab of the host screen. Layout item_mirror; the fields are set once, in the constructor.
 */
public abstract class MirrorItemBinding extends ViewDataBinding {
  public final TextView nameText;

  public final ImageView touchButton;

  public final ImageView annotationButton;

  public final ImageView menuButton;

  public final View firstDivider;

  public final View lastDivider;

  protected MirrorItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView nameText, ImageView touchButton, ImageView annotationButton, ImageView menuButton, View firstDivider, View lastDivider) {
    super(_bindingComponent, _root, _localFieldCount);
    this.nameText = nameText;
    this.touchButton = touchButton;
    this.annotationButton = annotationButton;
    this.menuButton = menuButton;
    this.firstDivider = firstDivider;
    this.lastDivider = lastDivider;
  }

  /**
   * As in LayoutInflater, a true attachToRoot adds the row to root, while false returns it
   * unattached.
   */
  public static MirrorItemBinding inflate(final LayoutInflater inflater,
      final ViewGroup root, final boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static MirrorItemBinding inflate(final LayoutInflater inflater,
      final ViewGroup root, final boolean attachToRoot,
      final Object bindingComponent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.item_mirror, root, attachToRoot, bindingComponent);
  }

}
