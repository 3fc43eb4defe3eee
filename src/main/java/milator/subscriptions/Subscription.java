/*
 * A read-only view of one subscription's start and end times, type and expiry state, used by the
 * db and its expiry checks.
 */
package milator.subscriptions;

interface Subscription {
    public long getStartTimeMillis();

    public double getEndTimeSecs();

    public double getDisableExpirySecs();

    public boolean hasExpired();

    public String getSubscrType();
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString();
}
