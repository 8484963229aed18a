/*
 * Hosts the library screen as a Compose view, sharing the activity-scoped view model so its state
 * outlives this fragment, and calls start on every resume.
 */
package org.galralix.app.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.galralix.core.ui.theme.GalraLixTheme

class LibraryFragment : Fragment() {
    private val viewModel: LibraryViewModel by activityViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            // Releases the composition when the fragment's view tree is destroyed, rather than on
            // detach, so it follows the view's lifecycle.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                GalraLixTheme {
                    LibraryRoute(viewModel)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on each return to the foreground, so start is called repeatedly, not just
        // once.
        viewModel.start()
    }
}
