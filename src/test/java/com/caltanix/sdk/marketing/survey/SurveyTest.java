/*
 * Checks survey results through the wrapper. A page line carrying the survey hash and a respondent
 * reports success and leaves host.top null. A back line reports failure with the hash in the
 * error's extra JSON.
 */
package com.caltanix.sdk.marketing.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.caltanix.sdk.marketing.MarketingHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    private final MarketingHost marketing = new MarketingHost();

    @Before
    public void setUp() throws Exception {
        marketing.start();
        marketing.host.play("CGSurveyWrapper.setDelegate");
    }

    @After
    public void tearDown() {
        marketing.stop();
    }

    @Test
    public void aSubmittedSurveyIsReportedAndOneLeftWithBackFails() throws Exception {
        marketing.host.play("CGSurveyWrapper.showSurvey CX7Q2LM {\"level\": \"5\"}");
        // The page URL's sm parameter equals the hash passed to showSurvey and carries a
        // respondent id.
        marketing.host.play("page https://www.surveymonkey.com/r/embed/sdk_token?sm=CX7Q2LM&respondent=118204");

        assertEquals("CX7Q2LM", MarketingHost.last("OnSurveySubmitSuccess").getString("message"));
        // the survey page closed after the respondent's answer was fetched
        assertNull(marketing.host.top);

        marketing.host.play("CGSurveyWrapper.showSurvey CX7Q2LM {\"level\": \"6\"}");
        marketing.host.play("back");
        JSONObject error = new JSONObject(MarketingHost.last("OnSurveySubmitFail").getString("error"));
        // extra is a JSON string nested in the error JSON, itself a string in the message, so it
        // is parsed twice.
        assertEquals("CX7Q2LM", new JSONObject(error.getString("extra")).getString("hash"));
        assertNull(marketing.host.top);
    }
}
