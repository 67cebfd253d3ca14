/*
 * Drives the questionnaire activity through Robolectric the way a player would. Each test opens it
 * through the host, finds widgets by walking the visible view tree under the question list, and
 * clicks or types into them. It then reads the rendered text, the server object's stored
 * submissions, or the saved-progress store. Timed page locks are passed by idling the main looper,
 * and pump is called between steps that change answers. Tests that change a questionnaire edit the
 * JSON held by host.server before opening the activity, so the open loads the edited version.
 */
package com.t4f.aics.ui.activity;

import static com.minelor.odin.kingdomguard.QuestionnaireHost.pump;
import static com.minelor.odin.kingdomguard.SupportHost.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.minelor.odin.kingdomguard.QuestionnaireHost;
import com.t4f.aics.thirdtool.nps.NewNpsRatingBar;
import com.t4f.aics.utils.ConstantUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The questionnaire screen, used as the player uses it, against the server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireScreenTest {
    /**
     * Started anew before every test and stopped after it, so each test begins with a host of its
     * own.
     */
    private QuestionnaireHost host;

    @Before
    public void start() throws Exception {
        host = new QuestionnaireHost().start();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /**
     * Collects the visible views of the given type under root in depth-first layout order, so
     * indexes such as get(0) or get(3) follow the order in which rows are laid out.
     */
    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // An invisible or gone view ends the walk for its whole subtree, so questions hidden by
        // relations or on other pages are never found or counted.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static View list(QuestionnaireActivity activity) {
        // The question list is looked up by its resource name, and every widget search below is
        // limited to it, so dialogs and views outside the list are not included.
        return activity.findViewById("t4f_aics_questionnaire_root_recycler_view");
    }

    /** The option button in the row whose label is the text. */
    private static <T extends CompoundButton> T option(QuestionnaireActivity activity, Class<T> type, String label) {
        // Tries each visible label whose text matches exactly and returns the first button of the
        // requested type among its parent's visible descendants. A matching label whose parent
        // holds no such button is passed over, and if no label qualifies an AssertionError is
        // thrown.
        for (TextView text : all(list(activity), TextView.class)) {
            if (text.getText().toString().equals(label) && text.getParent() instanceof ViewGroup) {
                List<T> buttons = all((View) text.getParent(), type);
                if (!buttons.isEmpty()) {
                    return buttons.get(0);
                }
            }
        }
        throw new AssertionError("no option " + label);
    }

    private static Button pageButton(QuestionnaireActivity activity) {
        List<Button> buttons = all(list(activity), Button.class);
        // Takes the last visible button in the list, which assumes the page or submit button is
        // laid out after every question's own buttons; with no visible button, get(-1) throws.
        return buttons.get(buttons.size() - 1);
    }

    private static void type(EditText input, String text) {
        // Focus is taken before the text is set and cleared after, so the field goes through the
        // same focus changes as typing and then leaving it.
        input.requestFocus();
        input.setText(text);
        input.clearFocus();
    }

    private QuestionnaireActivity openAndWaitForTheLock() {
        QuestionnaireActivity activity = host.open(QuestionnaireHost.QUESTIONNAIRE).get();
        // The page opens with its minimum-time lock, so the button starts disabled; idling 4
        // seconds runs past the 3-second countdown, after which it must be enabled.
        assertFalse(pageButton(activity).isEnabled());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(pageButton(activity).isEnabled());
        return activity;
    }

    private void answerFirstPage(QuestionnaireActivity activity) {
        // Fills the first-page answers that the submit test later reads back: the radio choice,
        // the spinner item at index 1, two checkboxes (the most the page allows), and the four
        // visible text fields in layout order.
        option(activity, RadioButton.class, "On events").performClick();
        // pump is given a condition that never holds, and its result is not checked; the spinner
        // search comes after it, so it sees the list as it stands after the radio answer.
        pump(() -> false);
        all(list(activity), Spinner.class).get(0).setSelection(1);
        option(activity, CheckBox.class, "Campaign").performClick();
        option(activity, CheckBox.class, "Arena").performClick();
        List<EditText> inputs = all(list(activity), EditText.class);
        type(inputs.get(0), "Knight");
        type(inputs.get(1), "knight@game.com");
        type(inputs.get(2), "+8613800138000");
        type(inputs.get(3), "30");
        pump(() -> false);
    }

    @Test
    public void questionnaireLoadsItsFirstPageWithTheMinimumTimeLock() {
        QuestionnaireActivity activity = host.open(QuestionnaireHost.QUESTIONNAIRE).get();
        // Only page one is rendered: its title and questions with their type tags are shown, but
        // the page-two heading is not.
        String shown = screen(activity);
        assertTrue(shown.contains("Player survey"));
        assertTrue(shown.contains("How often do you play?【Single choice】"));
        assertTrue(shown.contains("Your age【Fill in】"));
        assertFalse(shown.contains("Rate each part"));
        // The button counts the lock down in whole seconds. It reads 3 at load and 2 after 1 s,
        // and after 3 more seconds (4 in all, past the 3 s lock) it reads Next page.
        assertEquals("Continue in 3 s", pageButton(activity).getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Continue in 2 s", pageButton(activity).getText().toString());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("Next page", pageButton(activity).getText().toString());
    }

    @Test
    public void requiredQuestionLeftEmptyStopsTheNextPageWithItsReason() {
        QuestionnaireActivity activity = openAndWaitForTheLock();
        // With nothing answered, the click is refused and each required question on the page shows
        // its reason.
        pageButton(activity).performClick();
        pump(() -> false);
        String shown = screen(activity);
        // Using split with limit -1 keeps trailing empty pieces, so the count is pieces minus one:
        // a text containing the message three times, even at its end, splits into 4 pieces and
        // gives 3.
        assertEquals(3, shown.split("This question is required.", -1).length - 1);

        // Checking three boxes goes past the two-option limit, and the next-page click then
        // reports that limit.
        option(activity, CheckBox.class, "Campaign").performClick();
        option(activity, CheckBox.class, "Arena").performClick();
        option(activity, CheckBox.class, "Guild war").performClick();
        pageButton(activity).performClick();
        pump(() -> false);
        assertTrue(screen(activity).contains("Select at most 2 options."));
    }

    @Test
    public void everyKindOfQuestionIsAnsweredAndTheAnswersSubmitted() throws Exception {
        List<Boolean> submitted = new ArrayList<>();
        // The static submit listener appends every result it is given, and exactly one true is
        // expected after the submit.
        ConstantUtil.questionnaireSubmitListener = submitted::add;
        QuestionnaireActivity activity = openAndWaitForTheLock();
        answerFirstPage(activity);
        pageButton(activity).performClick();
        // The test waits for the page-two heading, and page one's questions must then be gone.
        assertTrue(pump(() -> screen(activity).contains("Rate each part")));
        assertFalse(screen(activity).contains("How often do you play?"));
        // Pressing the button on page two with its questions unanswered must not send anything:
        // the server's submissions map stays empty.
        pageButton(activity).performClick();
        pump(() -> false);
        assertTrue(screen(activity).contains("This question is required."));
        assertTrue(host.server.submissions.isEmpty());

        // Year-month picker, then the date-and-time picker clamped to its range.
        int pickerId = com.t4f.aics.utils.ResourceUtil.getId(activity, "t4f_aics_input_tv");
        // Both date fields share one view id, so filtering the list's visible TextViews by that id
        // leaves exactly the two pickers, the month picker first.
        List<TextView> pickers = new ArrayList<>(all(list(activity), TextView.class));
        pickers.removeIf(text -> text.getId() != pickerId);
        assertEquals(2, pickers.size());
        pickers.get(0).performClick();
        Dialog monthPicker = ShadowDialog.getLatestDialog();
        List<NumberPicker> wheels = all(monthPicker.getWindow().getDecorView(), NumberPicker.class);
        assertEquals(2, wheels.size());
        // The dialog's two wheels are year and then month; setting 2021 and 7 and pressing OK must
        // show 2021-07, with the month zero-padded.
        wheels.get(0).setValue(2021);
        wheels.get(1).setValue(7);
        findButton(monthPicker, "OK").performClick();
        pump(() -> false);
        assertTrue(screen(activity).contains("2021-07"));

        // The TextViews are gathered again after the first answer, because the earlier references
        // may no longer be the ones on screen.
        pickers.clear();
        pickers.addAll(all(list(activity), TextView.class));
        pickers.removeIf(text -> text.getId() != pickerId);
        pickers.get(1).performClick();
        Dialog datimePicker = ShadowDialog.getLatestDialog();
        // Six wheels are expected. OK is pressed without turning any of them, and the value only
        // has to start with 2020-12-3.
        assertEquals(6, all(datimePicker.getWindow().getDecorView(), NumberPicker.class).size());
        findButton(datimePicker, "OK").performClick();
        pump(() -> false);
        assertTrue(screen(activity).contains("2020-12-3"));

        // Matrix radio grid: one answer a row; number scale; NPS slider.
        List<RadioButton> grid = new ArrayList<>();
        // Plain RadioButtons in the list make up the matrix grid, and CustomRadioButton instances
        // belong to the number scale, so the scale is filtered out here.
        for (RadioButton radio : all(list(activity), RadioButton.class)) {
            if (!(radio instanceof com.t4f.aics.widget.CustomRadioButton)) {
                grid.add(radio);
            }
        }
        // The expected m3 for row 1 and m1 for row 2 fit three options a row: index 2 is the last
        // option of row 1, and index 3 is the first of row 2.
        grid.get(2).performClick();
        pump(() -> false);
        // The grid is collected again after the first click, for the same reason as the pickers.
        grid = new ArrayList<>();
        for (RadioButton radio : all(list(activity), RadioButton.class)) {
            if (!(radio instanceof com.t4f.aics.widget.CustomRadioButton)) {
                grid.add(radio);
            }
        }
        grid.get(3).performClick();
        pump(() -> false);
        // The fourth scale button, at index 3, is expected to be stored as s4.
        all(list(activity), com.t4f.aics.widget.CustomRadioButton.class).get(3).performClick();
        pump(() -> false);
        NewNpsRatingBar nps = all(list(activity), NewNpsRatingBar.class).get(0);
        // The touch lands 90% of the way across the bar's inner width. With a width of 200 and
        // padding of 10 on each side, x = 10 + 180 × 0.9 = 172, and the answer expected from it is
        // n9.
        float x = nps.getPaddingLeft() + (nps.getWidth() - nps.getPaddingLeft() - nps.getPaddingRight()) * 0.9f;
        long t = SystemClock.uptimeMillis();
        // The down, move and up events share the down time t and are spaced 50 ms apart, so they
        // reach the bar as one short drag at a third of its height.
        nps.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, nps.getHeight() / 3f, 0));
        nps.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 1, nps.getHeight() / 3f, 0));
        nps.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 1, nps.getHeight() / 3f, 0));
        pump(() -> false);

        Button submit = pageButton(activity);
        // On the last page the same button reads Submit instead of Next page.
        assertEquals("Submit", submit.getText().toString());
        submit.performClick();
        // Success is judged by the success layout, found by resource name outside the list,
        // becoming visible.
        assertTrue(pump(() -> activity.findViewById("t4f_aics_questionnaire_submit_success_layout").getVisibility() == View.VISIBLE));
        assertEquals(List.of(true), submitted);

        // Submissions are keyed by the questionnaire and distribute ids joined with |.
        JSONObject stored = host.server.submissions.get(QuestionnaireHost.QUESTIONNAIRE + "|" + QuestionnaireHost.DISTRIBUTE);
        JSONObject result = stored.getJSONObject("result");
        // Each answer is stored under its question id. The matrix stores one key per row, such as
        // q9_r1, and the checkbox answer is an object holding a key for each chosen option.
        assertEquals("o4,holidays", result.getString("q1"));
        assertTrue(result.getJSONObject("q2").has("c1") && result.getJSONObject("q2").has("c2"));
        assertEquals("Knight", result.getString("q3"));
        assertEquals("knight@game.com", result.getString("q4"));
        assertEquals("30", result.getString("q6"));
        assertEquals("2021-07", result.getString("q7"));
        assertTrue(result.getString("q8").startsWith("2020-12-3"));
        assertEquals("m3", result.getString("q9_r1"));
        assertEquals("m1", result.getString("q9_r2"));
        assertEquals("s4", result.getString("q10"));
        assertEquals("n9", result.getString("q11"));
        assertTrue(result.has("time_taken"));
        assertEquals("s12", stored.getString("server_id"));
        // After a successful submit, the saved progress for this questionnaire and distribute is
        // the empty string.
        assertEquals("", com.t4f.aics.utils.Utils.getQuestionnaireAnsweredQuestionData(activity, QuestionnaireHost.QUESTIONNAIRE, QuestionnaireHost.DISTRIBUTE));
    }

    private static Button findButton(Dialog dialog, String text) {
        // Searches the dialog's whole window for a visible button with exactly this text, and
        // throws AssertionError when there is none.
        for (Button button : all(dialog.getWindow().getDecorView(), Button.class)) {
            if (button.getText().toString().equals(text)) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void savedProgressIsResumedOrRestartedAfterBack() throws Exception {
        // A third page: a second time-locked page break after the date questions.
        JSONObject data = host.server.questionnaires.get(QuestionnaireHost.QUESTIONNAIRE).getJSONObject("data");
        // The new array is built from the same question objects and written back into the server's
        // data before the activity opens, so that open loads three pages.
        JSONArray questions = new JSONArray();
        for (int i = 0; i < data.getJSONArray("questions").length(); i++) {
            JSONObject question = data.getJSONArray("questions").getJSONObject(i);
            questions.put(question);
            if (question.getString("id").equals("q8")) {
                questions.put(new JSONObject().put("type", "paginator").put("id", "p2").put("minFillTSecond", 3));
            }
        }
        data.put("questions", questions);
        QuestionnaireActivity first = openAndWaitForTheLock();
        answerFirstPage(first);
        pageButton(first).performClick();
        // Page one is answered and left, page two is reached, and back then finishes the activity,
        // leaving progress saved for the next open.
        assertTrue(pump(() -> screen(first).contains("When did you last pay?")));
        first.onBackPressed();
        assertTrue(first.isFinishing());

        QuestionnaireActivity resumed = host.open(QuestionnaireHost.QUESTIONNAIRE).get();
        // Reopening shows a dialog asking whether to resume, and Continue must return to page two
        // rather than page one.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        findButton(ask, "Continue").performClick();
        pump(() -> false);
        assertTrue(screen(resumed).contains("When did you last pay?"));
        // Page two has its own 3-second lock, so the button is enabled only after idling past it.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(pageButton(resumed).isEnabled());
        assertEquals("Next page", pageButton(resumed).getText().toString());
        pageButton(resumed).performClick();
        assertTrue(pump(() -> screen(resumed).contains("Rate each part")));
        resumed.onBackPressed();
        // Back from page three saves progress again, and the saved data must still contain the
        // first page's answer text.
        assertTrue(com.t4f.aics.utils.Utils.getQuestionnaireAnsweredQuestionData(resumed, QuestionnaireHost.QUESTIONNAIRE, QuestionnaireHost.DISTRIBUTE).contains("holidays"));

        QuestionnaireActivity restarted = host.open(QuestionnaireHost.QUESTIONNAIRE).get();
        // Start over drops the saved answers: the radio choice is cleared, and the stored progress
        // is the empty string.
        findButton(ShadowDialog.getLatestDialog(), "Start over").performClick();
        pump(() -> false);
        assertFalse(option(restarted, RadioButton.class, "On events").isChecked());
        assertEquals("", com.t4f.aics.utils.Utils.getQuestionnaireAnsweredQuestionData(restarted, QuestionnaireHost.QUESTIONNAIRE, QuestionnaireHost.DISTRIBUTE));
    }

    private JSONArray questions() throws Exception {
        // Returns the live question array held by the server, so edits made through it change what
        // the next open loads.
        return host.server.questionnaires.get(QuestionnaireHost.QUESTIONNAIRE).getJSONObject("data").getJSONArray("questions");
    }

    @Test
    public void textStillBeingTypedIsKeptWhenThePageTimesOutAndOnSubmit() throws Exception {
        // Page 1 closes itself after 5 s while the nickname field still has focus.
        questions().getJSONObject(6).put("maxFillTSecond", 5);
        QuestionnaireActivity timed = host.open(QuestionnaireHost.QUESTIONNAIRE).get();
        EditText nickname = all(list(timed), EditText.class).get(0);
        // Unlike type, focus is never cleared here, so the saved nickname can only come from the
        // field while it still has focus.
        nickname.requestFocus();
        nickname.setText("Knight");
        // Idling 6 seconds runs past the 5-second limit.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(pump(() -> screen(timed).contains("Rate each part")));
        timed.onBackPressed();
        // Back after the timed move to page two saves progress, and that progress must include the
        // focused field's text.
        assertTrue(com.t4f.aics.utils.Utils.getQuestionnaireAnsweredQuestionData(timed, QuestionnaireHost.QUESTIONNAIRE, QuestionnaireHost.DISTRIBUTE).contains("Knight"));

        // A one-page questionnaire: Submit is pressed while the field still has focus.
        com.t4f.aics.utils.Utils.saveQuestionnaireAnsweredQuestionData(timed, "", QuestionnaireHost.QUESTIONNAIRE, QuestionnaireHost.DISTRIBUTE);
        // Only the question at index 2 is kept, and its answer is later read as q3; with one page,
        // the button submits at once.
        host.server.questionnaires.get(QuestionnaireHost.QUESTIONNAIRE).getJSONObject("data").put("questions", new JSONArray().put(questions().getJSONObject(2)));
        QuestionnaireActivity single = host.open(QuestionnaireHost.QUESTIONNAIRE).get();
        EditText only = all(list(single), EditText.class).get(0);
        only.requestFocus();
        only.setText("Archer");
        pageButton(single).performClick();
        // The test waits until the server holds a submission under the combined key, then expects
        // the text that was typed while the field had focus.
        assertTrue(pump(() -> host.server.submissions.containsKey(QuestionnaireHost.QUESTIONNAIRE + "|" + QuestionnaireHost.DISTRIBUTE)));
        assertEquals("Archer", host.server.submissions.get(QuestionnaireHost.QUESTIONNAIRE + "|" + QuestionnaireHost.DISTRIBUTE).getJSONObject("result").getString("q3"));
    }

    @Test
    public void noneAndIncompleteRelationsFollowASingleChoiceAnswer() throws Exception {
        // The nickname shows while Daily is not chosen ("none"), the email while not every value is ("incomplete").
        questions().getJSONObject(2).put("topicRelations", new JSONArray().put(new JSONObject()
                .put("relationTopicId", "q1").put("relationValues", new JSONArray().put("o1")).put("relationType", "none")));
        questions().getJSONObject(3).put("topicRelations", new JSONArray().put(new JSONObject()
                .put("relationTopicId", "q1").put("relationValues", new JSONArray().put("o1")).put("relationType", "incomplete")));
        QuestionnaireActivity activity = host.open(QuestionnaireHost.QUESTIONNAIRE).get();
        // Before any answer is chosen, the nickname question is hidden.
        assertFalse(screen(activity).contains("Your nickname"));
        // With Weekly chosen, both relations hold and both questions show; choosing Daily then
        // hides both.
        option(activity, RadioButton.class, "Weekly").performClick();
        pump(() -> false);
        assertTrue(screen(activity).contains("Your nickname") && screen(activity).contains("Your email"));
        option(activity, RadioButton.class, "Daily").performClick();
        pump(() -> false);
        assertFalse(screen(activity).contains("Your nickname") || screen(activity).contains("Your email"));
    }

    @Test
    public void expiredAndAlreadySubmittedQuestionnairesShowWhy() throws Exception {
        // Each case changes the server's data before opening: first the expired flag, then a
        // stored submission under the combined key, then an id the server does not hold.
        host.server.questionnaires.get(QuestionnaireHost.QUESTIONNAIRE).put("expired", true);
        QuestionnaireActivity expired = host.open(QuestionnaireHost.QUESTIONNAIRE).get();
        String shown = screen(expired);
        assertTrue(shown.contains("This questionnaire has ended.") && shown.contains("Come earlier next time!"));

        // The expired flag is cleared first, so only the existing submission decides the message.
        host.server.questionnaires.get(QuestionnaireHost.QUESTIONNAIRE).put("expired", false);
        host.server.submissions.put(QuestionnaireHost.QUESTIONNAIRE + "|" + QuestionnaireHost.DISTRIBUTE, new JSONObject());
        QuestionnaireActivity answered = host.open(QuestionnaireHost.QUESTIONNAIRE).get();
        shown = screen(answered);
        assertTrue(shown.contains("You have already answered this questionnaire.") && shown.contains("Each character can answer only once."));

        // An unknown id must show the load failure along with error code 404.
        QuestionnaireActivity unknown = host.open("no-such-survey").get();
        assertTrue(screen(unknown).contains("The questionnaire could not be loaded.") && screen(unknown).contains("Error code: 404"));
    }
}
