/*
 * Data-binding holder for the dialog_preview layout, keeping four views as public final fields.
 * The single-argument inflate supplies the default component and delegates to the deprecated
 * overload, which inflates with no parent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.brarovex.qshare.R;

public abstract class CardInfoBinding extends ViewDataBinding {
  public final TextView footerText;

  public final ImageView iconImage;

  public final TextView subtitleText;

  public final TextView titleText;

  /**
   * Three parameters are TextViews, so a subclass must pass them in exactly this position order
   * for each to reach its field.
   */
  protected CardInfoBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView footerText, TextView subtitleText, ImageView iconImage, TextView titleText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.footerText = footerText;
    this.iconImage = iconImage;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
  }

  public static CardInfoBinding inflate(final LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static CardInfoBinding inflate(final LayoutInflater inflater,
      final Object bindingComponent) {
    // The returned binding's root has no parent until the caller adds it somewhere.
    return ViewDataBinding.inflateInternal(inflater, R.layout.dialog_preview, null, false, bindingComponent);
  }

}
