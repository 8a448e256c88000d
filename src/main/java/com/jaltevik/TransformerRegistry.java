/*
 * Stores transformers grouped under string keys and answers lookups by input and output type,
 * visiting keys in the order of the keys list. register appends an entry under its key, adding the
 * key to the end of the list on first use; reorderKeys moves chosen keys to the front and keeps
 * the rest after them. Both lookups walk keys in list order and entries in registration order, so
 * list order decides which transformer comes first. All of the registry's public methods
 * synchronize on the registry itself.
 */
package com.jaltevik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransformerRegistry {
    public final List<String> keys = new ArrayList<>();
    public final Map<String, List<TransformerEntry<?, ?>>> transformersByKey = new HashMap<>();

    public synchronized <T, R> void register(String key, Transformer<T, R> transformer, Class<T> inputType, Class<R> outputType) {
        List<TransformerEntry<?, ?>> entries = getOrCreateEntries(key);
        entries.add(new TransformerEntry<>(inputType, outputType, transformer));
    }

    @SuppressWarnings("unchecked")
    public synchronized <T, R> List<Transformer<T, R>> getTransformers(Class<T> inputType, Class<R> outputType) {
        // Results follow key order, then registration order within a key; a transformer registered
        // more than once is returned once per registration.
        List<Transformer<T, R>> result = new ArrayList<>();
        for (String key : keys) {
            List<TransformerEntry<?, ?>> entries = transformersByKey.get(key);
            // A key can be in the list with no entries when reorderKeys introduced it, so such
            // keys are skipped.
            if (entries == null) {
                continue;
            }
            for (TransformerEntry<?, ?> entry : entries) {
                if (entry.matches(inputType, outputType)) {
                    result.add((Transformer<T, R>) entry.transformer);
                }
            }
        }

        return result;
    }

    public final synchronized List<TransformerEntry<?, ?>> getOrCreateEntries(String key) {
        // A linear scan keeps each key in the list at most once.
        if (!keys.contains(key)) {
            keys.add(key);
        }
        List<TransformerEntry<?, ?>> entries = transformersByKey.get(key);
        if (entries == null) {
            entries = new ArrayList<>();
            transformersByKey.put(key, entries);
        }
        return entries;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T, R> List<Class<R>> getOutputTypes(Class<T> inputType, Class<R> outputType) {
        List<Class<R>> result = new ArrayList<>();
        for (String key : keys) {
            List<TransformerEntry<?, ?>> entries = transformersByKey.get(key);
            if (entries == null) {
                continue;
            }
            for (TransformerEntry<?, ?> entry : entries) {
                if (entry.matches(inputType, outputType)) {
                    // Unlike getTransformers, duplicate output classes are dropped, keeping each
                    // class's first position.
                    if (!result.contains((Class<R>) entry.outputType)) {
                        result.add((Class<R>) entry.outputType);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Example: keys [a, b, c] with newKeys [c, x] become [c, x, a, b]. Keys in newKeys that have
     * no entries are still added, and a key repeated in newKeys appears repeatedly.
     */
    public synchronized void reorderKeys(List<String> newKeys) {
        List<String> oldKeys = new ArrayList<>(keys);
        keys.clear();
        for (String key : newKeys) {
            keys.add(key);
        }
        for (String oldKey : oldKeys) {
            if (!newKeys.contains(oldKey)) {
                keys.add(oldKey);
            }
        }
    }

    public static class TransformerEntry<T, R> {
        public final Class<T> inputType;
        public final Class<R> outputType;
        public final Transformer<T, R> transformer;

        public TransformerEntry(Class<T> inputType, Class<R> outputType, Transformer<T, R> transformer) {
            this.inputType = inputType;
            this.outputType = outputType;
            this.transformer = transformer;
        }

        /**
         * An entry matches when its input type is the queried input or a supertype of it, and its
         * output type is the queried output or a subtype of it. Example: an Object to String entry
         * matches a query of Integer to CharSequence.
         */
        public boolean matches(Class<?> queriedInputType, Class<?> queriedOutputType) {
            return inputType.isAssignableFrom(queriedInputType) && queriedOutputType.isAssignableFrom(
                    outputType);
        }
    }
}
