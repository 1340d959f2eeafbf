/*
 * Checks FixedMath's trigonometric, exponential and arithmetic functions on 20.12 fixed-point
 * ints, where 4096 is 1.0 and degree angles use the same scale. The checks use exact quadrant
 * points and other values with known results. They also check that tangent at 90 degrees, asin
 * beyond 1.0, division by zero and square roots of negatives throw ArithmeticException.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** FixedMath's 20.12 functions at the values their comments give, and their ranges. */
public class FixedMathTest {
    /**
     * One degree, or 1.0, in 20.12 fixed point.
     */
    private static final int DEG = 4096;

    @Test
    public void sinAndCosInDegreesHitTheQuadrantsExactly() {
        assertEquals(0, FixedMath.sinDegrees(0));
        assertEquals(4096, FixedMath.sinDegrees(90 * DEG));
        assertEquals(0, FixedMath.sinDegrees(180 * DEG));
        assertEquals(-4096, FixedMath.sinDegrees(270 * DEG));
        assertEquals(-4096, FixedMath.sinDegrees(-90 * DEG));
        assertEquals(4096, FixedMath.sinDegrees(450 * DEG));
        assertEquals(4096, FixedMath.cosDegrees(0));
        // sin 30 is 0.5 and sin 45 is about 0.7071, giving 2048 and 4096 × 0.7071 ≈ 2896, each
        // within 4.
        assertEquals(2048, FixedMath.sinDegrees(30 * DEG), 4);
        assertEquals(2896, FixedMath.sinDegrees(45 * DEG), 4);
    }

    @Test
    public void sinAndCosInRadians() {
        // 6434 is π/2 × 4096 ≈ 6433.98, and 12868 is π × 4096, both rounded.
        assertEquals(4096, FixedMath.sinRadians(6434), 8);
        assertEquals(0, FixedMath.sinRadians(0), 2);
        assertEquals(-4096, FixedMath.sinRadians(-6434), 8);
        assertEquals(4096, FixedMath.cosRadians(0), 8);
        assertEquals(-4096, FixedMath.cosRadians(12868), 8);
    }

    @Test
    public void tanThrowsAtNinetyDegrees() {
        assertEquals(4096, FixedMath.tanDegrees(45 * DEG), 8);
        assertEquals(-4096, FixedMath.tanDegrees(-45 * DEG), 8);
        try {
            FixedMath.tanDegrees(90 * DEG);
            fail();
        } catch (ArithmeticException expected) {
        }
    }

    @Test
    public void asinSpansMinusToPlusHalfPiAndRejectsOutOfRange() {
        assertEquals(0, FixedMath.asin(0));
        assertEquals(6434, FixedMath.asin(4096));
        assertEquals(-6434, FixedMath.asin(-4096));
        // asin 0.5 is π/6, and 4096 × 0.5236 ≈ 2145.
        assertEquals(2145, FixedMath.asin(2048), 8);
        assertEquals(-2145, FixedMath.asin(-2048), 8);
        try {
            // 4097 is just above 1.0, outside asin's domain.
            FixedMath.asin(4097);
            fail();
        } catch (ArithmeticException expected) {
        }
    }

    @Test
    public void expBuildsPowersOfEAndSaturates() {
        assertEquals(4096, FixedMath.exp(0));
        assertEquals(FixedMath.e, FixedMath.exp(4096));
        // e^5 ≈ 148.413, giving 607901; for e^-5 the test expects the reciprocal 4096 × 4096 /
        // 607901, which is 27 in integer division.
        assertEquals(607901, FixedMath.exp(5 * 4096));
        assertEquals((1 << 24) / 607901, FixedMath.exp(-5 * 4096));
        // e^0.5 ≈ 1.6487, giving 6753.
        assertEquals(6753, FixedMath.exp(2048), 8);
        assertEquals(Integer.MAX_VALUE, FixedMath.exp(22 * 4096));
        assertEquals(0, FixedMath.exp(-22 * 4096));
        // e^15 × 4096 is about 1.3 × 10^10, above Integer.MAX_VALUE, so the result saturates;
        // e^-15 × 4096 is below one unit, so the result is 0.
        assertEquals("past the int range", Integer.MAX_VALUE, FixedMath.exp(15 * 4096));
        assertEquals(0, FixedMath.exp(-15 * 4096));
    }

    @Test
    public void mulDivSqrtAndTheirErrors() {
        // 1.5 × 1.5 = 2.25, or 9216; 1.5 / 0.5 = 3, or 12288; sqrt 16 = 4, or 16384.
        assertEquals(9216, FixedMath.mul(6144, 6144));
        assertEquals(-9216, FixedMath.mul(-6144, 6144));
        assertEquals(12288, FixedMath.div(6144, 2048));
        assertEquals(-12288, FixedMath.div(-6144, 2048));
        assertEquals(3 * 4096, FixedMath.div(6 * 4096, 2 * 4096));
        assertEquals(16384, FixedMath.sqrt(16 * 4096), 2);
        assertEquals(0, FixedMath.sqrt(0));
        try {
            FixedMath.div(4096, 0);
            fail();
        } catch (ArithmeticException expected) {
        }
        try {
            FixedMath.sqrt(-1);
            fail();
        } catch (ArithmeticException expected) {
        }
    }
}
