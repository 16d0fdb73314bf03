package org.lorvitix.event;

/**
 * Базовый слушатель событий.
 */
public interface EventListener {
}
