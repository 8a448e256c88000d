/*
 * Keeps g jobs in two HashMaps keyed by CacheKey, picked by a boolean. addJob and removeJob choose
 * the map from the job's own p() result, while getJob takes the flag from its caller, so a lookup
 * must pass the same flag the job reported.
 */
package com.jaltevik;

import com.bumptech.glide.load.engine.g;

import java.util.HashMap;
import java.util.Map;

public final class JobRegistry {
    public final Map<CacheKey, g<?>> nonCacheableJobs = new HashMap<>();
    public final Map<CacheKey, g<?>> cacheableJobs = new HashMap<>();

    @SuppressWarnings("unchecked")
    public g<?> getJob(CacheKey key, boolean isCacheable) {
        return (g<?>) getJobMap(isCacheable).get(key);
    }

    public final Map<CacheKey, g<?>> getJobMap(boolean isCacheable) {
        return isCacheable ? cacheableJobs : nonCacheableJobs;
    }

    public void addJob(CacheKey key, g<?> job) {
        getJobMap(job.p()).put(key, job);
    }

    public void removeJob(CacheKey key, g<?> expected) {
        Map<CacheKey, g<?>> jobMap = getJobMap(expected.p());
        g<?> current = jobMap.get(key);
        // The entry is removed only if it equals the given job, so a different job stored under
        // the same key is left in place.
        if (expected.equals(current)) {
            jobMap.remove(key);
        }
    }

}
