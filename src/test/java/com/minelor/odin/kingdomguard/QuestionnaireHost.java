/*
 * Test helper that starts a local SupportServer, loads /questionnaire.json into it under
 * QUESTIONNAIRE, and points the static ConstantUtil.InitParams at that server. open() then starts
 * QuestionnaireActivity with fixed ids and runs the main looper until its loading layout is
 * hidden, and once more for the full pump period. start() must come before open(), and stop()
 * should run in a finally block to shut the server down.
 */
package com.minelor.odin.kingdomguard;

import android.content.Intent;

import com.t4f.aics.ui.activity.QuestionnaireActivity;
import com.t4f.aics.utils.ConstantUtil;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import supportserver.SupportServer;

/**
 * The host's part for the questionnaire: the server's stand-in on loopback holding the test
 * questionnaire, and the init parameters and intent extras the game gives.
 */
public class QuestionnaireHost {
    public static final String QUESTIONNAIRE = "survey-1";
    public static final String DISTRIBUTE = "dist-77";
    public final SupportServer server = new SupportServer();

    public QuestionnaireHost start() throws Exception {
        server.start(0);
        try (InputStream in = QuestionnaireHost.class.getResourceAsStream("/questionnaire.json");
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // The file's JSON object is wrapped as the data field of the stored response.
            server.questionnaires.put(QUESTIONNAIRE, new JSONObject().put("data", new JSONObject(scanner.next())));
        }
        // These are static fields, so they stay set for later tests in the same JVM until
        // something changes them.
        ConstantUtil.InitParams.addressServerUrl = server.address();
        ConstantUtil.InitParams.aicsUrl = "";
        ConstantUtil.InitParams.gameId = "kg";
        return this;
    }

    public void stop() throws Exception {
        server.stop();
    }

    public ActivityController<QuestionnaireActivity> open(String questionnaireId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionnaireActivity.class)
                .putExtra(QuestionnaireActivity.QUESTIONNAIRE_ID, questionnaireId)
                .putExtra(QuestionnaireActivity.DISTRIBUTE_ID, DISTRIBUTE)
                .putExtra(QuestionnaireActivity.SERVER_ID, "s12")
                .putExtra(QuestionnaireActivity.PLAYER_ID, "player-7")
                .putExtra(QuestionnaireActivity.REGION_ID, "eu");
        ActivityController<QuestionnaireActivity> controller = Robolectric.buildActivity(QuestionnaireActivity.class, intent).setup();
        // Waits until the loading layout stops being visible.
        pump(() -> controller.get().findViewById(controller.get().getResources()
                .getIdentifier("t4f_aics_loading_layout", "id", controller.get().getPackageName())).getVisibility() != android.view.View.VISIBLE);
        // A condition that never holds makes pump run for its full period, letting the screen
        // settle after loading.
        pump(() -> false);
        return controller;
    }

    /** Runs the main looper until the condition holds (or about 2 s). */
    public static boolean pump(BooleanSupplier condition) {
        return SupportHost.pump(condition, 80, () -> { });
    }
}
