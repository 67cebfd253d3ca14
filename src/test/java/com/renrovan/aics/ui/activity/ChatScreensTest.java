/*
 * Drives the FAQ detail and chat (IMActivity) screens through Robolectric as a player would:
 * clicks, touches, picker results and link spans. A SupportHost provides the server, the chat
 * service's start and bind, and the init parameters, and each test gets a fresh one. openChat
 * reaches the chat the way the game does, through the FAQ's contact button, and waits until
 * loading ends and a WORK_ORDER request has reached the server. Tests then script agent messages,
 * closed work orders, rating styles or log requests on host.server. They check both the screen
 * text from SupportHost.screen and what the server recorded.
 */
package com.renrovan.aics.ui.activity;

import static com.minelor.odin.kingdomguard.SupportHost.GAME;
import static com.minelor.odin.kingdomguard.SupportHost.PLAYER;
import static com.minelor.odin.kingdomguard.SupportHost.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.minelor.odin.kingdomguard.SupportHost;
import com.renrovan.aics.thirdtool.nps.NpsRatingBar;
import com.renrovan.aics.thirdtool.ratingbar.BaseRatingBar;
import com.renrovan.aics.utils.ConstantUtil;
import com.renrovan.aics.utils.ResourceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** The FAQ and chat screens, used as the player uses them, against the support server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    private SupportHost host;

    @Before
    public void start() throws Exception {
        host = new SupportHost().start();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /**
     * Extras are merged into the intent the FAQ screen itself started, so tests can add the player
     * issue or diagnose URL. FAQ "42" must exist, which host.start provides.
     */
    private IMActivity openChat(Intent extras) {
        FAQDetailActivity faq = host.openFaq("42").get();
        faq.findViewById("tgs_aics_faq_detail_contact_us").performClick();
        Intent intent = shadowOf(faq).getNextStartedActivity();
        assertEquals(IMActivity.class.getName(), intent.getComponent().getClassName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        IMActivity chat = Robolectric.buildActivity(IMActivity.class, intent).setup().get();
        // Moves the main looper clock 600 ms ahead so that delayed posts from the chat's setup
        // run; pump idles without moving the clock.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(host.pump(() -> chat.findViewById("tgs_aics_loading_layout").getVisibility() == View.GONE
                && host.server.received.stream().anyMatch(m -> m.optString("type").equals("WORK_ORDER"))));
        // Waits the full round count (about 5 s) so frames that follow the work order, such as
        // history, are shown before the test looks.
        host.pump(() -> false);
        return chat;
    }

    /**
     * ShadowDialog gives the most recently shown dialog of any activity, so callers compare
     * identities to tell a new dialog from an old one.
     */
    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void faqEntryShowsAndAVoteCountsOnce() {
        org.robolectric.android.controller.ActivityController<FAQDetailActivity> controller = host.openFaq("42");
        FAQDetailActivity faq = controller.get();
        assertTrue(screen(faq).contains("I lost my gems Gems bought in the last 24 hours arrive after a restart."));
        // start cleared aicsUrl, so equality here shows the FAQ screen looked the address up from
        // the address server.
        assertEquals(ConstantUtil.InitParams.aicsUrl, host.server.address());

        faq.findViewById("tgs_aics_faqdetail_solved_btn").performClick();
        assertTrue(host.pump(() -> host.server.faqCounts("42").containsKey("solved")));
        // A second vote after "solved" must be refused: a toast with the already-submitted text,
        // the radio still on solved, solved counted once, and no unsolved entry on the server.
        faq.findViewById("tgs_aics_faqdetail_unsolved_btn").performClick();
        host.pump(() -> false);
        assertEquals(faq.getString("tgs_aics_faq_detail_has_submit_feedback"), ShadowToast.getTextOfLatestToast());
        assertTrue(((RadioButton) faq.findViewById("tgs_aics_faqdetail_solved_btn")).isChecked());
        assertFalse(((RadioButton) faq.findViewById("tgs_aics_faqdetail_unsolved_btn")).isChecked());
        assertEquals(1, (int) host.server.faqCounts("42").get("solved"));
        assertFalse(host.server.faqCounts("42").containsKey("unsolved"));
        // Exactly one socket handshake reached the server while the FAQ was open.
        assertEquals(1, host.server.handshakes.size());

        // Destroyed without the back button, as on a rotation: its receiver goes too.
        controller.pause().stop().destroy();
        // After destroy, no GameNameReceiver may remain registered with the application.
        assertTrue(shadowOf(faq.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.getBroadcastReceiver() instanceof FAQDetailActivity.GameNameReceiver));
    }

    @Test
    public void missingFaqShowsTheErrorAndRetryLoadsIt() throws Exception {
        // Id 77 is not on the server, so the load fails and the error layout appears. Once the
        // entry is added, retry must load it and hide the layout.
        FAQDetailActivity faq = host.openFaq("77").get();
        host.pump(() -> faq.findViewById("tgs_aics_load_error_layout").getVisibility() == View.VISIBLE);
        assertTrue(screen(faq).contains(faq.getString("tgs_aics_network_error")));
        host.server.faqs.put("77", new JSONObject().put("title", "Server list").put("content", "<p>Pick the newest server.</p>"));
        faq.findViewById("tgs_aics_load_error_retry").performClick();
        assertTrue(host.pump(() -> screen(faq).contains("Pick the newest server.")));
        assertEquals(View.GONE, faq.findViewById("tgs_aics_load_error_layout").getVisibility());
    }

    @Test
    public void chatOpensFromTheFaqWithHistoryAndPullLoadsOlderPages() throws Exception {
        long now = System.currentTimeMillis();
        // Fourteen agent messages, oldest first: i=1 is stamped now-19000 ms and i=14 now-6000 ms,
        // so message 14 is newest.
        for (int i = 1; i <= 14; i++) {
            host.server.addHistory(GAME, PLAYER, "AGENT", "old message " + i, now - (20 - i) * 1000L);
        }
        IMActivity chat = openChat(null);
        String shown = screen(chat);
        // The first page ends at message 5, so 1 to 4 are absent. The "\n" suffix keeps "old
        // message 1" from matching inside "old message 14".
        assertTrue(shown.contains("old message 14") && shown.contains("old message 5"));
        assertFalse(shown.contains("old message 4\n"));

        RecyclerView list = chat.findViewById("tgs_aics_im_message_recycler_view");
        // The list must be at its top for a downward drag to count as pull-to-refresh rather than
        // a scroll.
        list.scrollTo(0, 0);
        View refresh = chat.findViewById("tgs_aics_refresh_layout");
        long t = SystemClock.uptimeMillis();
        // A drag from y=10 to y=300, 290 px down within 100 ms, pulls the refresh layout.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 300, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 300, 0));
        // The second CHAT_RECORD request is the fetch of the older page; the first came with
        // opening the chat.
        assertTrue(host.pump(() -> host.server.received.stream().filter(m -> m.optString("type").equals("CHAT_RECORD")).count() == 2));
        host.pump(() -> false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shown = screen(chat);
        assertTrue(shown.contains("old message 1\n") && shown.contains("old message 4\n"));
        // Older messages are inserted above: message 1 must appear before message 14 in
        // top-to-bottom order.
        assertTrue(shown.indexOf("old message 1\n") < shown.indexOf("old message 14"));
    }

    @Test
    public void textIsSentAndEmptyTextIgnored() throws Exception {
        IMActivity chat = openChat(null);
        EditText input = chat.findViewById("tgs_aics_im_message_input");
        View send = chat.findViewById("tgs_aics_im_message_send");
        // Whitespace-only text disables send, and the click on it must not send. The later count
        // of exactly one TEXT on the server proves that.
        input.setText("   ");
        assertFalse(send.isEnabled());
        send.performClick();
        input.setText("Where are my gems?");
        assertTrue(send.isEnabled());
        send.performClick();
        assertEquals("", input.getText().toString());
        // Waits until no message still shows the "sending" label, so the server has received the
        // text.
        assertTrue(host.pump(() -> !screen(chat).contains(chat.getString("tgs_aics_sending"))));
        assertEquals(1, host.server.messagesOf(GAME, PLAYER, "TEXT").size());
        assertEquals("Where are my gems?", host.server.messagesOf(GAME, PLAYER, "TEXT").get(0).getJSONObject("content").optString("content"));
        assertTrue(screen(chat).contains("Where are my gems?"));
    }

    @Test
    public void emojiIsInsertedAsAPicture() {
        IMActivity chat = openChat(null);
        // The emoji panel opens a grid of 8. Item 0 inserts "[angry]" as text carrying one
        // ImageSpan, and item 7 appends "[thumbsup]".
        chat.findViewById("tgs_aics_im_message_emoji").performClick();
        assertTrue(chat.findViewById("tgs_aics_im_emoji_layout").isShown());
        GridView grid = chat.findViewById("tgs_aics_im_emoji_grid_view");
        assertEquals(8, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        EditText input = chat.findViewById("tgs_aics_im_message_input");
        assertEquals("[angry]", input.getText().toString());
        assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
        grid.performItemClick(grid.getAdapter().getView(7, null, grid), 7, 7);
        assertEquals("[angry][thumbsup]", input.getText().toString());
        chat.findViewById("tgs_aics_im_emoji_delete").performClick();
        // The delete key must shorten the input; the test checks only that something was removed,
        // not how much.
        assertTrue(input.length() < "[angry][thumbsup]".length());
        chat.findViewById("tgs_aics_im_message_send").performClick();
        assertTrue(host.pump(() -> !host.server.messagesOf(GAME, PLAYER, "TEXT").isEmpty()));
        assertTrue(host.server.received.toString().contains("[angry]"));
    }

    @Test
    public void pickedPictureIsUploadedThenSent() throws Exception {
        IMActivity chat = openChat(null);
        // The pick button starts the system photo picker for a result, and the chosen Uri returns
        // in the result's ClipData, not its data field.
        chat.findViewById("tgs_aics_im_img_pick").performClick();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        // The system picker returns a content Uri of the chosen picture.
        File picture = new File(host.app.getCacheDir(), "castle.png");
        // The picture bytes come from the module's placeholder drawable, read relative to the
        // working directory.
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable-nodpi/tgs_aics_image_placeholder.png").toPath());
        Files.write(picture.toPath(), png);
        Uri picked = SupportHost.pickable(picture);
        Intent result = new Intent();
        result.setClipData(ClipData.newRawUri("", picked));
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, result);

        assertTrue(host.pump(() -> host.server.messagesOf(GAME, PLAYER, "IMAGE").size() == 1
                && !screen(chat).contains(chat.getString("tgs_aics_sending"))));
        // The image message's first file URL points under the server's /files/ path, and its last
        // segment is the key of the stored bytes in server.files.
        String url = host.server.messagesOf(GAME, PLAYER, "IMAGE").get(0).getJSONObject("content").getJSONArray("files").getJSONObject(0).getString("url");
        assertTrue(url.startsWith(host.server.address() + "/files/"));
        assertEquals(png.length, host.server.files.get(url.substring(url.lastIndexOf('/') + 1)).length);
        assertTrue(screen(chat).contains("castle.png"));
    }

    @Test
    public void replyAndWithdrawalReachTheConversation() throws Exception {
        IMActivity chat = openChat(null);
        // agentSays returns the message id that withdraw needs later. Once the reply shows, the
        // chat must send a CHAT_READ_ALL read receipt. After withdrawal the text must leave the
        // screen.
        String id = host.server.agentSays(GAME, PLAYER, "Please restart the game.");
        assertTrue(host.pump(() -> screen(chat).contains("Please restart the game.")));
        assertTrue(host.pump(() -> host.server.received.stream().anyMatch(m -> m.optString("type").equals("CHAT_READ_ALL"))));
        host.server.withdraw(GAME, PLAYER, id);
        assertTrue(host.pump(() -> !screen(chat).contains("Please restart the game.")));
    }

    @Test
    public void closedWorkOrderHidesTheInputAndAsksForARatingFirst() {
        // With the work order closed before opening, the input layout is INVISIBLE and a tips
        // dialog asks for a rating; the left button closes it.
        host.server.closeWorkOrder(GAME, PLAYER, false);
        IMActivity chat = openChat(null);
        assertEquals(View.INVISIBLE, chat.findViewById("tgs_aics_im_message_input_layout").getVisibility());
        Dialog tips = latestDialog();
        assertTrue(tips.isShowing());
        TextView content = tips.findViewById(ResourceUtil.getId(chat, "tgs_aics_tips_dialog_content"));
        assertEquals(chat.getString("tgs_aics_force_evaluate_content"), content.getText().toString());
        tips.findViewById(ResourceUtil.getId(chat, "tgs_aics_tips_dialog_left_btn")).performClick();
        assertFalse(tips.isShowing());

        // A message sent anyway is refused until the rating is done.
        chat.sendMessage(com.renrovan.aics.bean.Message.createMessageWithText("hello?"), chat::handleMessageSendResult);
        assertTrue(host.pump(tips::isShowing));
        assertTrue(host.server.messagesOf(GAME, PLAYER, "TEXT").isEmpty());
    }

    /**
     * The right button of the tips dialog opens the rating sheet. The wait needs a dialog other
     * than the tips one that is showing.
     */
    private Dialog openRatingSheet(IMActivity chat) {
        Dialog tips = latestDialog();
        tips.findViewById(ResourceUtil.getId(chat, "tgs_aics_tips_dialog_right_btn")).performClick();
        assertTrue(host.pump(() -> latestDialog() != tips && latestDialog().isShowing()));
        return latestDialog();
    }

    /**
     * Views in dialogs are found by resource name through ResourceUtil, using the dialog's own
     * context.
     */
    private static <T extends View> T find(Dialog dialog, String id) {
        return dialog.findViewById(ResourceUtil.getId(dialog.getContext(), id));
    }

    @Test
    public void starRatingNeedsATagForLowScoresLimitsTheTextAndSubmits() throws Exception {
        host.server.closeWorkOrder(GAME, PLAYER, false);
        IMActivity chat = openChat(null);
        Dialog sheet = openRatingSheet(chat);
        assertEquals("Rate our service", ((TextView) find(sheet, "tgs_aics_evaluate_dialog_title")).getText().toString());
        BaseRatingBar stars = find(sheet, "tgs_aics_rating_bar");
        assertEquals(5f, stars.getRating(), 0f);
        ((ViewGroup) stars).getChildAt(1).performClick();
        View submit = find(sheet, "tgs_aics_evaluate_dialog_submit");
        assertFalse(submit.isEnabled());
        ViewGroup tags = find(sheet, "tgs_aics_evaluate_tag_flowlayout");
        assertEquals("Slow reply", ((CheckBox) tags.getChildAt(0)).getText().toString());
        ((CheckBox) tags.getChildAt(0)).setChecked(true);
        assertTrue(submit.isEnabled());
        EditText text = find(sheet, "tgs_aics_evaluate_dialog_edittext");
        // 80 characters are cut to the 50-character limit, and the counter shows "50/50".
        text.setText("x".repeat(80));
        assertEquals(50, text.length());
        assertEquals("50/50", ((TextView) find(sheet, "tgs_aics_evaluate_dialog_word_count")).getText().toString());
        submit.performClick();

        // After submitting, the sheet closes, the input layout becomes visible again, and a dialog
        // shows the finished-rating text. The first tag's id on the server is 11.
        assertTrue(host.pump(() -> host.server.conversation(GAME, PLAYER).rated && !sheet.isShowing()));
        JSONObject rating = host.server.conversation(GAME, PLAYER).rating;
        assertEquals(2, rating.getInt("score"));
        assertEquals(11, rating.getJSONArray("tagIds").getInt(0));
        assertEquals(View.VISIBLE, chat.findViewById("tgs_aics_im_message_input_layout").getVisibility());
        assertTrue(SupportHost.visibleTexts(latestDialog().getWindow().getDecorView()).contains(chat.getString("tgs_aics_evaluate_finish")));
    }

    @Test
    public void npsRatingShowsTheScoreAndSubmitsIt() throws Exception {
        // With the nps style, the sheet opens at the "Great" label. Setting 8 shows "8" and keeps
        // submit enabled with no tag checked. The server stores score 8 with style "nps".
        host.server.evaluationStyle = "nps";
        host.server.closeWorkOrder(GAME, PLAYER, false);
        IMActivity chat = openChat(null);
        Dialog sheet = openRatingSheet(chat);
        NpsRatingBar nps = find(sheet, "tgs_aics_nps_rating_bar");
        assertEquals("Great", ((TextView) find(sheet, "tgs_aics_nps_score_txt")).getText().toString());
        nps.setProgress(8);
        assertEquals("8", ((TextView) find(sheet, "tgs_aics_nps_score_txt")).getText().toString());
        assertTrue(find(sheet, "tgs_aics_evaluate_dialog_submit").isEnabled());
        assertEquals("Friendly", ((CheckBox) ((ViewGroup) find(sheet, "tgs_aics_evaluate_tag_flowlayout")).getChildAt(0)).getText().toString());
        find(sheet, "tgs_aics_evaluate_dialog_submit").performClick();
        assertTrue(host.pump(() -> host.server.conversation(GAME, PLAYER).rated));
        assertEquals(8, host.server.conversation(GAME, PLAYER).rating.getInt("score"));
        assertEquals("nps", host.server.conversation(GAME, PLAYER).rating.getString("style"));
    }

    @Test
    public void requestedClientLogIsUploadedFromItsLink() throws Exception {
        File log = new File(host.app.getCacheDir(), "client.log");
        Files.write(log.toPath(), "E/Game: crash in shop\n".getBytes());
        // logFilePaths is static and may hold a value from another test; clearing it leaves
        // logFilePath as the only source. The uploaded bytes must equal this file.
        ConstantUtil.InitParams.logFilePaths = null;
        ConstantUtil.InitParams.logFilePath = log.getPath();
        IMActivity chat = openChat(null);
        // The request id returned here must come back as the messageId of the FILE message, tying
        // the upload to its request.
        String request = host.server.requestClientLog(GAME, PLAYER, false, 0);
        assertTrue(host.pump(() -> screen(chat).contains("Click to send")));

        TextView link = findText(chat.findViewById("tgs_aics_im_message_recycler_view"), "Click to send");
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        assertTrue(host.pump(() -> host.server.messagesOf(GAME, PLAYER, "FILE").size() == 1 && screen(chat).contains(chat.getString("tgs_aics_sent"))));
        JSONObject file = host.server.messagesOf(GAME, PLAYER, "FILE").get(0);
        assertEquals(request, file.getJSONObject("content").getString("messageId"));
        String url = file.getJSONObject("content").getJSONArray("files").getJSONObject(0).getString("url");
        assertEquals("E/Game: crash in shop\n", new String(host.server.files.get(url.substring(url.lastIndexOf('/') + 1))));
    }

    @Test
    public void faqLinkInAMessageOpensTheFaqAndWhatCameMeanwhileShowsOnReturn() throws Exception {
        IMActivity chat = openChat(null);
        host.server.agentSays(GAME, PLAYER, "<p>Please read <a href=\"aics://faq?id=42\">the gems FAQ</a></p>");
        assertTrue(host.pump(() -> screen(chat).contains("the gems FAQ")));
        TextView link = findText(chat.findViewById("tgs_aics_im_message_recycler_view"), "the gems FAQ");
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        Intent opened = shadowOf(chat).peekNextStartedActivityForResult().intent;
        assertEquals(FAQDetailActivity.class.getName(), opened.getComponent().getClassName());
        FAQDetailActivity faq = Robolectric.buildActivity(FAQDetailActivity.class, opened).setup().get();
        assertTrue(host.pump(() -> screen(faq).contains("I lost my gems")));
        host.server.agentSays(GAME, PLAYER, "Did that help?");
        // A message that arrives while the FAQ is on top goes into
        // ConstantUtil.tmpStashMessageList and is not shown in the chat.
        assertTrue(host.pump(() -> !ConstantUtil.tmpStashMessageList.isEmpty()));
        assertFalse(screen(chat).contains("Did that help?"));
        faq.getOnBackPressedDispatcher().onBackPressed();
        // Robolectric does not pass the FAQ's result back by itself, so the code and intent set on
        // back are handed over here. Only then does the stashed message appear.
        shadowOf(chat).receiveResult(opened, shadowOf(faq).getResultCode(), shadowOf(faq).getResultIntent());
        host.pump(() -> false);
        assertTrue(screen(chat).contains("Did that help?"));
    }

    /**
     * A depth-first search that returns the first TextView whose text contains the string, or null
     * if none does. It looks inside views of any visibility.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void playerIssueAndDiagnoseUploadExtrasAreSent() throws Exception {
        // The player issue is a JSON string with showMsg and orderId. The diagnose URL has spaces
        // around it that must be trimmed before it is sent.
        Intent extras = new Intent()
                .putExtra("intent_key_player_issue", new JSONObject().put("showMsg", "Paid 4.99, no gems").put("orderId", "GPA.1").toString())
                .putExtra(IMActivity.LABEL_DIAGNOSE_UPLOAD_URL, "  https://diag.example/net_123.txt  ");
        IMActivity chat = openChat(extras);
        // Opening with these extras sends an ISSUE carrying showMsg as content and the whole JSON
        // as issue, a FILE with the trimmed URL, and a TEXT with the diagnose-upload message.
        assertTrue(host.pump(() -> host.server.messagesOf(GAME, PLAYER, "FILE").size() == 1
                && host.server.messagesOf(GAME, PLAYER, "ISSUE").size() == 1));
        JSONObject issue = host.server.messagesOf(GAME, PLAYER, "ISSUE").get(0).getJSONObject("content");
        assertEquals("Paid 4.99, no gems", issue.getString("content"));
        assertEquals("GPA.1", new JSONObject(issue.getString("issue")).getString("orderId"));
        JSONObject diagnose = host.server.messagesOf(GAME, PLAYER, "FILE").get(0).getJSONObject("content");
        assertEquals("https://diag.example/net_123.txt", diagnose.getJSONArray("files").getJSONObject(0).getString("url"));
        assertEquals(chat.getString("tgs_aics_diagnose_result_upload_message"),
                host.server.messagesOf(GAME, PLAYER, "TEXT").get(0).getJSONObject("content").getString("content"));
        // The diagnose URL extra is removed from the activity's intent once it has been used.
        assertFalse(chat.getIntent().hasExtra(IMActivity.LABEL_DIAGNOSE_UPLOAD_URL));
        assertTrue(screen(chat).contains("Paid 4.99, no gems"));
    }
}
