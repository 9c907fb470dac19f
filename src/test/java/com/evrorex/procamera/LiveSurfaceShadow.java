// Test stand-in for the device's display (see the README).
package com.evrorex.procamera;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Test stand-in for the device's display: a SurfaceView whose holder has a live Surface, so that
 * CameraPreview.surfaceChanged goes on to start the preview (Robolectric's holder has none).
 */
@Implements(SurfaceView.class)
public class LiveSurfaceShadow extends ShadowSurfaceView {
	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Surface getSurface() {
			return new Surface(new SurfaceTexture(false));
		}
	};

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}
}
