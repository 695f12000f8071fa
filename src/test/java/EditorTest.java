import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J4 (text entry), J6 and J7: a field of the sample page http://m.site.example/note (outside any form) opens the inline
 * editor with the on-screen keyboard; keys, toolbar and OK go through App's pointer and key handling as a user's do.
 */
public class EditorTest {
	private static RenderServer server;

	@BeforeClass
	public static void startApp() throws Exception {
		System.setProperty("key", RenderServer.keyHex());
		server = RenderServer.start(1080, 80);
		MicroEmuTestSupport.startJavaSoc();
		MicroEmuTestSupport.waitFor("start page", 30000, () -> page() != null && "Log in".equals(page().title));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static Page page() {
		return App.getCurrentPageContent();
	}

	private static String text(TextEditor editor) {
		return editor.getRichContent().toString();
	}

	/** Opens the note page and taps its field; returns the inline editor once its keyboard has slid in. */
	private static TextEditor openNoteEditor(boolean rich) throws Exception {
		App.openUrl("http://m.site.example/note");
		MicroEmuTestSupport.waitFor("note page", 20000, () -> page() != null && "Note".equals(page().title) && page().elementCount() > 0);
		Page page = page();
		if (rich) {
			page.setRichContent(new SpanList(""));
		}
		BrowserSession field = page.elementAt(0);
		BrowserSession view = page.session;
		MicroEmuTestSupport.tap(view.viewX + field.elementX + 4 - page.scrollX, page.getMarkerY(0) + 4);
		MicroEmuTestSupport.waitFor("inline editor", 5000, () -> App.findInputPage() != null);
		TextEditor editor = App.findInputPage().renderer;
		MicroEmuTestSupport.waitFor("keyboard shown", 5000, () -> editor.pointerHelper != null && editor.pointerHelper.visible);
		return editor;
	}

	/** Taps the on-screen key whose cell is key (a char, or "\u001b" Shift, "\b", "\n", "\u000e" Cyrillic layout). */
	private static void tapKey(TextEditor editor, String key) {
		java.util.Vector items = editor.pointerHelper.items;
		for (int i = 0; i < items.size(); i++) {
			Object[] item = (Object[]) items.elementAt(i);
			if (((String[]) item[1])[0].equals(key)) {
				int[] r = (int[]) item[0];
				MicroEmuTestSupport.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
				return;
			}
		}
		fail("no key " + key);
	}

	private static void type(TextEditor editor, String key, String expected) throws Exception {
		tapKey(editor, key);
		MicroEmuTestSupport.waitFor("text " + expected, 3000, () -> text(editor).equals(expected));
	}

	@Test
	public void onScreenKeyboardTypesIntoFieldAndOkSendsIt() throws Exception {
		TextEditor editor = openNoteEditor(false);
		tapKey(editor, "\u001b");
		MicroEmuTestSupport.waitFor("shift", 3000, () -> editor.isUpperCase());
		type(editor, "h", "H");
		assertFalse("Shift holds for one letter", editor.isUpperCase());
		type(editor, "i", "Hi");
		type(editor, " ", "Hi ");
		type(editor, "x", "Hi x");
		type(editor, "\b", "Hi ");
		tapKey(editor, "\u000e");
		MicroEmuTestSupport.waitFor("Cyrillic layout", 3000, () -> AbstractMenuView.currentMode == 1);
		type(editor, "\u043c", "Hi \u043c");
		type(editor, "\u0438", "Hi \u043c\u0438");
		type(editor, "\u0440", "Hi \u043c\u0438\u0440");
		tapKey(editor, "\n");
		MicroEmuTestSupport.waitFor("field sent", 10000, () -> server.lastFields != null && "note=Hi \u043c\u0438\u0440".equals(server.lastFields[1]));
		MicroEmuTestSupport.waitFor("editor closed", 3000, () -> App.findInputPage() == null);
	}

	@Test
	public void selectionCutAndPasteGiveBackTheText() throws Exception {
		TextEditor editor = openNoteEditor(false);
		synchronized (App.instance) {
			editor.insertString("one two");
			editor.onKeyEvent(1, 0, null, false);
			editor.selectAll();
			editor.onKeyEvent(6, 0, null, false);
			assertEquals(7, editor.getSelectionEnd() - editor.getSelectionStart());
			editor.copySelection(true);
			assertEquals("", text(editor));
			editor.insertAtCaret(InputBox.blank);
			editor.insertAtCaret(InputBox.blank);
			assertEquals("one twoone two", text(editor));
			assertEquals(14, editor.getCaretPos());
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
		MicroEmuTestSupport.waitFor("toolbar shown", 3000, () -> editor.scrollBar.visible && editor.scrollBar.items != null);
		Object[] cell = (Object[]) editor.scrollBar.items.elementAt(0);
		int[] r = (int[]) cell[0];
		MicroEmuTestSupport.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
		MicroEmuTestSupport.waitFor("toolbar active", 3000, () -> editor.scrollBar.active);
		MicroEmuTestSupport.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
		MicroEmuTestSupport.waitFor("bold", 3000, () -> editor.getRichContent().getSpans(0, 0, BoldSpan.TYPE).length == 1);
		tapKey(editor, "\n");
		MicroEmuTestSupport.waitFor("markup sent", 10000,
				() -> server.lastFields != null && "note=<b>bold</b> %26amp; plain".equals(server.lastFields[1]));
	}

	@Test
	public void nativeBoxGivesTextAndCaretToTheEditor() throws Exception {
		TextEditor editor = openNoteEditor(false);
		App.showInputDialog("Note", "abc", 0, true);
		MicroEmuTestSupport.waitFor("native box", 3000, () -> MicroEmuTestSupport.current() instanceof InputBox);
		InputBox box = (InputBox) MicroEmuTestSupport.current();
		box.insert("XY", 1);
		String caretText = box.getText();
		MicroEmuTestSupport.command(App.commands[9]);
		MicroEmuTestSupport.waitFor("back on the canvas", 3000, () -> MicroEmuTestSupport.current() instanceof App);
		assertEquals("aXYbc", caretText);
		MicroEmuTestSupport.waitFor("text in the editor", 3000, () -> text(editor).equals("aXYbc"));
		assertEquals(3, editor.getCaretPos());
		synchronized (App.instance) {
			editor.onKeyEvent(-5, 0, null, false);
		}
	}
}
