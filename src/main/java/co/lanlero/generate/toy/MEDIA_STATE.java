/*
 * Three states naming where media comes from: library still, library video, or camera.
 */
package co.lanlero.generate.toy;

enum MEDIA_STATE{
	
	MEDIA_STATE_IS_LIBRARY_STILL,
	MEDIA_STATE_IS_LIBRARY_VIDEO,
	MEDIA_STATE_IS_CAMERA

}
