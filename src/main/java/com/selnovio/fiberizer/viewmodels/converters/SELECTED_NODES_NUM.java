/*
 * Counts how many FilesystemNodeViewModel items in one bound ArrayListObservable are selected, as
 * an Integer for data binding. The converter listens in two places: on the list for collection
 * changes, and on every node's Selected observable. Adding or removing nodes and toggling a
 * selection both bring a recount. calculateValue walks the list and counts the nodes whose
 * isSelected() is true, so five nodes with two selected give 2.
 */
package com.selnovio.fiberizer.viewmodels.converters;

import com.selnovio.fiberizer.viewmodels.FilesystemNodeViewModel;

import gueei.binding.CollectionChangedEventArg;
import gueei.binding.CollectionObserver;
import gueei.binding.Converter;
import gueei.binding.IObservable;
import gueei.binding.IObservableCollection;
import gueei.binding.collections.ArrayListObservable;

import java.util.Collection;

public class SELECTED_NODES_NUM extends Converter<Integer> implements CollectionObserver {

    final private String ERROR_MESSAGE = "SELECTED_NODES_NUM should be used with exactly one"
            + "ArrayListObservable param";

    private void resubscribeToFilesystemNodeViewModels(Iterable<FilesystemNodeViewModel> collection) {
        for (FilesystemNodeViewModel filesystemNodeViewModel : collection) {
            // Unsubscribing first keeps each node registered once, because this runs again after
            // every collection change, including for nodes that were already subscribed.
            filesystemNodeViewModel.Selected.unsubscribe(this);
            filesystemNodeViewModel.Selected.subscribe(this);
        }
    }

    public SELECTED_NODES_NUM(IObservable<?>[] dependents) {
        super(Integer.class, dependents);
        if (dependents.length != 1) {
            throw new IllegalStateException(ERROR_MESSAGE);
        }
        @SuppressWarnings("rawtypes") ArrayListObservable nodes =
                (ArrayListObservable) dependents[0];
        // The cast selects the collection-change overload of subscribe, since this class is both
        // an observer and a collection observer.
        nodes.subscribe((CollectionObserver) this);
        resubscribeToFilesystemNodeViewModels((Iterable<FilesystemNodeViewModel>) nodes);
    }

    @Override
    public Integer calculateValue(Object... args) throws Exception {
        if (args.length != 1) {
            throw new IllegalStateException(ERROR_MESSAGE);
        } else {
            final Iterable<FilesystemNodeViewModel> nodes =
                    (Iterable<FilesystemNodeViewModel>) args[0];
            int count = 0;
            for (FilesystemNodeViewModel node : nodes) {
                if (node.isSelected()) {
                    count++;
                }
            }
            return count;
        }
    }

    @Override
    public void onCollectionChanged(IObservableCollection<?> sender,
                                    CollectionChangedEventArg args,
                                    Collection<Object> currentList) {
        onPropertyChanged(sender, currentList);
        // Removed nodes are detached so their Selected changes stop reaching this converter. The
        // null check covers events that carry no old items.
        if (args.getOldItems() != null) {
            for (Object oldItem : args.getOldItems()) {
                ((FilesystemNodeViewModel) oldItem).Selected.unsubscribe(this);
            }
        }
        resubscribeToFilesystemNodeViewModels((Iterable<FilesystemNodeViewModel>) sender);
    }
}
