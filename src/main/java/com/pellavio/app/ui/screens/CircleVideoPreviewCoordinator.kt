package com.pellavio.app.ui.screens

import java.util.LinkedHashSet
import kotlin.collections.ArrayDeque

/**
 * Координатор ограничения количества одновременно играющих круглых видео.
 *
 * Политика: в любой момент времени не более [MAX_CONCURRENT] видео играют
 * одновременно. Приоритетный пузырь приостанавливает все прочие воспроизведения,
 * пока приоритет не будет снят.
 */
internal object CircleVideoPreviewCoordinator {
    /**
     * With two slots taken, a third request waits in the queue until one of them is released.
     */
    private const val MAX_CONCURRENT = 2

    /**
     * While this is set, requests from other ids are queued rather than granted, and promoteNext
     * does nothing.
     */
    private var priorityId: String? = null
    private val active = LinkedHashSet<String>()
    private val waiting = ArrayDeque<String>()
    /**
     * Callbacks run while the object lock is held.
     */
    private val grantCallbacks = HashMap<String, () -> Unit>()
    private val suspendCallbacks = HashMap<String, () -> Unit>()

    /** Запрашиваем разрешение на воспроизведение. [onGrant] вызывается немедленно если место есть. */
    @Synchronized
    fun request(id: String, onGrant: () -> Unit, onSuspend: () -> Unit = {}) {
        // The callbacks are stored even when the request must wait, so promoteNext can grant it
        // later.
        grantCallbacks[id] = onGrant
        suspendCallbacks[id] = onSuspend

        // Если есть приоритетный пузырь и это не он — ждём
        if (priorityId != null && priorityId != id) {
            if (!waiting.contains(id)) waiting.addLast(id)
            return
        }

        // Если этот id уже в активных — повторно подтверждаем разрешение
        if (active.contains(id)) {
            // A repeated request from an active id is granted again without taking another slot.
            onGrant()
            return
        }

        if (active.size < MAX_CONCURRENT) {
            active.add(id)
            onGrant()
        } else {
            // An id holds at most one place in the queue.
            if (!waiting.contains(id)) waiting.addLast(id)
        }
    }

    /** Освобождаем слот. Следующий из очереди получает слот (если нет приоритетного пузыря). */
    @Synchronized
    fun release(id: String) {
        val wasActive = active.remove(id)
        waiting.remove(id)
        grantCallbacks.remove(id)
        suspendCallbacks.remove(id)
        // Если это был приоритетный пузырь — снимаем приоритет и стартуем следующего
        if (priorityId == id) {
            priorityId = null
            promoteNext()
        } else if (wasActive) {
            promoteNext()
        }
    }

    /**
     * Отмечаем [id] как приоритетный воспроизводимый пузырь.
     * Все другие активные воспроизведения приостанавливаются.
     */
    @Synchronized
    fun beginPriority(id: String) {
        priorityId = id
        // Приостанавливаем все активные кроме id
        val others = active.filter { it != id }
        // Suspended ids resume ahead of later requests once the priority ends.
        others.forEach { otherId ->
            active.remove(otherId)
            suspendCallbacks[otherId]?.invoke()
            // Возвращаем приостановленное в начало очереди
            if (!waiting.contains(otherId)) waiting.addFirst(otherId)
        }
        // id тоже в active
        active.add(id)
    }

    /** Снимаем приоритет. */
    @Synchronized
    fun endPriority(id: String) {
        // Only the priority holder can end it, and its callbacks stay registered.
        if (priorityId == id) {
            priorityId = null
            active.remove(id)
            promoteNext()
        }
    }

    private fun promoteNext() {
        if (priorityId != null) return  // приоритетный ещё активен
        while (active.size < MAX_CONCURRENT && waiting.isNotEmpty()) {
            val nextId = waiting.removeFirst()
            // An id released while waiting has no callback, so it is dropped and the loop goes on.
            val cb = grantCallbacks[nextId] ?: continue
            active.add(nextId)
            cb()
        }
    }
}
