/*
 * Holds the state of a library screen that lists guides for the signed-in user, filtered by topic.
 * start shows the cached content for the current username, then calls refresh. refresh runs a
 * single sync job, writes its progress into the state and turns its result into a Status. A
 * LogoutEvent from AppNotifier calls reset, which cancels the job and clears the state.
 */
package org.galralix.app.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.galralix.core.data.storage.CorePreferences
import org.galralix.core.system.notifier.app.AppNotifier
import org.galralix.core.system.notifier.app.LogoutEvent

class LibraryViewModel(
    private val repository: LibraryRepository,
    private val preferences: CorePreferences,
    appNotifier: AppNotifier,
) : ViewModel() {
    /**
     * refresh sets Syncing(0, 0) before the repository reports any progress, so a total of zero
     * means the count is not known yet.
     */
    sealed interface Status {
        data class Syncing(val done: Int, val total: Int) : Status
        data object Idle : Status
        data object Offline : Status
        data object Failed : Status
    }

    data class UiState(
        val content: LibraryContent? = null,
        val status: Status = Status.Idle,
        val selectedTopic: String? = null,
        val openGuide: LibraryGuide? = null,
    ) {
        /**
         * A null selectedTopic shows every guide, and missing content gives an empty list.
         */
        val guides: List<LibraryGuide>
            get() = content?.snapshot?.guides.orEmpty()
                .filter { selectedTopic == null || it.topic == selectedTopic }

        /**
         * Gives an empty name when there is no content or no topic has this slug.
         */
        fun topicName(slug: String): String =
            content?.snapshot?.topics?.find { it.slug == slug }?.name.orEmpty()
    }

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * The username whose content is in the state; start checks it to skip reloading, and refresh
     * checks it to discard results for another user.
     */
    private var loadedFor: String? = null
    private var syncJob: Job? = null

    init {
        // Drop the page's state and any in-flight fetch on sign-out.
        viewModelScope.launch {
            appNotifier.notifier.collect { event ->
                if (event is LogoutEvent) reset()
            }
        }
    }

    fun start() {
        val username = preferences.user?.username ?: return
        // Skips only when this user is loaded and a sync job exists; reset clears both, so a later
        // start loads again.
        if (loadedFor == username && syncJob != null) return
        viewModelScope.launch {
            if (loadedFor != username) {
                loadedFor = username
                // Shows cached content while the network refresh runs.
                _state.update { it.copy(content = repository.cached(username)) }
            }
            refresh()
        }
    }

    fun refresh() {
        val username = preferences.user?.username ?: return
        // Cancels the earlier sync so that only the latest job writes results.
        syncJob?.cancel()
        _state.update { it.copy(status = Status.Syncing(0, 0)) }
        syncJob = viewModelScope.launch {
            val status = try {
                val fresh = repository.refresh(username) { done, total ->
                    _state.update {
                        // Progress is written only while the status is still Syncing; otherwise
                        // the state is left as it is.
                        if (it.status is Status.Syncing) it.copy(status = Status.Syncing(done, total))
                        else it
                    }
                }
                // If reset or another user's start has changed loadedFor, the fetched content is
                // dropped, but the status still becomes Idle.
                if (loadedFor == username) _state.update { it.copy(content = fresh) }
                Status.Idle
            } catch (e: CancellationException) {
                throw e
            } catch (e: LibraryException.SessionChanged) {
                // Leaves the status unchanged.
                return@launch // session changed, no status to report
            } catch (e: LibraryException.Offline) {
                Status.Offline
            } catch (e: Exception) {
                Status.Failed
            }
            _state.update { it.copy(status = status) }
        }
    }

    fun selectTopic(slug: String?) {
        _state.update { it.copy(selectedTopic = slug) }
    }

    fun openGuide(guide: LibraryGuide?) {
        _state.update { it.copy(openGuide = guide) }
    }

    /** Drops the page's state and in-flight fetch; called on logout. */
    internal fun reset() {
        syncJob?.cancel()
        syncJob = null
        loadedFor = null
        // Replacing the whole value clears the content, status, topic and open guide together.
        _state.value = UiState()
    }
}
