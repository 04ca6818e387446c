/*
 * Stores a Runnable handed in at construction; it schedules and runs nothing itself.
 */
package com.mivorio.dev230101.app214420;

/**
 * Keeps the task a blink timer would run at each tick. Nothing starts it: the screen only creates
 * one.
 */
final class BlinkTimer {

    private final Runnable task;

    BlinkTimer(Runnable task) {
        this.task = task;
    }
}
