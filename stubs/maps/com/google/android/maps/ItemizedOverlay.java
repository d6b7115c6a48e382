/*
 * Stand-in for the Maps add-on's ItemizedOverlay: a list of markers read through size() and
 * createItem() by populate(); a tap goes to the item nearest to the tapped point.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth(), height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Unlike the Maps add-on, which hands a tap to onTap(int) only when it lands on a marker, this
	 * stub picks the nearest item however far off the tap is.
	 */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		int nearest = -1;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < items.size(); i++) {
			GeoPoint p = items.get(i).getPoint();
			double dLat = p.getLatitudeE6() - point.getLatitudeE6();
			double dLong = p.getLongitudeE6() - point.getLongitudeE6();
			double distance = dLat * dLat + dLong * dLong;
			if (distance < best) {
				best = distance;
				nearest = i;
			}
		}
		return nearest != -1 && onTap(nearest);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		for (Item item : items) {
			Point p = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(p.x, p.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}
}
