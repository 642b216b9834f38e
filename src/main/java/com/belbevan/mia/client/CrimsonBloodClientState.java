/*
 * Keeps the last crimson blood amount and capacity sent to this client, with a flag that is false
 * until update runs and false again after clear. update floors negative inputs at 0, so update(-5,
 * 20) stores 0 and 20.
 */
package com.belbevan.mia.client;

public final class CrimsonBloodClientState {
    private static boolean available;
    private static int amount;
    private static int capacity;

    private CrimsonBloodClientState() {
    }

    public static void update(int newAmount, int newCapacity) {
        amount = Math.max(0, newAmount);
        capacity = Math.max(0, newCapacity);
        available = true;
    }

    public static void clear() {
        available = false;
        amount = 0;
        capacity = 0;
    }

    public static boolean isAvailable() {
        return available;
    }

    public static int amount() {
        return amount;
    }

    public static int capacity() {
        return capacity;
    }
}
