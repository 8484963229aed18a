/*
 * Gives typed access to an inflated player layout whose root view is a PlayerView. Both inflate
 * methods load the layout resource and pass the resulting view to bind, which wraps it.
 */
package org.galralix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;

import org.galralix.app.R;

public final class LibraryPlayerViewBinding implements ViewBinding {
  @NonNull
  private final PlayerView rootView;

  private LibraryPlayerViewBinding(@NonNull PlayerView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public PlayerView getRoot() {
    return rootView;
  }

  @NonNull
  public static LibraryPlayerViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LibraryPlayerViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that addView below alone decides attachment; parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.library_player_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LibraryPlayerViewBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root view must be a PlayerView, otherwise the cast throws ClassCastException.
    return new LibraryPlayerViewBinding((PlayerView) rootView);
  }
}
