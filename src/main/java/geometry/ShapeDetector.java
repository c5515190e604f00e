package geometry;

/**
 * Finds a document's outline in a picture. DocScannerView takes one through
 * setDocShapeDetector but does not use it yet, so it declares nothing.
 */
public interface ShapeDetector {
}
