/*
 * Holds the title and saved mark of item_search_host. The short inflate fills in the default
 * binding component and calls the longer one, which has ViewDataBinding.inflateInternal inflate
 * that layout and return its binding.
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
 * A host row of the search list: the title and the mark of a saved (favourite) host.
 */
public abstract class ItemBinding extends ViewDataBinding {
  public final TextView titleText;

  public final ImageView savedMark;

  protected ItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView titleText, ImageView savedMark) {
    super(_bindingComponent, _root, _localFieldCount);
    this.titleText = titleText;
    this.savedMark = savedMark;
  }

  /**
   * With attachToRoot false the row is only measured against root's layout parameters and is left
   * for the caller to attach.
   */
  public static ItemBinding inflate(final LayoutInflater inflater,
      final ViewGroup root, final boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static ItemBinding inflate(final LayoutInflater inflater,
      final ViewGroup root, final boolean attachToRoot,
      final Object bindingComponent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.item_search_host, root, attachToRoot, bindingComponent);
  }
}
