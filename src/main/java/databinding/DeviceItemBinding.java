package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.brarovex.qshare.R;

/**
 * A BLE device row: itemLayout is the clickable root and deviceName its text.
 */
public abstract class DeviceItemBinding extends ViewDataBinding {
  public final TextView deviceName;

  public final ConstraintLayout itemLayout;

  protected DeviceItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView deviceName, ConstraintLayout itemLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.deviceName = deviceName;
    this.itemLayout = itemLayout;
  }

  public static DeviceItemBinding inflate(final LayoutInflater inflater,
      final ViewGroup root, final boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static DeviceItemBinding inflate(final LayoutInflater inflater,
      final ViewGroup root, final boolean attachToRoot,
      final Object bindingComponent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.item_ble_device, root, attachToRoot, bindingComponent);
  }
}
