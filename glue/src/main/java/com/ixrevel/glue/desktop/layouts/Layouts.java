package com.ixrevel.glue.desktop.layouts;

import com.ixrevel.glue.core.AsynchronousCloseable;

import java.util.Collection;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/**
 * Saves, restores and lists the platform's layouts.
 */
public interface Layouts {

    /**
     * Saves the current instances as a new layout; the action fills in its options.
     */
    CompletionStage<Void> save(Consumer<NewLayoutOptions.Builder<?>> options);

    CompletionStage<Void> restore(LayoutRestoreOptions options);

    CompletionStage<Void> delete(LayoutType type, String name);

    /**
     * The layouts known so far, kept up to date by the platform's layout events.
     */
    Collection<Layout> list();

    CompletionStage<Void> importLayouts(Collection<Layout> layouts, LayoutImportMode mode);

    CompletionStage<Collection<Layout>> exportLayouts();

    /**
     * Adds a handler whose result goes into the saved state of this application.
     */
    <T> CompletionStage<AsynchronousCloseable> addSaveListener(LayoutSaveHandler<T> handler);

    /**
     * Adds a handler whose result goes into the saved state of the given window instance.
     */
    <T> CompletionStage<AsynchronousCloseable> addSaveListener(String instanceId, LayoutSaveHandler<T> handler);
}
