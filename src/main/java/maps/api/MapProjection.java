/*
 * Declares conversion between geographic points and Mercator coordinates at a zoom scale, plus
 * meters per pixel at a latitude and zoom.
 */
package maps.api;

import com.mapbox.geojson.Point;
import com.mapbox.maps.MercatorCoordinate;

public interface MapProjection {
   Point unproject(MercatorCoordinate coordinate, double zoomScale);

   MercatorCoordinate project(Point point, double zoomScale);

   double getMetersPerPixelAtLatitude(double latitude, double zoom);
}
