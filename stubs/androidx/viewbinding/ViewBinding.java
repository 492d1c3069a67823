// Stand-in for androidx.viewbinding, which no registry here serves: the interface that view
// bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
  View getRoot();
}
