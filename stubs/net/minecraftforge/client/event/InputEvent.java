// Stand-in for Forge's InputEvent (the game can't be had here): only what this mod uses.
package net.minecraftforge.client.event;

import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    public static class MouseScrollingEvent extends InputEvent {
        private final double scrollDelta;
        private final double mouseX;
        private final double mouseY;

        public MouseScrollingEvent(double scrollDelta, double mouseX, double mouseY) {
            this.scrollDelta = scrollDelta;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        @Override
        public boolean isCancelable() {
            return true;
        }

        public double getScrollDelta() {
            return scrollDelta;
        }
    }

    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final boolean useItem;
        private final InteractionHand hand;
        private boolean handSwing = true;

        /** useItem: the key is the use key (else the attack or pick key). */
        public InteractionKeyMappingTriggered(boolean useItem, InteractionHand hand) {
            this.useItem = useItem;
            this.hand = hand;
        }

        @Override
        public boolean isCancelable() {
            return true;
        }

        public boolean isUseItem() {
            return useItem;
        }

        /**
         * Nothing reads this flag here; in Forge, shouldSwingHand returns it and decides whether
         * the hand swings when the event is cancelled.
         */
        public void setSwingHand(boolean value) {
            this.handSwing = value;
        }
    }
}
