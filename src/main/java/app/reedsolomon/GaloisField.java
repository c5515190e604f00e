/*
 * GF(256) arithmetic for the Reed-Solomon code. The shared FIELD_256 instance builds its exp and
 * log tables once, so every product, inverse and log is a table lookup. The constant polynomials
 * zero and one are created once for reuse.
 */
package app.reedsolomon;

/**
 * GF(2^8) built from the primitive polynomial x^8 + x^4 + x^3 + x^2 + 1 (0x11D), with 2 as
 * generator. Addition and subtraction are both XOR; products go through the log and exp tables.
 */
final class GaloisField
{
    static final GaloisField FIELD_256 = new GaloisField(0x11D, 256);

    private final int size;
    private final int[] expTable;
    private final int[] logTable;
    private final GfPoly zero;
    private final GfPoly one;

    private GaloisField(int primitive, int size)
    {
        this.size = size;
        expTable = new int[size];
        logTable = new int[size];
        // expTable[i] = 2^i; the last entry wraps round to 1, as 2^(size-1) = 1.
        int x = 1;
        for (int i = 0; i < size; i++) {
            expTable[i] = x;
            x <<= 1;
            // Once the shift leaves eight bits, XOR with 0x11D brings it back into range. For
            // example, 128 shifted gives 256, and 256 XOR 0x11D is 29, so expTable[8] is 29.
            if (x >= size) x ^= primitive;
        }
        // The loop stops one short so that expTable[size-1], which is also 1, does not overwrite
        // logTable[1] with 255. logTable[0] is never set, which is why log and inverse reject 0.
        for (int i = 0; i < size - 1; i++)
            logTable[expTable[i]] = i;
        zero = new GfPoly(this, new int[]{ 0 });
        one = new GfPoly(this, new int[]{ 1 });
    }

    GfPoly getZero()
    {
        return zero;
    }

    GfPoly getOne()
    {
        return one;
    }

    GfPoly buildMonomial(int degree, int coefficient)
    {
        if (degree < 0) throw new IllegalArgumentException();
        // A zero coefficient returns the shared zero polynomial. Otherwise the coefficient leads
        // and degree zeros follow, so buildMonomial(3, 5) gives {5, 0, 0, 0}.
        if (coefficient == 0) return zero;
        int[] coefficients = new int[degree + 1];
        coefficients[0] = coefficient;
        return new GfPoly(this, coefficients);
    }

    int add(int a, int b)
    {
        return a ^ b;
    }

    int subtract(int a, int b)
    {
        return a ^ b;
    }

    /** 2 to the power a, for a from 0 to size-1. */
    int exp(int a)
    {
        return expTable[a];
    }

    int log(int a)
    {
        if (a == 0) throw new IllegalArgumentException();
        return logTable[a];
    }

    int inverse(int a)
    {
        if (a == 0) throw new ArithmeticException();
        // Since 2^(size-1) is 1, 2^(255 - log a) times a is 1. For a = 2 this is expTable[254] =
        // 142, and 2 times 142 reduces to 1.
        return expTable[size - 1 - logTable[a]];
    }

    int multiply(int a, int b)
    {
        if (a == 0 || b == 0) return 0;
        // Logs add modulo 255, which keeps the index in 0..254. For example, multiply(2, 128) is
        // expTable[1 + 7], which is 29.
        return expTable[(logTable[a] + logTable[b]) % (size - 1)];
    }

    int getSize()
    {
        return size;
    }
}
