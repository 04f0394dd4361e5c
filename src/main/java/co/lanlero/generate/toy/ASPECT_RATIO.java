/*
 * Two values separating square from non-square aspect ratios.
 */
package co.lanlero.generate.toy;

enum ASPECT_RATIO{

	NOT_SQUARE, SQUARE

}
