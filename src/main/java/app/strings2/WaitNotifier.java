package app.strings2;

public final class WaitNotifier {
	public static boolean tickWaiting = false;    // set by waitTick
	private static boolean stateWaiting = false;  // set by waitState
	private static boolean otherWaiting = false;  // set by waitOther
	private static boolean flagWaiting = false;   // set by waitFlag
	private static Object monitor = new Object();
	public static boolean active = false;

	public static void notifyTick() {
		if (tickWaiting) {
			synchronized (monitor) {
				monitor.notifyAll();
			}
			tickWaiting = false;
		}
	}

	public static void notifyState() {
		if (stateWaiting) {
			synchronized (monitor) {
				monitor.notifyAll();
			}
			stateWaiting = false;
		}
	}

	public static void notifyOther() {
		if (otherWaiting) {
			synchronized (monitor) {
				monitor.notifyAll();
			}
			otherWaiting = false;
		}
	}

	public static void waitOther() {
		otherWaiting = true;
		synchronized (monitor) {
			try {
				monitor.wait(2000L);
			} catch (InterruptedException e) {}
		}
	}

	public static void waitState() {
		stateWaiting = true;
		synchronized (monitor) {
			try {
				monitor.wait(2000L);
			} catch (InterruptedException e) {}
		}
	}

	public static void waitFor(long ms) {
		synchronized (monitor) {
			try {
				monitor.wait(ms);
			} catch (InterruptedException e) {}
		}
	}

	public static void notifyFlag() {
		if (flagWaiting) {
			synchronized (monitor) {
				monitor.notifyAll();
			}
			flagWaiting = false;
		}
	}

	public static boolean waitTick() {
		tickWaiting = true;
		long start = System.currentTimeMillis();
		synchronized (monitor) {
			try {
				monitor.wait(350L);
			} catch (InterruptedException e) {}
		}
		return System.currentTimeMillis() - start < 350L;
	}

	public static void waitDefault() {
		synchronized (monitor) {
			try {
				monitor.wait(2000L);
			} catch (InterruptedException e) {}
		}
	}

	public static boolean waitWithTimeoutCheck() {
		long start = System.currentTimeMillis();
		synchronized (monitor) {
			try {
				monitor.wait(2000L);
			} catch (InterruptedException e) {}
		}
		return System.currentTimeMillis() - start < 2000L;
	}

	public static void waitFlag() {
		flagWaiting = true;
		synchronized (monitor) {
			try {
				monitor.wait(3000L);
			} catch (InterruptedException e) {}
		}
	}
}
