/*
 * Holds the views of item_cast for one Cast tab row and inflates that layout through the data
 * binding library. The three-argument inflate picks the default binding component and calls the
 * four-argument form. That form hands the item_cast layout id to ViewDataBinding.inflateInternal.
 * The binding that comes back must be of this type, or the generic return fails its cast.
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
 * One client row of the Cast tab of the host screen. Layout item_cast; the fields are set once, in the constructor.
 */
public abstract class CastItemBinding extends ViewDataBinding {
  public final TextView nameText;

  public final ImageView visibilityIcon;

  public final ImageView stateIcon;

  public final ImageView moreButton;

  public final ImageView typeIcon;

  public final View activeIndicator;

  public final View finishedView;

  public final View pendingView;

  protected CastItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView nameText, ImageView visibilityIcon, ImageView stateIcon, ImageView moreButton, ImageView typeIcon, View activeIndicator, View finishedView, View pendingView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.nameText = nameText;
    this.visibilityIcon = visibilityIcon;
    this.stateIcon = stateIcon;
    this.moreButton = moreButton;
    this.typeIcon = typeIcon;
    this.activeIndicator = activeIndicator;
    this.finishedView = finishedView;
    this.pendingView = pendingView;
  }

  /**
   * attachToRoot has LayoutInflater's meaning: true adds the row to root, while false only uses
   * root for the row's layout parameters.
   */
  public static CastItemBinding inflate(final LayoutInflater inflater,
      final ViewGroup root, final boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static CastItemBinding inflate(final LayoutInflater inflater,
      final ViewGroup root, final boolean attachToRoot,
      final Object bindingComponent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.item_cast, root, attachToRoot, bindingComponent);
  }

}
