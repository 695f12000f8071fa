/*
 * Handles replies to the check_adv command. The text is wrapped into a JSON object if it is bare,
 * then parsed, and then handled according to its status field. A status can show a toast or a
 * named window, close the ad window at once or on a timer, store a new retry delay, or, for
 * adv.to.page, build the ad page. processAdvPage turns the reply into String[4] entries, publishes
 * them in Page.advEntries, and blocks while each new image downloads. Any failure ends the call
 * silently.
 */
import java.util.Vector;

public final class AdvCommandHandler implements Appender
{
    public final void appendTo(StringBuffer text, String command) {
        // Wrap a bare payload into a JSON object
        if (text.length() > 1) {
            // Buffers of one character or fewer are left as they are. Otherwise a leading '{' is
            // added unless the text already opens an array or object. For example, "inet":"1"
            // becomes {"inet":"1"} after both steps.
            if (text.charAt(0) != '[' && text.charAt(0) != '{') {
                text.insert(0, '{');
            }
        }

        // This length is checked again after the possible insert, so the closing brace is matched
        // to the text as it stands now.
        if (text.length() > 1) {
            if (text.charAt(text.length() - 1) != ']' && text.charAt(text.length() - 1) != '}') {
                text.append('}');
            }
        }

        String json = text.toString();

        try {
            JsonObject root;
            // optString turns a missing key into null rather than an error, so only a failed parse
            // reaches the catch.
            String inetStatus = optString(root = new JsonObject(json), "inet");
            String status = optString(root, "status");
            // Nothing happens unless inet is exactly "1" and the command is check_adv. Replies to
            // any other command are parsed and then dropped.
            if (!"1".equals(inetStatus) || !command.equals("check_adv")) {
                return;
            }

            String title = optString(root, "title");
            String msg = optString(root, "msg");
            if ("adv.to.page".equals(status)) {
                processAdvPage(root);
                return;
            }

            if ("ok".equals(status)) {
                return;
            }

            if ("status.info".equals(status)) {
                App.showToast(msg, true);
                return;
            }
            if ("modal.info".equals(status)) {
                App.openNamed(title, msg);
                return;
            }
            if ("modal.href".equals(status)) {
                String leftSoftKey = optString(root, "left_softkey");
                String url = optString(root, "url");
                App.setOpenCommand(leftSoftKey, url);
                App.openWithTitle(title, msg, "&c=1");
                return;
            }
            if ("close.at.once".equals(status)) {
                AdWindow.close(true);
                return;
            }
            if ("close.after.time".equals(status)) {
                // close.time is in seconds, and the window is shown before the timeout is set. For
                // example, "5" schedules the timeout 5000 ms after now.
                long closeTime = StringUtil.parseLongOrMinusOne(optString(root, "close.time"));
                App.openNamed(title, msg);
                ScheduledTask.scheduleTimeout(System.currentTimeMillis() + closeTime * 1000L, false);
                return;
            }
            if ("check_adv".equals(status)) {
                // For the check_adv status, msg carries the delay in seconds. For example, "30"
                // stores 30000 ms, schedules the next refresh with it and saves the settings.
                long delaySeconds = StringUtil.parseLongOrMinusOne(msg);
                AppConfig.retryDelay = delaySeconds * 1000L;
                ApiRequest.scheduleRefresh(AppConfig.retryDelay);
                AppSettings.saveSettings(false);
                return;
            }
            // Any unlisted status still shows msg when msg is present. With no msg the reply has
            // no effect.
            if (msg != null) {
                App.openNamed(title, msg);
                return;
            }
        } catch (Exception e) {
            // Any failure, including a JSON parse error, ends the call without a result.
            return;
        }
    }

    public final void processAdvPage(JsonObject root) {
        // Cleared first, so readers see no entries while the list is built, including during the
        // blocking image downloads.
        Page.advEntries = null;
        Page.advPageCount = StringUtil.parseIntOr(optString(root, "add_adv_page_count"), 0);
        // adv_view_time is in seconds. For example, "10" sets the deadline 10000 ms from now, and
        // a missing or unparseable value gives 0, which means now.
        Page.advViewUntil = System.currentTimeMillis() + StringUtil.parseIntOr(optString(root, "adv_view_time"), 0) * 1000;

        Vector entries = new Vector();
        // Every entry is a String[4] whose first slot names its kind. The align entry always comes
        // first, even when align is null.
        String[] alignEntry = new String[4];
        alignEntry[0] = "align";
        alignEntry[1] = optString(root, "align");
        entries.addElement(alignEntry);

        String frame = optString(root, "frame");
        if (frame != null) {
            // The frame value is split on spaces into three parts, which fill slots 1 to 3 of the
            // frame entry.
            String[] frameParts = StringUtil.split(frame, 3, ' ');
            String[] frameEntry = new String[4];
            frameEntry[0] = "frame";
            frameEntry[1] = frameParts[0];
            frameEntry[2] = frameParts[1];
            frameEntry[3] = frameParts[2];
            entries.addElement(frameEntry);
        }

        try {
            JsonArray pages;
            if ((pages = root.getArray("page")) != null) {
                // Each page item gives at most one entry. The first key found among color, text,
                // image and link decides its kind, and items that are not objects or have none of
                // these keys are skipped.
                for (int i = 0; i < pages.items.size(); i++) {
                    JsonObject item;
                    if ((item = pages.getObject(i)) != null) {
                        String[] itemEntry = new String[4];
                        String color;
                        if ((color = optString(item, "color")) != null) {
                            itemEntry[0] = "color";
                            itemEntry[1] = color;
                            entries.addElement(itemEntry);
                        } else {
                            String text;
                            if ((text = optString(item, "text")) != null) {
                                itemEntry[0] = "text";
                                itemEntry[1] = text;
                                entries.addElement(itemEntry);
                            } else {
                                String image;
                                if ((image = optString(item, "image")) != null) {
                                    itemEntry[0] = "image";
                                    itemEntry[1] = image;
                                    entries.addElement(itemEntry);
                                    // Blocks in 10 ms pauses until the image download ends.
                                    // lastImageUrl records the image so the same one is not
                                    // fetched again.
                                    if (ApiRequest.lastPayload == null || !image.equals(ApiRequest.lastImageUrl)) {
                                        ApiRequest request = ApiRequest.createGet(itemEntry[1]);
                                        while (request.running) {
                                            AppSettings.waitOn(this, 10);
                                        }

                                        ApiRequest.lastImageUrl = image;
                                    }
                                } else {
                                    JsonObject link;
                                    // A link entry keeps the url in slot 1 and the title in slot
                                    // 2. Either is null when missing from the link object.
                                    if (item.has("link") && (link = item.getObject("link")) != null) {
                                        itemEntry[0] = "link";
                                        itemEntry[1] = optString(link, "url");
                                        itemEntry[2] = optString(link, "title");
                                        entries.addElement(itemEntry);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (AppException e) {
        }

        // Published even when an AppException cut the page walk short, with the entries read up to
        // that point.
        Page.advEntries = entries;
    }

    /**
     * Returns null for a missing key or any other lookup failure, so callers test for null instead
     * of catching.
     */
    private static String optString(JsonObject root, String key) {
        try {
            return root.getString(key);
        } catch (Exception e) {
            return null;
        }
    }
}
