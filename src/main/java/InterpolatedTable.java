/**
 * Reads the resampled LookupTable entries, spaced 1<<15 position units apart, blending neighbours
 * for valueAt and differencing them for slopeAt. A positive period wraps the position first.
 */
public class InterpolatedTable extends LookupTable {
    public boolean interpolate = true;

    public InterpolatedTable(String positions, String values, int period) {
        super(positions, values, period);
    }

    public int valueAt(int position) {
        if (this.period > 0) {
            position %= this.period;
            if (position < 0) {
                position += this.period;
            }
        }
        if (position <= 0) {
            return this.table[0];
        } else if (position >= this.maxValue) {
            return this.table[this.maxIndex];
        } else {
            // Position 3*32768+16384 gives cell 3 and fraction (position>>3)&4095 = 2048, halfway
            // between entries 3 and 4.
            int cell = position >> 15;
            int value = this.table[cell];
            if (this.interpolate) {
                int fraction = position >> 3 & 4095;
                if (fraction > 0) {
                    value = value * (4096 - fraction) + this.table[cell + 1] * fraction >> 12;
                }
            }
            return value;
        }
    }

    public int slopeAt(int position) {
        if (this.period > 0) {
            position %= this.period;
            if (position < 0) {
                position += this.period;
            }
        }
        if (position > 0 && position < this.maxValue) {
            int cell = position >> 15;
            // The difference spans 32768 units, and >>3 rescales it to 4096ths per unit; positions
            // at or past either end give 0.
            return this.table[cell + 1] - this.table[cell] >> 3;
        } else {
            return 0;
        }
    }
}
