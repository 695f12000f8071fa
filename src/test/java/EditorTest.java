import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text entry, the inline editor and the on-screen keyboard: a field of the sample page http://m.site.example/note (outside any form) opens the inline
 * editor with the on-screen keyboard; keys, toolbar and OK go through App's pointer and key handling as a user's do.
 */
public class EditorTest {
	private static RenderServer server;

	@BeforeClass
	public static void startApp() throws Exception {
		server = MicroEmuTestSupport.renderServer();
		MicroEmuTestSupport.startJavaSoc();
		MicroEmuTestSupport.waitFor("start page", 30000, () -> !App.loading && page() != null);
		// Key hold delay (space and backspace repeat while held): a tap here must stay a tap on a slow machine.
		AppSettings.keyRepeatDelay = 5000;
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static Page page() {
		return App.findPageWithFlag(1).currentPage;
	}

	private static String text(TextEditor editor) {
		return editor.getRichContent().toString();
	}

	/** Opens the note page and taps its field; returns the inline editor once its keyboard has slid in. */
	private static TextEditor openNoteEditor(boolean rich) throws Exception {
		// The field a test before sent is answered first.
		MicroEmuTestSupport.waitFor("idle", 20000, () -> App.findInputPage() == null && App.findPageWithFlag(1).getLoadingPage() == null);
		Page before = page();
		synchronized (App.instance) {
			BrowserSession.navigateTo(rich ? "http://m.site.example/richnote" : "http://m.site.example/note", null, null);
		}
		MicroEmuTestSupport.waitFor("note page", 20000, () -> App.findPageWithFlag(1).getLoadingPage() == null && page() != before
				&& "Note".equals(page().title) && page().elementCount() > 0);
		Page page = page();
		assertEquals("rich-text page", rich, page.loadRichContent() != null);
		BrowserSession field = page.elementAt(0);
		BrowserSession view = page.session;
		MicroEmuTestSupport.tap(view.viewX + field.elementX + 4 - page.scrollX, page.getMarkerY(0) + 4);
		MicroEmuTestSupport.waitFor("inline editor", 5000, () -> App.findInputPage() != null);
		TextEditor editor = App.findInputPage().renderer;
		MicroEmuTestSupport.waitFor("keyboard shown", 5000, () -> editor.keyboard != null && editor.keyboard.visible
				&& editor.item.offsetY == 0);
		synchronized (App.instance) {
			editor.clearText();
		}
		return editor;
	}

	/** Bounds of the on-screen key whose cell is key (a char, or "\u001b" Shift, "\b", "\n", "\u000e" Cyrillic layout). */
	private static int[] keyBounds(TextEditor editor, String key) {
		java.util.Vector items = editor.keyboard.items;
		for (int i = 0; i < items.size(); i++) {
			Object[] item = (Object[]) items.elementAt(i);
			if (((String[]) item[1])[0].equals(key)) {
				return (int[]) item[0];
			}
		}
		throw new AssertionError("no key " + key);
	}

	private static void tapKey(TextEditor editor, String key) {
		int[] r = keyBounds(editor, key);
		MicroEmuTestSupport.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
	}

	private static void tapCell(AbstractMenuView view, int index) {
		int[] r = (int[]) ((Object[]) view.items.elementAt(index))[0];
		MicroEmuTestSupport.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
	}

	private static void type(TextEditor editor, String key, String expected) throws Exception {
		tapKey(editor, key);
		waitText(editor, expected);
	}

	private static void waitText(TextEditor editor, String expected) throws Exception {
		try {
			MicroEmuTestSupport.waitFor("text " + expected, 3000, () -> text(editor).equals(expected));
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + " but was [" + text(editor) + "]");
		}
	}

	@Test
	public void onScreenKeyboardTypesIntoFieldAndOkSendsIt() throws Exception {
		TextEditor editor = openNoteEditor(false);
		tapKey(editor, "\u001b");
		MicroEmuTestSupport.waitFor("shift", 3000, () -> editor.isUpperCase());
		type(editor, "h", "H");
		MicroEmuTestSupport.waitFor("Shift holds for one letter", 3000, () -> !editor.isUpperCase());
		type(editor, "i", "Hi");
		type(editor, " ", "Hi ");
		type(editor, "x", "Hi x");
		type(editor, "\b", "Hi ");
		// A finger pressed on one key and slid to another types only the key it leaves.
		int[] from = keyBounds(editor, "q");
		int[] to = keyBounds(editor, "w");
		MicroEmuTestSupport.pointerPressed(from[0] + 2, from[1] + 2);
		MicroEmuTestSupport.pointerDragged(to[0] + 2, to[1] + 2);
		MicroEmuTestSupport.pointerReleased(to[0] + 2, to[1] + 2);
		waitText(editor, "Hi w");
		Thread.sleep(1000);
		assertEquals("Hi w", text(editor));
		type(editor, "\b", "Hi ");
		// Held for 800 ms a key gives its second char.
		MicroEmuTestSupport.pointerPressed(from[0] + 2, from[1] + 2);
		MicroEmuTestSupport.waitFor("long press", 3000, () -> editor.keyboard.shiftHeld);
		MicroEmuTestSupport.pointerReleased(from[0] + 2, from[1] + 2);
		waitText(editor, "Hi 1");
		type(editor, "\b", "Hi ");
		type(editor, "\n", "Hi \n");
		tapKey(editor, "\u000e");
		MicroEmuTestSupport.waitFor("Cyrillic layout", 3000, () -> AbstractMenuView.currentMode == 1);
		type(editor, "\u043c", "Hi \n\u043c");
		type(editor, "\u0438", "Hi \n\u043c\u0438");
		type(editor, "\u0440", "Hi \n\u043c\u0438\u0440");
		MicroEmuTestSupport.key(-5);
		MicroEmuTestSupport.waitFor("field sent", 10000, () -> server.lastFields != null && "note=Hi \n\u043c\u0438\u0440".equals(server.lastFields[1]));
		MicroEmuTestSupport.waitFor("editor closed", 3000, () -> App.findInputPage() == null);
	}

	@Test
	public void selectionCutPasteThenTapOutsideSendsTheText() throws Exception {
		TextEditor editor = openNoteEditor(false);
		synchronized (App.instance) {
			editor.insertString("one two");
			editor.onKeyEvent(1, 0, null, false);
			editor.selectAll();
			editor.onKeyEvent(6, 0, null, false);
			assertEquals(7, editor.getSelectionEnd() - editor.getSelectionStart());
			editor.copySelection(true);
			assertEquals("", text(editor));
			editor.insertAtCaret(InputBox.clipboard);
			assertEquals("one two", text(editor));
			assertEquals(7, editor.getCaretPos());
		}
		// A tap on the page outside the field closes the editor and sends its text.
		MicroEmuTestSupport.tap(App.displayWidth - 20, editor.keyboard.remainingScroll() - 3);
		MicroEmuTestSupport.waitFor("sent on blur", 10000, () -> server.lastFields != null && "note=one two".equals(server.lastFields[1]));
		assertNull(App.findInputPage());
	}

	private static String markup(TextEditor editor) {
		StringBuffer out = new StringBuffer();
		SpanWriter.write(out, editor.getRichContent());
		return out.toString();
	}

	@Test
	public void formatsFollowTypingSelectionAndDeletion() throws Exception {
		TextEditor editor = openNoteEditor(true);
		synchronized (App.instance) {
			editor.insertString("ab");
			editor.fontSet.handleKey('B');
			editor.insertString("cd");
			assertEquals("bold with no selection is for the text typed next", "ab<b>cd</b>", markup(editor));
			editor.fontSet.handleKey('B');
			editor.insertString("e");
			assertEquals("ab<b>cd</b>e", markup(editor));
			editor.setSelection(0, 5);
			editor.fontSet.handleKey('C');
			editor.clearSelection();
			assertEquals("<font color=\"#cc0000\">ab<b>cd</b>e</font>", markup(editor));
			editor.onKeyEvent(-8, 0, null, false);
			editor.onKeyEvent(-8, 0, null, false);
			assertEquals("<font color=\"#cc0000\">ab<b>c</b></font>", markup(editor));
			editor.setSelection(0, 3);
			editor.fontSet.handleKey('I');
			editor.fontSet.handleKey('I');
			editor.fontSet.handleKey('X');
			assertEquals("abc", markup(editor));
			editor.onKeyEvent(-5, 0, null, false);
		}
	}

	@Test
	public void boldFromToolbarIsSentAsMarkup() throws Exception {
		TextEditor editor = openNoteEditor(true);
		synchronized (App.instance) {
			editor.insertString("bold & plain");
			editor.onKeyEvent(1, 0, null, false);
			editor.selectAll();
			for (int i = 0; i < 4; i++) {
				editor.onKeyEvent(5, 0, null, false);
			}
		}
		MicroEmuTestSupport.waitFor("toolbar shown", 3000, () -> editor.toolbar.visible && editor.toolbar.items != null);
		tapCell(editor.toolbar, 0);
		MicroEmuTestSupport.waitFor("first tap: the toolbar takes the keys", 3000, () -> editor.toolbar.active);
		Thread.sleep(300);
		assertEquals(0, editor.getRichContent().getSpans(0, 0, StyleSpan.TYPE).length);
		tapCell(editor.toolbar, 0);
		MicroEmuTestSupport.waitFor("bold", 3000, () -> editor.getRichContent().getSpans(0, 0, StyleSpan.TYPE).length == 1);
		MicroEmuTestSupport.key(-1);
		MicroEmuTestSupport.waitFor("toolbar gives the keys back", 3000, () -> !editor.toolbar.active);
		MicroEmuTestSupport.key(-5);
		MicroEmuTestSupport.waitFor("markup sent", 10000,
				() -> server.lastFields != null && "note=<b>bold</b> %26amp; plain".equals(server.lastFields[1]));
	}

	@Test
	public void pressOnTheScrollbarColumnOfTextThatFitsIsIgnored() throws Exception {
		TextEditor editor = openNoteEditor(false);
		synchronized (App.instance) {
			assertEquals(1, editor.getLayoutMode());
			editor.insertString("one line");
			editor.onPointerPressed(editor.item.contentWidth - 2, 10);
			assertEquals(8, editor.getCaretPos());
			editor.onKeyEvent(-5, 0, null, false);
		}
	}

	@Test
	public void nativeBoxGivesTextAndCaretToTheEditor() throws Exception {
		TextEditor editor = openNoteEditor(false);
		App.showInputDialog("Note", "abc", 0, true);
		MicroEmuTestSupport.waitFor("native box", 3000, () -> MicroEmuTestSupport.current() instanceof InputBox);
		InputBox box = (InputBox) MicroEmuTestSupport.current();
		box.setString("aXYbc");
		java.lang.reflect.Method caret = javax.microedition.lcdui.TextBox.class.getDeclaredMethod("setCaretPosition", int.class);
		caret.setAccessible(true);
		caret.invoke(box, 3);
		MicroEmuTestSupport.command(App.commands[9]);
		MicroEmuTestSupport.waitFor("back on the canvas", 3000, () -> MicroEmuTestSupport.current() instanceof App);
		MicroEmuTestSupport.waitFor("text in the editor", 3000, () -> text(editor).equals("aXYbc"));
		assertEquals(3, editor.getCaretPos());
		synchronized (App.instance) {
			editor.onKeyEvent(-5, 0, null, false);
		}
	}
}
