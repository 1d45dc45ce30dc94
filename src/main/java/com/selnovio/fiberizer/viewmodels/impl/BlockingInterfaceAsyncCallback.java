package com.selnovio.fiberizer.viewmodels.impl;

import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.UserInteractionBlocker;
import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.async.BaseAsyncCallback;
import com.selnovio.utils.common.ExceptionsUtils;

/**
 * Blocks user interaction for the whole operation and shows the given message when it fails.
 * The unblocking is done in onEnd, so subclasses may override onSuccess without calling super.
 */
public abstract class BlockingInterfaceAsyncCallback<Result> extends BaseAsyncCallback<Result, FilesystemException> {

    private final int errorMessageId;
    private final UserInteractionBlocker userInteractionBlocker;

    public BlockingInterfaceAsyncCallback(int errorMessageId, UserInteractionBlocker userInteractionBlocker) {
        ExceptionsUtils.throwIfArgumentIsNull(userInteractionBlocker, "userInteractionBlocker");
        this.errorMessageId = errorMessageId;
        this.userInteractionBlocker = userInteractionBlocker;
    }

    @Override
    public void onStart() {
        userInteractionBlocker.blockInteraction();
    }

    @Override
    public void onError(FilesystemException error) {
        BroadcastCommands.ShowMessage.send(this, errorMessageId, BroadcastCommands.ShowMessage.Duration.Short);
    }

    @Override
    public void onEnd() {
        userInteractionBlocker.unblockInteraction();
    }

}
