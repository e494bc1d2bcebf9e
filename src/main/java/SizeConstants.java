/**
 * Three fixed size constants rising in steps of 128, from 256 to 512.
 */
interface SizeConstants {
    int sizeSmall  = 256;
    int sizeMedium = 384;
    int sizeLarge  = 512;
}
