/*
 * Keeps one registrar reference: the constructor takes only a WebViewRegistrar but stores it under
 * the PigeonRegistrar type.
 */
package webview;

import pigeon.PigeonRegistrar;

/**
 * Holder for the Pigeon registrar.
 */
public final class PigeonRegistrarHolder {
	public final PigeonRegistrar registrar;

	public PigeonRegistrarHolder(WebViewRegistrar pigeonRegistrar) {
		registrar = pigeonRegistrar;
	}

}
