/*
 * Carries one flag, withoutThread, which defaults to false when never set.
 */
package fr.belmerix.gind.rio.dw.resources.gov.bo;

public class RequestHeaderContext {
	boolean withoutThread = false;

	public boolean isWithoutThread() {
		return withoutThread;
	}

	public void setWithoutThread(boolean withoutThread) {
		this.withoutThread = withoutThread;
	}
}
