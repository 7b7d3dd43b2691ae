package androidx.databinding;

/**
 * The binding component the data-binding compiler generates per app, written by hand here
 * because the app is built without that compiler. The app declares no instance binding
 * adapters, so it has no getters; the bindings only pass it through.
 */
public interface DataBindingComponent {
}
