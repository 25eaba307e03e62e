/*
 * Stand-in (not the product's code): SKELETON.
 */
package cameraservice;

public class Camera {
}
