/*
 * Keeps a per-thread stack of spell-hit scopes, so code running during a hit can ask for the
 * target's f_19802_ ticks to be shortened afterwards. open pushes a State linked to the previous
 * one and returns a Scope whose close pops it. requestIFrameReduction affects only the innermost
 * scope, and only for that scope's target. runWithClearedIFrames zeroes f_19802_ and the last-hurt
 * value and runs the operation in a new scope. It then restores last-hurt and sets f_19802_ to its
 * saved value minus the largest reduction requested.
 */
package com.belbevan.mia.combat;

import com.belbevan.mia.mixin.accessor.LivingEntityAccessor;

import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

/** Tracks the entity currently being hit by a spell and any i-frame reduction requested during that hit. */
public final class SpellIFrameContext {
    /**
     * Thread-local, so a scope opened on one thread is invisible to others.
     */
    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

    private SpellIFrameContext() {
    }

    public static Scope open(LivingEntity target) {
        State previous = CURRENT.get();
        State current = new State(target, previous);
        CURRENT.set(current);
        return new Scope(current);
    }

    public static boolean isActiveFor(LivingEntity target) {
        State state = CURRENT.get();
        // Compares by identity, not equality.
        return state != null && state.target == target;
    }

    public static void requestIFrameReduction(LivingEntity target, int ticks) {
        State state = CURRENT.get();
        if (state != null && state.target == target && ticks > 0) {
            // Repeated requests keep the largest value rather than the sum: requests of 3 and 5
            // ticks give 5.
            state.requestedReduction = Math.max(state.requestedReduction, ticks);
        }
    }

    public static boolean runWithClearedIFrames(LivingEntity target,
            BooleanSupplier operation) {
        int previousInvulnerableTime = target.f_19802_;
        LivingEntityAccessor accessor = (LivingEntityAccessor) target;
        float previousLastHurt = accessor.mia$getLastHurt();
        Scope scope = open(target);
        try {
            target.f_19802_ = 0;
            accessor.mia$setLastHurt(0.0F);
            return operation.getAsBoolean();
        } finally {
            // The reduction is read before close pops the state. Example: a saved f_19802_ of 10
            // with a request of 4 restores 6, while a request of 15 is floored at 0.
            int reduction = scope.requestedReduction();
            scope.close();
            target.f_19802_ = Math.max(0, previousInvulnerableTime - reduction);
            // Last-hurt goes back to the saved value whatever the operation wrote.
            accessor.mia$setLastHurt(previousLastHurt);
        }
    }

    public static final class Scope implements AutoCloseable {
        private final State state;
        private boolean closed;

        private Scope(State state) {
            this.state = state;
        }

        public int requestedReduction() {
            return state.requestedReduction;
        }

        @Override
        public void close() {
            // Repeated closes return early, so only the first one restores the previous state.
            if (closed) {
                return;
            }
            closed = true;
            // At the outermost scope the thread's slot is removed rather than set to null.
            if (state.previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(state.previous);
            }
        }
    }

    private static final class State {
        private final LivingEntity target;
        @Nullable
        private final State previous;
        private int requestedReduction;

        private State(LivingEntity target, @Nullable State previous) {
            this.target = target;
            this.previous = previous;
        }
    }
}
