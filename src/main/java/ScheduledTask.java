/*
 * Runs one job chosen by taskId, either as a Timer task or as the body of a thread. Ids 23 and 27
 * are long-lived worker loops until AdWindow.finished. They sleep on their own monitor and are
 * woken by enqueue and requestRepaint, which set a static flag under that monitor before notify.
 * The other ids do single timer jobs, and some of them cancel themselves after one run. Any
 * Throwable from a job is swallowed, and OutOfMemoryError also shows message 2.
 */
import java.io.InputStream;
import java.util.TimerTask;

public final class ScheduledTask extends TimerTask implements Runnable {
	private int taskId;

	static {
		new Object();
	}

	/**
	 * Lazily created worker with id 23, created at most once by the synchronized enqueue.
	 */
	private static ScheduledTask queueThread;
	/**
	 * Lazily created worker with id 27, created at most once by the synchronized requestRepaint.
	 */
	private static ScheduledTask repaintThread;
	/**
	 * Set by enqueue and cleared by the worker under queueThread's monitor, so an item queued
	 * while the worker is busy is not missed.
	 */
	private static boolean pendingFlag;
	private Page pendingItem;
	public static boolean queueIdle;
	public static boolean queueFlag;
	private static boolean repaintRequested;
	private static ScheduledTask timeoutTask;
	/**
	 * Counted down by 1000 on each tick of task 61.
	 */
	private long remainingTime;

	/**
	 * Set before a timer task is cancelled. Ids 58, 59, 60 and 61 check it, so a tick already
	 * running does nothing.
	 */
	public boolean cancelled;

	public InputStream stream;

	public BrowserSession session;

	public String url;

	public AbstractMenuView menuView;

	public ScheduledTask(int taskId) {
		this.taskId = taskId;
	}

	public final void run() {
		try {
			switch (this.taskId) {
			case 0:
				App.instance.repeatTick();
				break;
			case 1:
				App.instance.refreshScreen();
				break;
			case 2:
				App.instance.updateClock();
				App.instance.refreshScreen();
				break;
			case 55: {
				if (this.pendingItem != null) {
					this.pendingItem.dispatcher.stop();
				}
				this.cancel();
				break;
			}
			case 23:
				while (!AdWindow.finished) {
					Page pending = null;

					try {
						// The worker waits only when nothing is pending. Only the latest item is
						// kept, so two enqueues before a pickup leave just the second.
						synchronized (this) {
							if (!pendingFlag) {
								this.pendingItem = null;
								queueIdle = false;
								this.wait();
							}
							pendingFlag = false;
							pending = this.pendingItem;
						}
					} catch (Exception exception) {
					}

					if (pending != null) {
						pending.handleQueued(queueFlag);
					}
				}
				break;
			case 27:
				while (!AdWindow.finished) {
					try {
						synchronized (this) {
							if (!repaintRequested) {
								this.wait();
							}
						}
					} catch (Exception exception) {
					}

					// Cleared before painting, so a request that arrives during the repaint causes
					// one more pass. Many requests in between fold into one repaint.
					repaintRequested = false;
					App.instance.repaint();
					App.instance.serviceRepaints();
				}
				break;
			// Runs on pollTask's fixed schedule, but starts a batch only when the API is ready and
			// a refresh is due.
			case 57:
				if (ApiRequest.isReady() && ApiRequest.isRefreshDue()) {
					ApiRequest.createBatchRequest(null, null);
				}
				break;
			case 58:
				if (!this.cancelled && AppConfig.adsEnabled) {
					// alternate between the two display modes
					App.instance.setOverlay(true, (App.instance.overlayMode + 1) % 2);
				}
				break;
			case 59:
				if (AppConfig.adsEnabled && !this.cancelled) {
					Page page;

					String address;
					// Sends the current page id, or an empty address while there is no page or it
					// is still loading.
					if ((page = App.getCurrentPageContent()) != null && !page.isLoading()) {
						address = page.pageId;
					} else {
						address = "";
					}

					ApiRequest.createAdvRequest(null, null, address);
				}
				break;
			case 12:
				App.display.setCurrent(App.display.getCurrent());
				break;
			case 53:
				this.menuView.enableShift();
				this.cancel();
				break;
			case 33: {
				boolean flag;

				if (!this.session.closed && this.session.renderer != null) {
					if (App.getInputPage() == this.session) {
						synchronized (App.instance) {
							if (this.session.renderer.commitPendingKey(false)) {
								this.session.renderer.clampCaret();
								App.instance.repaint();
							}
						}
						if (this.session.renderer.isSelectionDragging()) {
							this.session.paintedOnce = false;
						} else if ((flag = (System.currentTimeMillis() - this.session.lastTouchTime) % 1000L >= 500L) != this.session.paintedOnce) {
							this.session.paintedOnce = flag;
							if (this.session.renderer != null) {
								this.session.renderer.repaintCaret();
							} else {
								App.instance.repaint();
							}
						}
					}
				} else {
					this.cancel();
				}
				break;
			}
			case 30:
				try {
					this.stream.close();
				} catch (Exception exception) {
				}

				AppSettings.awaitingUsage = false;
				App.instance.repaint();
				break;
			case 56:
				Banner.onTimerTick(this);
				break;
			case 52:
				if (!this.session.closed
						&& this.session.renderer != null
						&& this.session.renderer.keyboard != null) {
					this.session.renderer.keyboard.clearLayout();
					App.instance.repaint();
				}
				this.cancel();
				break;
			case 61:
				if (!this.cancelled) {
					// Hides the window once remainingTime has gone below zero, checked before each
					// 1000 ms decrement.
					if (this.remainingTime < 0L) {
						AdWindow.setShown(false);
					}
					this.remainingTime -= 1000L;
				}
				break;
			case 60:
				if (!this.cancelled) {
					AdWindow.setShown(false);
				}
				break;
			case 6: {
				String link;
				if ((link = this.url) == null) {
					return;
				}
				if (link.indexOf("&url=rtsp://") != -1) {
					link = link.substring(link.indexOf("rtsp://"));
				}
				try {
					boolean result = AdWindow.midlet.platformRequest(link);
					// platformRequest returns true when the MIDlet must exit first. Links to .jad
					// or .jar, and forceOpen, also hide the window.
					if (AppSettings.forceOpen || (result || link.indexOf(".jad") != -1 || link.indexOf(".jar") != -1)) {
						AdWindow.setShown(false);
					} else {
						return;
					}
				} catch (Throwable error) {
					// If the rtsp part fails, it retries once with the part before "&url=". That
					// link has no rtsp marker, so the retry cannot loop.
					int idx = this.url.indexOf("&url=rtsp://");
					if (link.startsWith("rtsp://") && idx != -1) {
						this.url = this.url.substring(0, idx);
						this.run();
					}
				}
			}
			}
		} catch (Throwable error) {
			if (error instanceof OutOfMemoryError) {
				App.showMessage(2);
			}

		}
	}

	/**
	 * Creates the repaint worker on first use, then sets the flag and notifies it.
	 */
	public static synchronized void requestRepaint() {
		if (repaintThread == null) {
			repaintThread = new ScheduledTask(27);
			new Thread(repaintThread).start();
		}
		try {
			synchronized (repaintThread) {
				repaintRequested = true;
				repaintThread.notify();
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * The queue worker is not created while AppSettings.disabled is set.
	 */
	public static synchronized void enqueue(Page pending) {
		if (!AppSettings.disabled && queueThread == null) {
			queueThread = new ScheduledTask(23);
			Thread thread;
			(thread = new Thread(queueThread)).setPriority(1);
			thread.start();
		}
		try {
			synchronized (queueThread) {
				queueThread.pendingItem = pending;
				pendingFlag = true;
				queueThread.notify();
			}
		} catch (Exception exception) {
		}
	}

	public static void scheduleTimeout(long absoluteTime, boolean applyDelay) {
		if (timeoutTask != null) {
			timeoutTask.cancelled = true;
		}
		AppSettings.cancelTask(timeoutTask);
		timeoutTask = null;

		long delayMs;
		// The delay is clamped to at least 0, so a time already past fires at once. Task 60 then
		// hides the window unless cancelled.
		if ((delayMs = Math.max(0L, absoluteTime - System.currentTimeMillis())) >= 0L) {
			timeoutTask = new ScheduledTask(60);
			App.timer.schedule(timeoutTask, delayMs);
		}

	}
}
