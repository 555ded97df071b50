/*
 * Records a project's recent editing history. Callers post events to an unbounded channel, and one
 * coroutine handles them in order, turning each into an entry in a bounded queue. A mergeable
 * event is held in a single deferred slot, and later events are merged into it until a failed
 * merge, an atomic event or a Flush stores it. recentChanges reads the queue plus the
 * still-pending deferred entry under the same mutex.
 */
package com.intellij.code.provenance.core.llm.nes.events

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Service(Service.Level.PROJECT)
internal class RecentHistoryEventsImpl(val project: Project, scope: CoroutineScope) : RecentHistoryEvents {
    companion object {
        private val log = Logger.getInstance(RecentHistoryEventsImpl::class.java)

        fun getInstance(project: Project): RecentHistoryEventsImpl =
            project.service<RecentHistoryEventsImpl>()
    }

    /**
     * With unlimited capacity, trySend fails only once the channel is closed, so add never
     * suspends its caller.
     */
    internal val processChannel: Channel<RecentHistoryEvent> = Channel(Channel.UNLIMITED)
    private val entries = BoundedQueue<RecentHistoryEntry>(1000)

    // Mergeable event held back so that following events can be merged into it
    @Volatile private var deferred : RecentHistoryEvent.Mergeable? = null
    /**
     * Guards entries and the clearing of deferred against recentChanges; deferred is otherwise
     * written only by the single consumer coroutine.
     */
    private val syncWithDeferredLock = Mutex()

    init {
        scope.launch {
            processChannel.consumeAsFlow().collect {
                // Errors are logged per event, so one failing event does not end the collector and
                // drop all later events.
                try {
                    process(it)
                } catch (t: Throwable) {
                    log.error(t)
                }
            }
        }
    }

    internal fun add(event: RecentHistoryEvent) {
        val result = processChannel.trySend(event)
        if (!result.isSuccess) {
            log.error("Failed to process provenance event")
        }
    }

    private suspend fun process(event: RecentHistoryEvent) {
        when(event) {
            RecentHistoryEvent.Flush -> {
                saveDeferred()
            }
            is RecentHistoryEvent.Atomic -> {
                // The pending merge is stored first so that entries stay in arrival order.
                saveDeferred()
                syncWithDeferredLock.withLock { entries.add(event.entry) }
            }
            is RecentHistoryEvent.Mergeable -> {
                // The volatile field is read once so the null check and tryMerge see the same
                // object.
                val deferred = deferred
                if (deferred == null) {
                    this.deferred = event
                } else {
                    // If the pending event absorbs the new one, nothing is stored yet; otherwise
                    // the pending event is stored and the new one becomes pending.
                    if (!deferred.tryMerge(event)) {
                        saveDeferred()
                        this.deferred = event
                    }
                }
            }
        }
    }

    private suspend fun saveDeferred() {
        val entryToSave = deferred ?: return

        syncWithDeferredLock.withLock {
            with(entryToSave.entry) {
                // None entries are discarded, but the slot is still cleared.
                if (this != RecentHistoryEntry.None) {
                    entries.add(this)
                }
                deferred = null
            }
        }
    }

    override suspend fun recentChanges(): List<RecentHistoryEntry> {
        syncWithDeferredLock.withLock {
            val entries = entries.toList()
            // The deferred entry is appended last because it is the newest change not yet in the
            // queue.
            val deferredEntry = deferred?.entry
            return if (deferredEntry != null && deferredEntry != RecentHistoryEntry.None) {
                entries + deferredEntry
            } else entries
        }
    }
}
