/*
 * Stand-in for Google Play services' Geofence and its Builder (the Play services program is on no
 * machine here): a built geofence keeps its id, circle, expiry and transitions (its toString).
 */
package com.google.android.gms.location;

public interface Geofence {

    long NEVER_EXPIRE = -1L;
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;

    final class Builder {

        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            final String text = String.format(java.util.Locale.US, "Geofence[%s %.6f, %.6f %.0f m, expires %d, transitions %d]",
                    requestId, latitude, longitude, radius, expirationDuration, transitionTypes);
            return new Geofence() {
                @Override
                public String toString() {
                    return text;
                }
            };
        }
    }
}
