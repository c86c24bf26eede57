/*
 * Stand-in for the simulator's HIL engine. Here the caller's array is the application's array, so
 * the content calls have nothing to copy, and nothing is suspended. Native resources are kept in a
 * table under ids of their own.
 */
package com.is2t.hil;

import ej.sni.NativeResource;

import java.util.HashMap;
import java.util.Map;

public class HIL implements NativeInterface {

	/**
	 * Id of the engine's function that closes a native resource.
	 */
	private static final long NATIVE_RESOURCE_CLOSE_FUNCTION_ID = 1;

	private static final HIL INSTANCE = new HIL();

	private final Map<Integer, NativeResource> resources = new HashMap<>();
	private int nextResourceId = 1;

	private HIL() {
	}

	public static HIL getInstance() {
		return INSTANCE;
	}

	public synchronized NativeResource registerNativeResource(Object resource) {
		NativeResource nativeResource = new NativeResource(this.nextResourceId++, resource);
		this.resources.put(Integer.valueOf(nativeResource.getResourceId()), nativeResource);
		return nativeResource;
	}

	public synchronized NativeResource getNativeResource(int resourceId) {
		NativeResource nativeResource = this.resources.get(Integer.valueOf(resourceId));
		if (nativeResource == null) {
			throw new IllegalArgumentException("No native resource with id " + resourceId);
		}
		return nativeResource;
	}

	public synchronized void unregisterNativeResource(int resourceId) {
		this.resources.remove(Integer.valueOf(resourceId));
	}

	public long getNativeResourceCloseFunctionId() {
		return NATIVE_RESOURCE_CLOSE_FUNCTION_ID;
	}

	@Override
	public void notifySuspendStart() {
	}

	@Override
	public void notifySuspendEnd() {
	}

	@Override
	public void flushContent(byte[] b, int off, int len) {
	}

	@Override
	public void refreshContent(byte[] b, int off, int len) {
	}

}
