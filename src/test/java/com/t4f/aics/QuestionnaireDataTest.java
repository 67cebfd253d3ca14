/*
 * Each test starts a fresh QuestionnaireHost and points the static aicsUrl at its server. fetch
 * and submit turn HttpApi's asynchronous callbacks into blocking waits of up to five seconds. The
 * tests check which bean class each question parses into and the validation reasons given per
 * question. They also cover how a submission is stored and how later fetches or submits are
 * refused, and how answer progress is saved locally through Utils.
 */
package com.t4f.aics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.minelor.odin.kingdomguard.QuestionnaireHost;
import com.t4f.aics.bean.BaseBean;
import com.t4f.aics.bean.questionnaire.CheckboxQuestionBean;
import com.t4f.aics.bean.questionnaire.DescriptionQuestionBean;
import com.t4f.aics.bean.questionnaire.FillBlankQuestionBean;
import com.t4f.aics.bean.questionnaire.MatrixScaleQuestionBean;
import com.t4f.aics.bean.questionnaire.PaginationQuestionBean;
import com.t4f.aics.bean.questionnaire.QuestionnaireBean;
import com.t4f.aics.bean.questionnaire.QuestionnaireCommonBean;
import com.t4f.aics.bean.questionnaire.RadioQuestionBean;
import com.t4f.aics.bean.questionnaire.RegularScaleBean;
import com.t4f.aics.bean.questionnaire.TitleQuestionBean;
import com.t4f.aics.http.HttpApi;
import com.t4f.aics.ui.activity.QuestionnaireActivity;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Questionnaire beans, settings and HTTP calls against the server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireDataTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new host is started before each test and stopped after it.
     */
    private QuestionnaireHost host;

    @Before
    public void start() throws Exception {
        host = new QuestionnaireHost().start();
        ConstantUtil.InitParams.aicsUrl = host.server.address();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private QuestionnaireBean fetch(String id) throws Exception {
        BlockingQueue<Object> results = new ArrayBlockingQueue<>(1);
        // ArrayBlockingQueue.add throws NullPointerException on null, so a null bean is queued as
        // the string "null" and fetch returns null for it.
        HttpApi.getInstance().getQuestionnaireData(context, id, QuestionnaireHost.DISTRIBUTE, bean -> results.add(bean == null ? "null" : bean));
        // poll gives null after five seconds, so a timeout also makes fetch return null.
        Object result = results.poll(5, TimeUnit.SECONDS);
        return result instanceof QuestionnaireBean ? (QuestionnaireBean) result : null;
    }

    private BaseBean submit(String resultJson) throws Exception {
        BlockingQueue<BaseBean> results = new ArrayBlockingQueue<>(1);
        // The version "3" and player id "player-7" sent here are what the submission test reads
        // back from the stored record.
        HttpApi.getInstance().submitQuestionnaireData(context, QuestionnaireHost.DISTRIBUTE, QuestionnaireHost.QUESTIONNAIRE, "3",
                "s12", "player-7", "eu", resultJson, results::add);
        // Returns null if no callback arrives within five seconds.
        return results.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void everyQuestionTypeParsesIntoItsBeanBetweenTitleAndEnd() throws Exception {
        QuestionnaireBean bean = fetch(QuestionnaireHost.QUESTIONNAIRE);
        // A fresh host serves an answerable questionnaire at version "3".
        assertTrue(bean.isSuccess() && bean.canAnswer);
        assertEquals("3", bean.questionnaireVersion);
        List<Class<?>> types = new ArrayList<>();
        for (QuestionnaireCommonBean question : bean.questions) {
            types.add(question.getClass());
        }
        // Expected order: the title comes first and a pagination break sits at index 7. The last
        // entry is a CheckboxQuestionBean whose questionType is end, as asserted below.
        assertEquals(Arrays.asList(TitleQuestionBean.class, RadioQuestionBean.class, CheckboxQuestionBean.class,
                FillBlankQuestionBean.class, FillBlankQuestionBean.class, FillBlankQuestionBean.class, FillBlankQuestionBean.class,
                PaginationQuestionBean.class, FillBlankQuestionBean.class, FillBlankQuestionBean.class,
                MatrixScaleQuestionBean.class, RegularScaleBean.class, RegularScaleBean.class, DescriptionQuestionBean.class,
                CheckboxQuestionBean.class), types);
        assertEquals("Player survey", bean.questions.get(0).title);
        assertEquals(QuestionnaireCommonBean.QuestionType.end, bean.questions.get(bean.questions.size() - 1).questionType);
        // Index 12 is the second regular scale, shown as nps, with eleven options whose last label
        // is "Surely".
        RegularScaleBean nps = (RegularScaleBean) bean.questions.get(12);
        assertEquals("nps", nps.scoreDisplayType);
        assertEquals(11, nps.options.size());
        assertEquals("Surely", nps.options.get(10).label);
        // The pagination break at index 7 carries a minimum fill time of 3.
        assertEquals(3, ((PaginationQuestionBean) bean.questions.get(7)).minFillTSecond);
    }

    @Test
    public void answersAreCheckedAgainstEachQuestionsRules() throws Exception {
        QuestionnaireBean bean = fetch(QuestionnaireHost.QUESTIONNAIRE);
        RadioQuestionBean radio = (RadioQuestionBean) bean.questions.get(1);
        radio.currentValue = "";
        assertFalse(radio.isCanSubmit(context));
        // The required-answer message is found by resource name through getIdentifier rather than
        // through a generated R field.
        assertEquals(context.getString(context.getResources().getIdentifier("t4f_aics_questionnaire_error_answer_required", "string", context.getPackageName())),
                radio.cannotSubmitReason);
        radio.currentValue = "o2";
        assertTrue(radio.isCanSubmit(context));

        CheckboxQuestionBean checkbox = (CheckboxQuestionBean) bean.questions.get(2);
        // Three selections exceed the maximum of 2 and are refused with that reason; two pass.
        checkbox.currentValue = new ArrayList<>(Arrays.asList("c1", "c2", "c3"));
        assertFalse(checkbox.isCanSubmit(context));
        assertEquals("Select at most 2 options.", checkbox.cannotSubmitReason);
        checkbox.currentValue = new ArrayList<>(Arrays.asList("c1", "c2"));
        assertTrue(checkbox.isCanSubmit(context));
        // Built from JSON that sets no maximum, so a single selection passes.
        CheckboxQuestionBean unlimited = CheckboxQuestionBean.parseJSON(new JSONObject()
                .put("type", "checkbox").put("id", "qx").put("title", "Any").put("required", true)
                .put("options", new org.json.JSONArray().put(new JSONObject().put("id", "c1").put("label", "One"))));
        unlimited.currentValue = new ArrayList<>(Arrays.asList("c1"));
        assertTrue(unlimited.isCanSubmit(context));

        FillBlankQuestionBean nickname = (FillBlankQuestionBean) bean.questions.get(3);
        // Index 3 needs at least two characters, so "x" fails.
        nickname.currentValue = "x";
        assertFalse(nickname.isCanSubmit(context));
        assertEquals("Enter at least 2 characters.", nickname.cannotSubmitReason);
        FillBlankQuestionBean email = (FillBlankQuestionBean) bean.questions.get(4);
        // "player@game" is refused while the same address ending in .com passes.
        email.currentValue = "player@game";
        assertFalse(email.isCanSubmit(context));
        email.currentValue = "player@game.com";
        assertTrue(email.isCanSubmit(context));
        FillBlankQuestionBean phone = (FillBlankQuestionBean) bean.questions.get(5);
        // Letters make "12ab" fail; a leading plus with digits passes.
        phone.currentValue = "12ab";
        assertFalse(phone.isCanSubmit(context));
        phone.currentValue = "+8613800138000";
        assertTrue(phone.isCanSubmit(context));
        FillBlankQuestionBean age = (FillBlankQuestionBean) bean.questions.get(6);
        // Index 6 needs at least 12, so "9" fails on range and "-" fails as not a number.
        age.currentValue = "9";
        assertFalse(age.isCanSubmit(context));
        assertEquals("The number must be at least 12.", age.cannotSubmitReason);
        age.currentValue = "-";
        assertFalse(age.isCanSubmit(context));
        assertEquals("Enter a valid number.", age.cannotSubmitReason);

        RegularScaleBean scale = (RegularScaleBean) bean.questions.get(11);
        // The scale is forced to be required, so an empty value fails and "s4" passes.
        scale.isRequired = true;
        scale.currentValue = "";
        assertFalse(scale.isCanSubmit(context));
        scale.currentValue = "s4";
        assertTrue(scale.isCanSubmit(context));

        assertTrue(Utils.isValidLandLine("010-88886666"));
        assertFalse(Utils.isValidLandLine("88"));
    }

    @Test
    public void submissionIsStoredOnceAndExpiredOrAnsweredQuestionnairesAreRefused() throws Exception {
        // The record is stored under the questionnaire and distribute ids joined by "|", with the
        // result object, player id and version.
        BaseBean first = submit(new JSONObject().put("q1", "o1").put("time_taken", 42).toString());
        assertTrue(first.isSuccess());
        JSONObject stored = host.server.submissions.get(QuestionnaireHost.QUESTIONNAIRE + "|" + QuestionnaireHost.DISTRIBUTE);
        assertEquals("o1", stored.getJSONObject("result").getString("q1"));
        assertEquals("player-7", stored.getString("player_id"));
        assertEquals("3", stored.getString("version"));

        // A second submit is refused with SUBMIT_HAS_SUBMITTED, and a later fetch reports
        // cannotAnswerReason "2".
        BaseBean second = submit("{}");
        assertFalse(second.isSuccess());
        assertEquals(QuestionnaireActivity.SUBMIT_HAS_SUBMITTED, second.getMsg());
        QuestionnaireBean answered = fetch(QuestionnaireHost.QUESTIONNAIRE);
        assertFalse(answered.canAnswer);
        assertEquals("2", answered.cannotAnswerReason);

        host.server.questionnaires.get(QuestionnaireHost.QUESTIONNAIRE).put("expired", true);
        // Clearing submissions removes the answered state, so only expiry applies: submit returns
        // SUBMIT_EXPIRATION and fetch reports reason "1".
        host.server.submissions.clear();
        assertEquals(QuestionnaireActivity.SUBMIT_EXPIRATION, submit("{}").getMsg());
        assertEquals("1", fetch(QuestionnaireHost.QUESTIONNAIRE).cannotAnswerReason);

        BlockingQueue<BaseBean> results = new ArrayBlockingQueue<>(1);
        // An unknown id still delivers a non-null bean, so the queue takes it directly; it reports
        // failure with error code 404.
        HttpApi.getInstance().getQuestionnaireData(context, "nope", QuestionnaireHost.DISTRIBUTE, results::add);
        BaseBean unknown = results.poll(5, TimeUnit.SECONDS);
        assertFalse(unknown.isSuccess());
        assertEquals(404, unknown.getErrorCode());
    }

    @Test
    public void savedProgressIsWrittenReadBackAndCleared() {
        // Nothing saved reads back as "". Data is keyed by both ids, so another distribute id
        // stays empty, and saving "" clears it.
        assertEquals("", Utils.getQuestionnaireAnsweredQuestionData(context, "q", "d"));
        Utils.saveQuestionnaireAnsweredQuestionData(context, "{\"0\":{\"q1\":\"o1\"}}", "q", "d");
        assertEquals("{\"0\":{\"q1\":\"o1\"}}", Utils.getQuestionnaireAnsweredQuestionData(context, "q", "d"));
        assertEquals("", Utils.getQuestionnaireAnsweredQuestionData(context, "q", "other"));
        Utils.saveQuestionnaireAnsweredQuestionData(context, "", "q", "d");
        assertEquals("", Utils.getQuestionnaireAnsweredQuestionData(context, "q", "d"));
    }
}
