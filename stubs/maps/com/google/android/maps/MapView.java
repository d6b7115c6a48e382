/*
 * Stand-in for the Maps add-on's MapView, which renders map tiles: this one draws no map. It keeps
 * the centre, the zoom and the overlays, draws the overlays, and hands a tap to them as the point
 * under it (a plain equirectangular projection around the centre).
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	private double microdegreesPerPixel() {
		return 360e6 / (256 * Math.pow(2, zoom));
	}

	Point toPixels(GeoPoint point) {
		double scale = microdegreesPerPixel();
		return new Point(getWidth() / 2 + (int) ((point.getLongitudeE6() - center.getLongitudeE6()) / scale),
				getHeight() / 2 - (int) ((point.getLatitudeE6() - center.getLatitudeE6()) / scale));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			double scale = microdegreesPerPixel();
			GeoPoint point = new GeoPoint(center.getLatitudeE6() - (int) ((event.getY() - getHeight() / 2) * scale),
					center.getLongitudeE6() + (int) ((event.getX() - getWidth() / 2) * scale));
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(point, this)) {
					return true;
				}
			}
		}
		return true;
	}
}
