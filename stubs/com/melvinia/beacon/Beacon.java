/*
 * Stand-in for the support widget's SDK (a hosted help service that can't be reached here):
 * it only keeps the beacon id that the app configures.
 */
package com.melvinia.beacon;

public class Beacon {
    private final String beaconId;

    private Beacon(String beaconId) {
        this.beaconId = beaconId;
    }

    public static class Builder {
        private String beaconId;

        public Builder withBeaconId(String beaconId) {
            this.beaconId = beaconId;
            return this;
        }

        public Beacon build() {
            return new Beacon(beaconId);
        }
    }
}
