/**
 * Three base constants, 256, 384 and 512, each returned by a static method when the interface
 * initializes.
 */
interface Offsets
{
    static final int baseA = init_baseA();
    static final int baseB = init_baseB();
    static final int baseC = init_baseC();

    static int init_baseA()
    {
        return 256;
    }

    static int init_baseB()
    {
        return 384;
    }

    static int init_baseC()
    {
        return 512;
    }
}
