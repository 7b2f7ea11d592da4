/*
 * Implements the data binding mapper for this module with empty layout tables, so it resolves no
 * layouts of its own and returns null bindings, while collectDependencies hands lookups on to the
 * base adapters mapper. Both getDataBinder overloads check the view tag only for layout ids found
 * in INTERNAL_LAYOUT_ID_LOOKUP.
 */
package com.caltanix.sdk.social.daldazo;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  public DataBinderMapperImpl() {
  }

  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // SparseIntArray.get yields 0 for an absent key, so an unknown layoutId skips the tag check
    // and falls through to null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if (localizedLayoutId > 0) {
      Object tag = view.getTag();
      if (tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty array returns null before views[0] is read.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if (localizedLayoutId > 0) {
      Object tag = views[0].getTag();
      if (tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Unknown tags, like null, map to 0.
    Integer tmpVal = LayoutIds.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  public String convertBrIdToString(int localId) {
    // Only BR id 0 maps to "_all"; SparseArray.get returns null for any other id.
    String tmpVal = BrIds.sKeys.get(localId);
    return tmpVal;
  }

  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class BrIds {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class LayoutIds {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(0);
  }
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);
}
