/**
 * A curve sampled every 32768 position units from key points. Subclasses read values and slopes
 * from it.
 */
public abstract class LookupTable {
    public int[] table;
    public int maxIndex;
    public int maxValue;
    public int period;

    /**
     * Both strings must be the same non-empty length. Position chars are scaled by 32768, and
     * value chars are read as signed bytes scaled by 4096.
     */
    public LookupTable(String positions, String values, int period) {
        int count = positions.length();
        int[] xs = new int[count];
        int[] ys = new int[count];
        for(int index = 0; index < count; ++index) {
            xs[index] = positions.charAt(index) << 15;
            ys[index] = (byte)values.charAt(index) << 12;
        }
        this.build(xs, ys);
        this.period = period;
    }

    // Resamples the key points into a table with one entry every 1 << 15 units, interpolating linearly
    public void build(int[] xs, int[] ys) {
        int last = xs[xs.length - 1];
        int segment = 0;
        // Rounded up, so a last key at 65536 gives 3 entries. Entry i stands for position i*32768
        // from zero, so the table reaches the last key even when the first is above zero.
        int size = 1 + (last + 32768 - 1 >> 15);
        this.table = new int[size];
        for(int index = 0; index < size; ++index) {
            int x = index << 15;
            while(segment < xs.length - 1 && xs[segment + 1] < x) {
                ++segment;
            }
            // Positions up to the first key take the first value.
            if (xs[segment] >= x) {
                this.table[index] = ys[0];
            } else if (segment < xs.length - 1 && xs[xs.length - 1] > x) {
                // long keeps the weighted sums from overflowing, since values reach 127*4096 and
                // spans reach 65535*32768.
                long span = xs[segment + 1] - xs[segment];
                long offset = x - xs[segment];
                this.table[index] = (int)(((span - offset) * ys[segment] + offset * ys[segment + 1]) / span);
            } else {
                this.table[index] = ys[xs.length - 1];
            }
        }
        this.maxIndex = this.table.length - 1;
        this.maxValue = this.maxIndex << 15;
    }

    public abstract int valueAt(int position);

    public abstract int slopeAt(int position);
}
