/*
 * Stand-in for the simulator engine's native resource: an object registered with the engine under
 * an id of its own.
 */
package ej.sni;

public class NativeResource {

	private final int resourceId;
	private final Object resource;

	public NativeResource(int resourceId, Object resource) {
		this.resourceId = resourceId;
		this.resource = resource;
	}

	public int getResourceId() {
		return this.resourceId;
	}

	public Object getResource() {
		return this.resource;
	}

}
