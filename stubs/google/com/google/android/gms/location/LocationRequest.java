// Stand-in for Google Play services' LocationRequest and its Builder: the priority, the update
// interval and the number of updates after which the request ends.
package com.google.android.gms.location;

public class LocationRequest {
    private final int priority;
    private final long intervalMillis;
    private final int maxUpdates;

    private LocationRequest(int priority, long intervalMillis, int maxUpdates) {
        this.priority = priority;
        this.intervalMillis = intervalMillis;
        this.maxUpdates = maxUpdates;
    }

    public int getPriority() {
        return priority;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    /** Integer.MAX_VALUE when the builder set no limit. */
    public int getMaxUpdates() {
        return maxUpdates;
    }

    public static final class Builder {
        private final int priority;
        private final long intervalMillis;
        private int maxUpdates = Integer.MAX_VALUE;

        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.intervalMillis = intervalMillis;
        }

        public Builder setMaxUpdates(int maxUpdates) {
            this.maxUpdates = maxUpdates;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(priority, intervalMillis, maxUpdates);
        }
    }
}
