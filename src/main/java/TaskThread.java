/**
 * Runs one deferred action on its own thread, chosen by the constructor that built it. Kind 13
 * vibrates with code. Kind 2 sets an InputBox's text to its own current value. Kind 1 sends option
 * key 60 with "s=0" for the page. Kind -1 sends "s=1&u=" plus the file name after the last '/'
 * when FileStore reports the file exists, then clears the page's pending flag. Kind 0, from the
 * BrowserSession constructor, closes the pages above that session and opens argument.
 */
public final class TaskThread extends Thread {
	private Page target;
	private BrowserSession connection;
	private int kind;
	private String argument;
	private InputBox stringItem;
	private int code;

	public TaskThread(BrowserSession connection, String argument) {
		this.connection = connection;
		this.argument = argument;
	}

	public TaskThread(Page target, String argument) {
		this.kind = -1;
		this.target = target;
		this.argument = argument;
	}

	public TaskThread(Page target) {
		this.kind = 1;
		this.target = target;
	}

	public TaskThread(InputBox stringItem) {
		this.kind = 2;
		this.stringItem = stringItem;
	}
	
	public TaskThread(int ignored, int code) {
		this.kind = 13;
		this.code = code;
	}

	public final void run() {
		if (this.kind != 13) {
			if (this.kind != 2) {
				if (this.kind != 1) {
					if (this.kind != -1) {
						App.instance.closePagesAbove(this.connection);
						App.openUrl(this.argument);
					} else {
						if (FileStore.exists(this.argument, this.target.address)) {
							String fileName = this.argument.substring(this.argument.lastIndexOf('/') + 1);
							this.target.dispatcher.send(AppSettings.encodeOptionKey(60),
									this.target.pageId, new StringBuffer().append("s=1&u=").append(fileName).toString());
						}

						this.target.pending = false;
					}
				} else {
					this.target.dispatcher.send(AppSettings.encodeOptionKey(60),
							this.target.pageId, "s=0");
				}
			} else {
				this.stringItem.setString(this.stringItem.getString());
			}
		} else {
			App.vibrate(this.code);
		}
	}
}
