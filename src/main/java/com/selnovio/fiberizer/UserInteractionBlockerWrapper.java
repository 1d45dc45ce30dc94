package com.selnovio.fiberizer;

/**
 * Stands in for a blocker that is created later than the objects that need one. Until the actual
 * blocker is set, blocking does nothing and nothing reads as blocked.
 */
public final class UserInteractionBlockerWrapper implements UserInteractionBlocker {

    private UserInteractionBlocker actualInteractionBlocker;

    public void setActualInteractionBlocker(UserInteractionBlocker actualInteractionBlocker) {
        this.actualInteractionBlocker = actualInteractionBlocker;
    }

    @Override
    public void blockInteraction() {
        if (actualInteractionBlocker != null) {
            actualInteractionBlocker.blockInteraction();
        }
    }

    @Override
    public void unblockInteraction() {
        if (actualInteractionBlocker != null) {
            actualInteractionBlocker.unblockInteraction();
        }
    }

    @Override
    public boolean isBlockInteraction() {
        return actualInteractionBlocker != null && actualInteractionBlocker.isBlockInteraction();
    }

}
