/*
 * Holds an immutable pair of bytes with value equality, so pairs with the same high and low bytes
 * compare equal and hash alike.
 */
package com.ralvelor.nfclib.desfire;

/**
 * Container for byte tuples.
 */
final class BytePair
{
    /**
     * Byte value
     */
    private final byte high;

    /**
     * Byte value
     */
    private final byte low;

    public BytePair(final byte high, final byte low)
    {
        this.high = high;
        this.low = low;
    }

    public final byte getHigh()
    {
        return high;
    }

    public final byte getLow()
    {
        return low;
    }

    @Override
    public final int hashCode()
    {
        // Masking low keeps its sign out of the upper bits, so high 0x12 and low 0x34 give 0x1234.
        return high << 8 | low & 0xFF;
    }

    @Override
    public final boolean equals(final Object obj)
    {
        // A null argument passes the cast and yields false below.
        final BytePair bytePair = (BytePair) obj;
        if (bytePair == null)
        {
            return false;
        }
        return high == bytePair.high & low == bytePair.low;
    }
}
