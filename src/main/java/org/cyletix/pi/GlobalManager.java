/*
 * Process-wide settings: the resource folder, which PI overwrites from --resource, and the system
 * property, read on each call, that holds the panels' address and is null when unset.
 */
package org.cyletix.pi;

/**
 * Settings shared by the whole program.
 */
public class GlobalManager {

	/**
	 * The folder of pre-downloaded resources, ending with a separator; PI sets it from --resource.
	 */
	public static String RESOURCE_PATH = "resources/";

	/**
	 * The Java system property holding the address that the public panels' relative paths are
	 * appended to, e.g. -Dpi.panel.url=http://127.0.0.1:8000/
	 */
	public static final String PANEL_URL_PROPERTY = "pi.panel.url";

	public static String getPanelURL() {
		return System.getProperty(PANEL_URL_PROPERTY);
	}
}
