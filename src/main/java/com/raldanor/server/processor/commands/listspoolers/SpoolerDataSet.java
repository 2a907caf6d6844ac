package com.raldanor.server.processor.commands.listspoolers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A wrapper for a set of {@link SpoolerData} that automatically counts
 * the number of hits per <i>virtual</i> spooler (since the list returned
 * by listspooler could contain duplicates).
 *
 */
public final class
SpoolerDataSet
implements Iterable<SpoolerData> {
    /**
     * Each key maps to itself so add() can fetch the stored instance that equals a new one and
     * grow its count. Lookups rely on SpoolerData's equals and hashCode.
     */
    private final transient Map<SpoolerData, SpoolerData> map =
            new HashMap<SpoolerData, SpoolerData>();


    @Override
    public Iterator<SpoolerData> iterator() {
        // Iteration follows the HashMap, so the order is unspecified and may differ from the order
        // of add() calls.
        return this.map.keySet().iterator();
    }

    /**
     * Adds a {@link SpoolerData} to the set. If some other {@link
     * SpoolerData} that is equal (according to the {@link
     * SpoolerData#equals(Object)} method) is already present in the set, then
     * its <i>hit</i> count will be updated, otherwise the new element will be
     * added.
     *
     * @param sd the {@link SpoolerData} to add.
     * @return if the supplied {@link SpoolerData} was not already present in
     * the set.
     * @throws NullPointerException if sd has null value.
     */
    public boolean add(final SpoolerData sd) {
        if (sd == null){
            throw new NullPointerException();
        }
        final SpoolerData sd2 = this.map.get(sd);
        if (sd2 == null) {
            this.map.put(sd, sd);
            return true;
        } else {
            assert sd2.equals(sd);
            // The instance added first keeps accumulating and the duplicate passed in is dropped.
            // Adding counts 3 and then 2 leaves one entry with 5.
            sd2.incrementItems(sd.getItems());
            return false;
        }
    }


    public int size() {
        return this.map.size();
    }


    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        for (final SpoolerData sd : this.map.keySet()) {
            builder.append(sd.toString());
            builder.append('\n');
        }
        return builder.toString();
    }

}
