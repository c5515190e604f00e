/*
 * Maps Android layout resources to the binding classes that bind them, for the androidx data
 * binding library. A layout resource ID is first translated through a static table into a small
 * local number, which picks a switch case. That case checks the root view's tag string before it
 * constructs the binding, so a view whose tag names a different layout is rejected. The reverse
 * direction, from tag string back to resource ID, uses a separate map that is built on first use.
 * A one-entry table turns binding variable IDs into names, and collectDependencies returns the
 * library mapper this one works alongside.
 */
package com.brarovex.qshare;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import binding.ActivityMainBindingImpl;
import app.ui.binding.CameraPreviewBindingImpl;
import app.ui.binding.CardInfoBindingImpl;
import app.ui.binding.DocScanBindingImpl;
import binding.ItemBleDeviceBindingImpl;
import binding.ItemCastBindingImpl;
import binding.ItemConnectedBindingImpl;
import binding.ItemHistoryBindingImpl;
import binding.ItemHomeHostBindingImpl;
import binding.ItemMirrorBindingImpl;
import binding.ItemPhotoCheckboxBindingImpl;
import binding.ItemSearchHostBindingImpl;
import binding.ItemTypeFileBindingImpl;
import app.ui.binding.ListScreenBindingImpl;
import app.ui.binding.PagerScreenBindingImpl;
import app.ui.binding.RefreshListBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Local numbers 1 to 16, one per bound layout, used only as switch keys. They must stay
     * positive and unique because getDataBinder treats 0, the SparseIntArray default for a missing
     * key, as a layout this mapper does not handle.
     */
    private static final int LAYOUT_ACTIVITYMAIN = 1;
    private static final int LAYOUT_CAMERAPREVIEW = 6;
    private static final int LAYOUT_CARDINFO = 2;
    private static final int LAYOUT_DOCSCAN = 7;
    private static final int LAYOUT_ITEMBLEDEVICE = 8;
    private static final int LAYOUT_ITEMCAST = 9;
    private static final int LAYOUT_ITEMCONNECTED = 10;
    private static final int LAYOUT_ITEMHISTORY = 11;
    private static final int LAYOUT_ITEMHOMEHOST = 12;
    private static final int LAYOUT_ITEMMIRROR = 13;
    private static final int LAYOUT_ITEMPHOTOCHECKBOX = 14;
    private static final int LAYOUT_ITEMSEARCHHOST = 15;
    private static final int LAYOUT_ITEMTYPEFILE = 16;
    private static final int LAYOUT_LISTSCREEN = 3;
    private static final int LAYOUT_PAGERSCREEN = 4;
    private static final int LAYOUT_REFRESHLIST = 5;
    /**
     * Resource ID to local number, sized for the 16 entries put in the static block below.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(16);

    static {
        // Entries follow the layout file names in alphabetical order, which is why the numbers run
        // 1 to 16 here while the constants above are listed in another order. For example,
        // fragment_rtsp_camera is sixth alphabetically and so gets 6 through LAYOUT_CAMERAPREVIEW.
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_preview, LAYOUT_CARDINFO);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_ble_search, LAYOUT_LISTSCREEN);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_photo_edit, LAYOUT_PAGERSCREEN);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_photo_lib, LAYOUT_REFRESHLIST);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_rtsp_camera, LAYOUT_CAMERAPREVIEW);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_scan_doc, LAYOUT_DOCSCAN);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_ble_device, LAYOUT_ITEMBLEDEVICE);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_cast, LAYOUT_ITEMCAST);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_connected, LAYOUT_ITEMCONNECTED);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_history, LAYOUT_ITEMHISTORY);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_host, LAYOUT_ITEMHOMEHOST);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_mirror, LAYOUT_ITEMMIRROR);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_photo_checkbox, LAYOUT_ITEMPHOTOCHECKBOX);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_search_host, LAYOUT_ITEMSEARCHHOST);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_type_file, LAYOUT_ITEMTYPEFILE);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // The capacity of 1 matches the single dependency added next: the base-adapters mapper
        // from the data binding library, which a caller can consult for layouts this mapper
        // returns null for.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // An unknown layout ID yields 0 here, skips the switch and falls through to return null.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if(localizedLayoutId > 0) {
            // A known layout whose view has no tag throws instead of returning null, so a caller
            // cannot mistake it for a layout this mapper does not support.
            Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case LAYOUT_ACTIVITYMAIN: {
                    // Only the exact tag for variant _0 is accepted. For example, a view tagged
                    // "layout/item_cast_0" passed with R.layout.activity_main gets local number 1,
                    // fails this equals check and throws IllegalArgumentException naming
                    // activity_main and the received tag. Every case below follows the same
                    // pattern with its own tag and binding class.
                    if("layout/activity_main_0".equals(tag)) {
                        return new ActivityMainBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
                }
                case LAYOUT_CARDINFO: {
                    if("layout/dialog_preview_0".equals(tag)) {
                        return new CardInfoBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_preview is invalid. Received: " + tag);
                }
                case LAYOUT_LISTSCREEN: {
                    if("layout/fragment_ble_search_0".equals(tag)) {
                        return new ListScreenBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_ble_search is invalid. Received: " + tag);
                }
                case LAYOUT_PAGERSCREEN: {
                    if("layout/fragment_photo_edit_0".equals(tag)) {
                        return new PagerScreenBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_photo_edit is invalid. Received: " + tag);
                }
                case LAYOUT_REFRESHLIST: {
                    if("layout/fragment_photo_lib_0".equals(tag)) {
                        return new RefreshListBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_photo_lib is invalid. Received: " + tag);
                }
                case LAYOUT_CAMERAPREVIEW: {
                    if("layout/fragment_rtsp_camera_0".equals(tag)) {
                        return new CameraPreviewBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_rtsp_camera is invalid. Received: " + tag);
                }
                case LAYOUT_DOCSCAN: {
                    if("layout/fragment_scan_doc_0".equals(tag)) {
                        return new DocScanBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_scan_doc is invalid. Received: " + tag);
                }
                case LAYOUT_ITEMBLEDEVICE: {
                    if("layout/item_ble_device_0".equals(tag)) {
                        return new ItemBleDeviceBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_ble_device is invalid. Received: " + tag);
                }
                case LAYOUT_ITEMCAST: {
                    if("layout/item_cast_0".equals(tag)) {
                        return new ItemCastBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_cast is invalid. Received: " + tag);
                }
                case LAYOUT_ITEMCONNECTED: {
                    if("layout/item_connected_0".equals(tag)) {
                        return new ItemConnectedBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_connected is invalid. Received: " + tag);
                }
                case LAYOUT_ITEMHISTORY: {
                    if("layout/item_history_0".equals(tag)) {
                        return new ItemHistoryBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_history is invalid. Received: " + tag);
                }
                case LAYOUT_ITEMHOMEHOST: {
                    if("layout/item_home_host_0".equals(tag)) {
                        return new ItemHomeHostBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_home_host is invalid. Received: " + tag);
                }
                case LAYOUT_ITEMMIRROR: {
                    if("layout/item_mirror_0".equals(tag)) {
                        return new ItemMirrorBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_mirror is invalid. Received: " + tag);
                }
                case LAYOUT_ITEMPHOTOCHECKBOX: {
                    if("layout/item_photo_checkbox_0".equals(tag)) {
                        return new ItemPhotoCheckboxBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_photo_checkbox is invalid. Received: " + tag);
                }
                case LAYOUT_ITEMSEARCHHOST: {
                    if("layout/item_search_host_0".equals(tag)) {
                        return new ItemSearchHostBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_search_host is invalid. Received: " + tag);
                }
                case LAYOUT_ITEMTYPEFILE: {
                    if("layout/item_type_file_0".equals(tag)) {
                        return new ItemTypeFileBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_type_file is invalid. Received: " + tag);
                }
            }
        }
        // Reached only for layout IDs absent from INTERNAL_LAYOUT_ID_LOOKUP, because every known
        // case either returns a binding or throws.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // This is the overload for layouts with several root views. A null or empty array returns
        // null before any lookup.
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        // For a known layout it only requires that the first root view has a tag. No case here
        // constructs a binding, so the result is null whenever no exception is thrown.
        if(localizedLayoutId > 0) {
            Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag maps to 0. So does any tag that is not in the table, for example
        // "layout/item_cast_1", because only the _0 variants are registered.
        if (tag == null) {
            return 0;
        }
        // The first access to InnerLayoutIdLookup triggers its static initializer, so the string
        // map is built only when a tag lookup is first needed.
        Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
        return tmpVal == null ? 0 : tmpVal;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Returns null for any ID other than BR._all, the only binding variable registered.
        String tmpVal = InnerBrLookup.sKeys.get(localId);
        return tmpVal;
    }

    /**
     * Holds the binding variable names. It is a separate nested class so the table loads only when
     * convertBrIdToString is first called.
     */
    private static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<String>(1);

        static {
            sKeys.put(BR._all, "_all");
        }
    }

    /**
     * Tag string to layout resource ID, the inverse of the tag checks in getDataBinder. Both must
     * list the same tags, or getLayoutId and getDataBinder will disagree about a layout.
     */
    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(16);

        static {
            sKeys.put("layout/activity_main_0", R.layout.activity_main);
            sKeys.put("layout/dialog_preview_0", R.layout.dialog_preview);
            sKeys.put("layout/fragment_ble_search_0", R.layout.fragment_ble_search);
            sKeys.put("layout/fragment_photo_edit_0", R.layout.fragment_photo_edit);
            sKeys.put("layout/fragment_photo_lib_0", R.layout.fragment_photo_lib);
            sKeys.put("layout/fragment_rtsp_camera_0", R.layout.fragment_rtsp_camera);
            sKeys.put("layout/fragment_scan_doc_0", R.layout.fragment_scan_doc);
            sKeys.put("layout/item_ble_device_0", R.layout.item_ble_device);
            sKeys.put("layout/item_cast_0", R.layout.item_cast);
            sKeys.put("layout/item_connected_0", R.layout.item_connected);
            sKeys.put("layout/item_history_0", R.layout.item_history);
            sKeys.put("layout/item_home_host_0", R.layout.item_home_host);
            sKeys.put("layout/item_mirror_0", R.layout.item_mirror);
            sKeys.put("layout/item_photo_checkbox_0", R.layout.item_photo_checkbox);
            sKeys.put("layout/item_search_host_0", R.layout.item_search_host);
            sKeys.put("layout/item_type_file_0", R.layout.item_type_file);
        }
    }
}
