package com.selnovio.fiberizer;

/**
 * Blocks user input while a long operation runs. Blocking does not nest: one unblock clears any
 * number of earlier blocks.
 */
public interface UserInteractionBlocker {

    void blockInteraction();

    void unblockInteraction();

    boolean isBlockInteraction();

}
