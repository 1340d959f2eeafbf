/**
 * Evaluates a uniform cubic B-spline over the control values in the inherited table, giving the
 * curve value (valueAt) or slope (slopeAt) at a distance. Each section is 32768 distance units
 * long and mixes four neighbouring control values, with indices clamped to 0..maxIndex so the ends
 * repeat the first or last value. The static initializer precomputes the basis weights at 17
 * points per section, and both methods blend linearly between the two points either side of the
 * distance. A positive period makes the distance wrap.
 */
public class CubicSpline extends LookupTable
{
    /**
     * Weights of the four control values at s = i/16 of a section, in 12-bit fixed point; entry 16
     * is the section's end, for entry 15 to blend toward. At i = 0 they are 682, 2730, 682, 0,
     * summing to 4094 rather than 4096 because of the integer division by 6.
     */
    public final static int [] basis0 = new int[17];
    public final static int [] basis1 = new int[17];
    public final static int [] basis2 = new int[17];
    public final static int [] basis3 = new int[17];
    /**
     * Derivatives of the weights with respect to s, each stored at one eighth of its true value:
     * the last weight s^3/6 has derivative s^2/2, stored as s2 >> 4, that is s^2/16.
     */
    public final static int [] derivBasis0 = new int[17];
    public final static int [] derivBasis1 = new int[17];
    public final static int [] derivBasis2 = new int[17];
    public final static int [] derivBasis3 = new int[17];
    
    /** static initializer precalculates the basis lookup tables for 
     * the uniform cubic B-spline */
    static
    {    
        for (int i = 0; i <= 16; i++)
        {    
            int s, s2, s3;
            
            // s = i * 256, so i = 8 gives s = 2048, half a section; s2 and s3 are its square and
            // cube at the same scale, 1024 and 512.
            s = i << 12 >> 4;
            s2 = s * s >> 12;
            s3 = s2 * s >> 12;
            
            /* Basis functions */
            basis0[i] = ((4096-s) * (4096-s) >> 12) * (4096-s) >> 12;
            basis1[i] = (4 * 4096 - 6 * s2 + 3 * s3);
            basis2[i] = (4096 + 3 * s + 3 * s2 - 3 * s3);
            basis3[i] = s3;
    
            basis0[i] /= 6;
            basis1[i] /= 6;
            basis2[i] /= 6;
            basis3[i] /= 6;
    
            /* Derivative basis functions */
            derivBasis0[i] = -(s - 4096) * (s - 4096) >> 16;
            derivBasis1[i] = (3 * s2 - 4 * s) >> 4;
            derivBasis2[i] = (4096 + 2 * s - 3 * s2) >> 4;
            derivBasis3[i] = s2 >> 4;
        }    
    }

    /** Construct the cubic spline */
    public CubicSpline( String positions, String values, int period )
    {
        super( positions, values, period );
    }

    /** return the spline value at the given distance */
    public int valueAt( int distance )
    {
        int a, b, c, d;
        int v0, v1, v2, v3;
        int which, fraction;    
        int value;
    
        /* Get the number of the current spline section */
        if( period > 0 )
        {
            // Java's % keeps the dividend's sign, so with period 98304 a distance of -1000 becomes
            // 97304; a period of zero or less leaves the distance unwrapped.
            distance %= period;
            if ( distance < 0 )
            {
                distance += period;
            }
        }
        // The first control value is one before the section number: distance 40000 lies in section
        // 1 and reads table[0..3], while section 0 starts at index -1, clamped to table[0].
        which = (distance >> 15) - 1;    /* - 1 .. n */
    
        /* Get the four points for the current spline */
        if( which < 0 ) 
        {
            v0 = table[0];
        }
        else if( which > maxIndex ) 
        {
            v0 = table[maxIndex];
        }
        else 
        {
            v0 = table[which];
        }
        which++;
        if( which < 0 ) 
        {
            v1 = table[0];
        }
        else if( which > maxIndex ) 
        {
            v1 = table[maxIndex];
        }
        else 
        {
            v1 = table[which];
        }
        which++;
        if( which < 0 ) 
        {
            v2 = table[0];
        }
        else if( which > maxIndex ) 
        {
            v2 = table[maxIndex];
        }
        else 
        {
            v2 = table[which];
        }
        which++;
        if( which < 0 ) 
        {
            v3 = table[0];
        }
        else if( which > maxIndex ) 
        {
            v3 = table[maxIndex];
        }
        else 
        {
            v3 = table[which];
        }

        /* Calculate the new point */
        which = distance >> 11 & 0xF;    /* 0 .. 15 */
        // The fraction is bits 0..10 of the distance doubled, giving 0..4094 between sample which
        // and which + 1; for 40000 the sample is 3 and the fraction 2176.
        fraction = (distance << 4 >> 3) & 0xFFF;    /* 0 .. 4095 */
        a = basis0[which];
        b = basis1[which];
        c = basis2[which];
        d = basis3[which];
        value = (a * v0 + b * v1 + c * v2 + d * v3) >> 12;
    
        /* Interpolate up to the next value, if necessary */
        if( fraction > 0 )
        {
            // which is at most 15, so which + 1 is at most 16, the last table entry.
            a = basis0[which+1];
            b = basis1[which+1];
            c = basis2[which+1];
            d = basis3[which+1];
            value = (value * (4096 - fraction) + 
                     (((a * v0 + b * v1 + c * v2 + d * v3) >> 12)
                      * fraction)) >> 12;
        }
        return( value );
    }

    /** return the spline slope at the given distance */
    public int slopeAt( int distance )
    {
        int a, b, c, d;
        int v0, v1, v2, v3;
        int which, fraction;    
        int value;
    
        /* Get the number of the current spline section */
        if( period > 0 )
        {
            distance %= period;
            if( distance < 0 )
            {
                distance += period;
            }
        }
        which = (distance >> 15) - 1;    /* - 1 .. n */
    
        /* Get the four points for the current spline */
        if( which < 0 ) 
        {
            v0 = table[0];
        }
        else if( which > maxIndex ) 
        {
            v0 = table[maxIndex];
        }
        else 
        {
            v0 = table[which];
        }
        which++;
        if( which < 0 ) 
        {
            v1 = table[0];
        }
        else if( which > maxIndex ) 
        {
            v1 = table[maxIndex];
        }
        else 
        {
            v1 = table[which];
        }
        which++;
        if( which < 0 ) 
        {
            v2 = table[0];
        }
        else if( which > maxIndex ) 
        {
            v2 = table[maxIndex];
        }
        else 
        {
            v2 = table[which];
        }
        which++;
        if( which < 0 ) 
        {
            v3 = table[0];
        }
        else if( which > maxIndex ) 
        {
            v3 = table[maxIndex];
        }
        else 
        {
            v3 = table[which];
        }

        /* Calculate the new point */
        which = distance >> 11 & 0xF;    /* 0 .. 15 */
        fraction = (distance << 4 >> 3) & 0xFFF;    /* 0 .. 4095 */
        // Same section and sample lookup as valueAt but with the derivative tables, so the result
        // is one eighth of the slope with respect to s.
        a = derivBasis0[which];
        b = derivBasis1[which];
        c = derivBasis2[which];
        d = derivBasis3[which];
        value = (a * v0 + b * v1 + c * v2 + d * v3) >> 12;
    
        /* Interpolate up to the next value, if necessary */
        if( fraction > 0 )
        {
            a = derivBasis0[which+1];
            b = derivBasis1[which+1];
            c = derivBasis2[which+1];
            d = derivBasis3[which+1];
            value = (value * (4096 - fraction) + 
                     (((a * v0 + b * v1 + c * v2 + d * v3) >> 12)
                      * fraction)) >> 12;
        }
        return( value );
    }
    
}
