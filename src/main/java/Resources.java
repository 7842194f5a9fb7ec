final class Resources {
	// The 6 stripe colours of the wipe.
	static int[] fadeColors = { 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF };
}
