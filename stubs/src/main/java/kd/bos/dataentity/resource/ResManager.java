// Stand-in for the platform: returns the given message text, formatted only when arguments are given.
package kd.bos.dataentity.resource;

public final class ResManager {

	private ResManager() {
	}

	/**
	 * Ignores resourceKey and project; the platform looks the translated text up by them.
	 */
	public static String loadKDString(String text, String resourceKey, String project, Object... args) {
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		return String.format(text, args);
	}
}
