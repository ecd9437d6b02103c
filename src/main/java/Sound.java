/** Sound and text state that the menus share. */
public final class Sound {
	/** Set by MenuManager when the texts are loaded again. */
	public static boolean textsReloaded = false;
}
