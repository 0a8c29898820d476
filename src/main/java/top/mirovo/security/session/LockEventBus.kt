package top.mirovo.security.session

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * LockEventBus – глобальная шина событий сессии.
 *
 * Публикация события:
 *   LockEventBus.publish(LockEvent.Locked(reason))
 *
 * Any activity that needs to react subscribes:
 *   LockEventBus.events.observe(this) { event -> ... }
 *
 * Used by SessionAwareActivity to react instantly to session events
 * without polling.
 */
object LockEventBus {

    sealed class LockEvent {
        data class Locked(val reason: String) : LockEvent()
        object Unlocked : LockEvent()
        object SensitiveRequired : LockEvent()
    }

    private val _events = MutableLiveData<LockEvent>()
    val events: LiveData<LockEvent> = _events

    fun publish(event: LockEvent) {
        // postValue keeps only the latest value, so events posted in quick succession can collapse
        // into one. A new observer immediately receives the last event posted.
        _events.postValue(event)
    }
}
