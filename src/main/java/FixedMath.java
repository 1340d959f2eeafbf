/** A cheap and nasty 20.12 fixed point maths package.  This is implemented as
    an abstract class and uses manual inlining where possible for speed.  */
abstract public class FixedMath
{

/** Powers e^0 .. e^4 in 20.12, used by exp */
    protected final static int expCoeff [] =
	{ 4096, 11134, 30266, 82270, 223636 };

    /** 20.12 e */
    final public static int e = expCoeff[1];

    /** convert a value to 20.12 */
    final static public int toFixed( int n )
    {
        return( n << 12 );
    }

    /** 20.12 multiplication : a * b */
    final static public int mul( int a, int b )
    {
	int p;
	int pos = 0;
	int i = 12;
        int m = (1 << i) - 1;
	// A whole-number operand needs no fraction handling, so the multiply is done directly. This
	// also returns 0 when either operand is 0.
	if( (a & m) == 0 )
	    return( (a >> i) * b );
	if( (b & m) == 0 )
	    return( a * (b >> i) );
	if( (a < 0 && b > 0) || (a > 0 && b < 0))
	    pos = 1;
	a = (a >= 0) ? a : -a;
	b = (b >= 0) ? b : -b;
	// Halve both until the larger is below 2^(31 - i), trading low fraction bits for headroom. The
	// later shift by 12 - i restores the scale.
	while( ( (a > b) ? a : b) >= (1 << (31 - i)))
	{
	    a >>= 1;
	    b >>= 1;
            m >>= 1;
            i--;
	}
	// Integer and fraction parts are multiplied separately. For example, 1.5 * 1.5 (6144 each)
	// gives 4096 + 1024 + 2048 + 2048 = 9216, which is 2.25.
	p = ((a  >> i) * (b >> i) << i)
	    + (((a & m) * (b & m)) >> i)
	    + (((a & ~m) * (b & m)) >> i)
	    + (((a & m) * (b & ~m)) >> i);
        p <<= (12-i);
        // Only overflow that turns p negative is detected.
        if (p < 0)
            throw new ArithmeticException("Overflow");
        if (pos == 1)
            return (-p);
        else
            return p;
    }

    /** 20.12 division : a / b */
    final static public int div( int a, int b )
    {
        int result;
        int pos   = 0;
        int shift = 12;
       
        if (b == toFixed(1) ) 
            return (a);
        // b == 0 also takes this path, where the integer divide throws ArithmeticException.
        if( (b & ((1<<shift)-1)) == 0 )
            return( a / (b >> shift) );
        if( (a < 0 && b > 0) || (a > 0 && b < 0))
            pos = 1;
        a = (a >= 0) ? a : -a;
        b = (b >= 0) ? b : -b;
        while( ( (a > b) ? a : b) >= (1 << (31 - shift)))
        {
            a >>= 1;
            b >>= 1;
            shift--;
        }
        // For example, 1.5 / 0.5 gives (6144 << 12) / 2048 = 12288, which is 3.0.
        result = ((a << shift) / b) << (12 - shift);
        if (pos == 1)
            return (-result);
        else
            return (result);
    }
    
    /** 20.12 abs(b) */
    final static public int abs( int b )
    {
        if (b < 0)
            return(-b);
        return(b);
    }
    
    /** 20.12 square root of t with an arbitrary number of iterations */
    final static public int sqrtIterated( int t, int iterations )
    {
        int r;
        
        if (t < 0)
            throw new ArithmeticException("Bad Input");
        if (t == 0)
            return (0);
        // Newton's method starting from (t + 1) / 2. With zero iterations, that start value is
        // returned.
        r = (t + toFixed(1)) >> 1;
        for(int i = 0; i < iterations; i++)
        {
            r = (div(t, r) + r) >> 1;
        }
        if (r < 0)
            throw new ArithmeticException("Overflow");
        return (r);
    }

    /** 20.12 square root of t */
    final static public int sqrt( int t )
    {
        return( sqrtIterated( t, 16 ) );
    }

    /** 20.12 sin of x defined in radians */
    final public static int sinRadians( int x )
    {
	// First, convert 0..2PI to 0..360
	x = mul(x, div(toFixed(180), 12868)) % toFixed(360);
	// Check if the number is negative and handle that case
	x = (x < 0) ? toFixed(360) + x : x;
	// Work out the quadrant, and modify x accordingly
	x = (x >= toFixed(90) && x < toFixed(270))
            ? toFixed(180) - x
            : (x >= toFixed(270) && x < toFixed(360))
                ? -(toFixed(360) - x) : x;
	// Calulate the Taylor series
	x  /= 90;
        int x2 = mul(x, x);
        int f  = mul(mul(mul(-18, x2) + 326, x2) - 2646, x2) + 6434;
	return ( mul( f, x ) );
    }

    /** 20.12 cos of x defined in radians */
    final public static int cosRadians( int x )
    {
	// 6434 is pi/2 in 20.12, so this computes sin(pi/2 - x).
	return( sinRadians( 6434 - x ) );
    }
    
    /** 20.12 sin from degrees x */
    final public static int sinDegrees( int x )
    {
        // Input is degrees in 20.12: 1474560 is 360, 368640 is 90, 737280 is 180 and 1105920 is
        // 270.
        x %= 1474560;
        // Check if the number is negative and handle that case
	x = (x < 0) ? 1474560 + x : x;
	// Work out the quadrant, and modify x accordingly
	x = (x >= 368640 && x < 1105920)
            ? 737280 - x
            : (x >= 1105920 && x < 1474560)
                ? -(1474560 - x) : x;
	// Calulate the Taylor series
        x /= 90;
        // For 90 degrees, x becomes 4096, f3 is 308, f4 is 4096 and the result is 4096, exactly
        // 1.0.
        int f2 = x * x >> 12;
        int f3 = ((-18 * f2 >> 12) + 326) * f2 >> 12;
        int f4 = ((f3 - 2646) * f2 >> 12) + 6434;        
        return ( f4 * x >> 12 );
    }

    /** 20.12 cos from degrees x */
    final public static int cosDegrees( int x )
    {
	return( sinDegrees( 368640 - x ) );
    }

    /** 20.12 tan from degrees x */
    final public static int tanDegrees( int x )
    {
	// At 90 degrees cos is 0, and the integer divide throws.
	return( toFixed( sinDegrees(x) ) / cosDegrees(x) );
    }
    
    /** 20.12 arc sin from 1 ... -1 */
    final public static int asin(int x)
    {
        int sgn;
        int r;
        
        // The result is in radians, 20.12: 0 gives 0 and 4096 gives 6434 (pi/2).
        if (abs(x) > toFixed(1))
            throw new ArithmeticException("Bad Input");
        sgn = (x >= 0) ? 0 : 1;
        x = (x >= 0) ? x : -x;
        
        /* Polynomial approximation */
        r = mul(mul(mul(35, x) - 146, x) + 347, x);
        r = mul(r - 877, x) + 6434;
        r = 6434 - mul(sqrt(toFixed(1) - x), r);
        
        return ( (sgn == 1) ? -r : r);
    }
   
    /** 20.12 e **x; saturates when e**x leaves the int range */
    final public static int exp( int x )
    {
	if ( x == 0 )
 	    return (toFixed(1));
	
	boolean neg = (x < 0) ? true : false;
	if ( neg == true )
            x = -x;
	
	if ( x > toFixed(21) )
	    return( neg ? 0 : Integer.MAX_VALUE );
	
	int n = x >> 12;
	long p = toFixed(1);
	
	// e^n is built from n / 4 factors of e^4 and one factor of e^(n % 4). For example, x = 5.0
	// gives 223636, then 607901, which is e^5.
	for ( int i = 0; i < n / 4; i++ )
            p = p * expCoeff [4] >> 12;
	
	if ( n % 4 > 0 )
            p = p * expCoeff [n % 4] >> 12;
	
	int f = x & (4096 - 1);
	if ( f > 0 )
	{
	    n = toFixed(1);
            int d = 1;
            int t = 0;
	    for ( int j = 0; j < 16; j ++ )
		{
		    t += n / d;
		    n = n * f >> 12;
		    d *= (j + 1);

		    // Stop when the next term n / d would be 0, or when n or d has wrapped.
		    if ( d > n || n <= 0 || d <= 0)
			break;
		}
            p = p * t >> 12;
        }
        
	// For negative input, 1 / p in 20.12 is 4096 * 4096 / p.
	return( neg ? (int)((1L<<24) / p) : (int)Math.min(p, Integer.MAX_VALUE) );
    } 
}
