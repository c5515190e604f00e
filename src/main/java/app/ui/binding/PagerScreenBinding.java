/*
 * Data-binding holder for the fragment_photo_edit layout, keeping six views in public final
 * fields, among them a ViewPager and an ImageButton. The single-argument inflate supplies the
 * default binding component and delegates to the deprecated overload, which inflates with no
 * parent and returns the concrete binding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.brarovex.qshare.R;

public abstract class PagerScreenBinding extends ViewDataBinding {
  public final ImageView backIcon;

  public final ImageButton menuButton;

  public final ViewPager contentPager;

  public final ConstraintLayout rootLayout;

  public final TextView subtitleText;

  public final TextView titleText;

  /**
   * Two TextViews, subtitleText and titleText, sit next to each other, so their order here alone
   * decides which field each fills.
   */
  protected PagerScreenBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView backIcon, ImageButton menuButton, TextView subtitleText, TextView titleText,
      ConstraintLayout rootLayout, ViewPager contentPager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.backIcon = backIcon;
    this.menuButton = menuButton;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
    this.rootLayout = rootLayout;
    this.contentPager = contentPager;
  }

  public static PagerScreenBinding inflate(final LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static PagerScreenBinding inflate(final LayoutInflater inflater,
      final Object bindingComponent) {
    // With no parent passed, the caller must attach getRoot() to a container.
    return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_photo_edit, null, false, bindingComponent);
  }

}
