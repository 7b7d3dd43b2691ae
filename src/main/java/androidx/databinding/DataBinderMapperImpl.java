package androidx.databinding;

/**
 * The root mapper DataBindingUtil instantiates by this name, written by hand here because the app
 * is built without the data-binding compiler (which generates it per app). It delegates to the
 * app's mapper; that mapper's collectDependencies adds the base adapters' mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new control.smart.expensemanager.DataBinderMapperImpl());
  }
}
