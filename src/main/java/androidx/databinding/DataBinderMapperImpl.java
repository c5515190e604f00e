package androidx.databinding;

/**
 * The merged mapper that DataBindingUtil loads by this name, as the data-binding compiler
 * generates it: it hands on to the app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.brarovex.qshare.DataBinderMapperImpl());
  }
}
